package com.calroro.printservice;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Calendar;

/**
 * Class to upload a file to Mobile-Print web-service. Upload is done via multi-part form request that Mobile-Print can accept
 * 
 */

public class UploadFile extends MobilePrintApi {
   private static boolean LOCAL_LOGD = false;
   private static String  TAG        = "UploadFile";
   // Service URL
   private static String  API_URL    = "/api/print/file";

   // Boundary string built from the current time, created once per instance.
   private String getFormBoundary() {
      // Cached so the header and every delimiter use the same string; a different boundary would
      // leave the body unparseable.
      if (mFormBoundary == null) {
         // Hex of the current milliseconds after 27 hyphens; e.g. 255 ms gives the suffix "ff". It
         // must not occur inside the file bytes.
         mFormBoundary = "---------------------------" + Long.toHexString(Calendar.getInstance().getTimeInMillis());
      }
      return mFormBoundary;
   }

   // Method to upload file, returns the unique file name given by the server or null on failure
   public String upload(FileInputStream file, String fileName) {
      // Stays null on any failure, including a non-200 reply or an IOException.
      String uniqueFileName = null;

      if (LOCAL_LOGD) {
         Log.d(TAG, "upload(): file name='" + fileName + "'");
      }
      InputStream in = null;
      DataOutputStream out = null;

      try {
         // Create HTTP request to upload the file
         mConnection = createConnection("POST", API_URL);
         // This boundary must match the delimiters written into the body below.
         mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + getFormBoundary());

         // Setup file upload part
         out = new DataOutputStream(mConnection.getOutputStream());
         out.writeBytes(TWO_HYPHENS + getFormBoundary() + CR_LF);
         out.writeBytes("Content-Disposition: form-data; name=\"" + FORM_KEY + "\"; filename=\"" + fileName + "\"" + CR_LF);
         // The above does not specify <CONTENT-TYPE>
         out.writeBytes(CR_LF);

         byte buffer[] = new byte[BUFFER_SIZE];
         // Copies in BUFFER_SIZE chunks until read returns -1; an empty file yields an empty part.
         int bytesRead = file.read(buffer, 0, BUFFER_SIZE);
         while (bytesRead != -1) {
            out.write(buffer, 0, bytesRead);

            bytesRead = file.read(buffer, 0, BUFFER_SIZE);
         }
         // Ends the part content; the closing delimiter also carries trailing hyphens.
         out.writeBytes(CR_LF);
         out.writeBytes(TWO_HYPHENS + getFormBoundary() + TWO_HYPHENS + CR_LF);
         out.flush();
         // Closing sends the body; getResponseCode below waits for the reply.
         out.close();

         // Get response from server
         mHttpResponseStatusCode = mConnection.getResponseCode();
         mHttpResponseMessage = mConnection.getResponseMessage();
         if (LOCAL_LOGD) {
            Log.d(TAG, "Server response: " + mHttpResponseStatusCode + "/" + mHttpResponseMessage);
         }
         // Other codes return null; the code and message stay in the inherited fields.
         if (HttpURLConnection.HTTP_OK == mHttpResponseStatusCode) {
            in = mConnection.getInputStream();
            // Read response, expect JSON object
            UploadFileStatus status = new UploadFileStatus(in);

            // If upload was successful, we should get unique file name.
            if (status.getCode() == Status.CODE_SUCCESS) {
               uniqueFileName = status.getFileName();
               if (LOCAL_LOGD) {
                  Log.d(TAG, "upload(): unique file name='" + uniqueFileName + "'");
               }
            }
            else {
               Log.e(TAG, "upload(): failed! Status code: " + status.getCode());
            }
         }

      }
      catch (IOException e) {
         Log.e(TAG, "upload(): file='" + fileName + "'. Error: " + e.getMessage());

      }
      finally {
         if (mConnection != null) {
            mConnection.disconnect();
         }
         if (out != null) {
            try {
               out.flush();
               out.close();
            }
            catch (IOException e) {
               // Ignore exception
            }
         }
         if (in != null) {
            try {
               in.close();
            }
            catch (IOException e) {
               // Ignore exception
            }
         }
      }

      return uniqueFileName;
   }

   // Method to cancel upload by disconnecting the running connection
   public void cancel() {
      // Null before the first upload. Disconnecting from another thread normally ends a running
      // upload in the IOException branch, so it returns null.
      if (mConnection != null) {
         mConnection.disconnect();
      }
   }

   /**
    * Constructor
    * 
    * @param serverBaseUrl
    *           Base service URL.
    * @param accessToken
    *           Access token passed to the base API.
    * @param userId
    *           User's ID
    */
   public UploadFile(String serverBaseUrl, String accessToken, String userId) {
      super(serverBaseUrl, accessToken, userId);
   }

   // Connection of the running upload
   HttpURLConnection mConnection;
   // properties used when form request for upload is created
   private static int    BUFFER_SIZE   = 8192;
   private static String CR_LF         = "\r\n";
   private static String FORM_KEY      = "file";
   private static String TWO_HYPHENS   = "--";
   private String        mFormBoundary;
}
