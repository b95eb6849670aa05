/*
 * Exchanges a cloud type, identity token and user id for a server token. login() posts to the
 * mobile login path and writes a MobileLoginRequest as a UTF-8 JSON body through sendRequest. On
 * HTTP 200 it parses the response into a TokenDescriptor. Any other status, or an IOException, is
 * passed to the connection listener and the method returns null. The connection is disconnected
 * afterwards whenever it was opened.
 */
package com.calroro.printservice;

import android.util.JsonWriter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

/**
 * Class to perform authorization on Mobile Print Server using identity token received from cloud.
 */
public class LoginMobile extends MobilePrintApi {

    /**
     * Neither flag is ever assigned, so both keep the default false and debug logging stays off.
     */
    private static boolean LOCAL_LOGD;
    private static boolean LOG_STATS;

    private static String LOG_TAG = "LoginMobile";
    private static String API_URL = "/api/account/login/mobile";

    /**
     * Package-private, unlike the other fields; it is sent to the server as a JSON number.
     */
    int mCloudType;
    private String mIdentityToken;
    private String mUserId;

    public LoginMobile(String serverBaseUrl, int cloudType, String identityToken, String userId) {
        super(serverBaseUrl);
        mCloudType = cloudType;
        mIdentityToken = identityToken;
        mUserId = userId;
    }

    public TokenDescriptor login() {
        if (LOCAL_LOGD)
            Log.d(LOG_TAG, "login()");
        TokenDescriptor tokenDescriptor = null;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = createConnection("POST", API_URL);
            // A fresh request is built on each call from the constructor's values, so repeated
            // login() calls send identical bodies.
            MobileLoginRequest loginRequest = new MobileLoginRequest (mCloudType, mIdentityToken, mUserId);
            sendRequest(loginRequest, urlConnection.getOutputStream());
            // The response code is read only after sendRequest has written and closed the body,
            // which completes the request.
            int statusCode = urlConnection.getResponseCode();
            String statusMessage = urlConnection.getResponseMessage();
            if (LOCAL_LOGD)
                Log.d(LOG_TAG, "Server response: " + statusCode + "/" + statusMessage);
            // Called for any response, so a non-200 status reaches the listener as a success and
            // then an error.
            handleConnectionSuccess();
            if (HttpURLConnection.HTTP_OK != statusCode) {
                Log.e(LOG_TAG, "login(): Received unexpected response code from the server: " + statusCode);
                handleConnectionError(statusMessage);
            } else {
                InputStream inputStream = urlConnection.getInputStream();
                tokenDescriptor = new TokenDescriptor(inputStream);
                if (LOCAL_LOGD)
                    Log.d(LOG_TAG, "login(): Received access token");
            }
        } catch (IOException io) {
            Log.e(LOG_TAG, "login(): " + io.getMessage(), io);
            handleConnectionError(io.getMessage());
        } finally {
            if (null != urlConnection)
                urlConnection.disconnect();
        }
        // Null unless the server answered 200 and the body was turned into a token descriptor.
        return tokenDescriptor;
    }

    ////////////////////////////////////////////////////////////////////////////
    //                                                                        //
    //                        Implementation                                  //
    //                                                                        //
    ////////////////////////////////////////////////////////////////////////////

    static class MobileLoginRequest
    {
        /**
         * Holds the three values for the body; writeJsonStream writes CloudType as a number and
         * IdentityToken and UserId as strings, with JsonWriter writing a null string as JSON null.
         */
        MobileLoginRequest(int cloudType, String identityToken, String userId) {
            mCloudType = cloudType;
            mIdentityToken = identityToken;
            mUserId = userId;
        }

        void writeJsonStream(JsonWriter writer) throws IOException {
            writer.beginObject();
            writer.name("CloudType").value(mCloudType);
            writer.name("IdentityToken").value(mIdentityToken);
            writer.name("UserId").value(mUserId);
            writer.endObject();
        }

        /**
         * Public fields, set only by the constructor.
         */
        public int mCloudType;
        public String mIdentityToken;
        public String mUserId;
    }

    private void sendRequest(MobileLoginRequest request, OutputStream outputStream) throws IOException {

        // Closing the writer also closes the connection's output stream, so the body is complete
        // before login() reads the status. Errors from flush or close are logged and not rethrown.
        JsonWriter writer = null;
        try {
            writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            request.writeJsonStream(writer);
        } finally {
            if (null != writer) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "sendRequest(): " + e.getMessage());
                }
            }
        }
    }

}
