package com.calroro.printservice;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;

public class UploadFileStatus extends Status {

   /**
    * @return Unique file name given to uploaded file by server
    */
   public String getFileName() {
      return mFileName;
   }

   /**
    * @return Page count of uploaded document
    */
   public int getPageCount() {
      return mPageCount;
   }

   // Constructor
   public UploadFileStatus(InputStream in) throws IOException {
      super(in);
   }

   /**
    * Reads upload-specific values, other values are handled by Status
    */
   @Override
   protected void readNextValue(JsonReader reader, String name) throws IOException {
      // Called by Status for each JSON member; names not handled here go to the base class.
      if (name.equals("fileName")) {
         mFileName = reader.nextString();
      }
      else if (name.equals("pageCount")) {
         mPageCount = reader.nextInt();
      }
      else {
         super.readNextValue(reader, name);
      }
   }

   // Status results
   private String mFileName;
   /**
    * These remain null and 0 when the reply lacks fileName or pageCount.
    */
   private int    mPageCount;
}
