/*
 * Logs in to the Mobile Print Server with a user name and password and returns the token the
 * server issues. login() opens a POST connection through the base class and writes a LoginRequest
 * as a UTF-8 JSON body via sendRequest. It then reads the status: HTTP 200 is parsed into a
 * TokenDescriptor, while any other code or an IOException is reported to the connection listener
 * and yields null. Once opened, the connection is disconnected in every case.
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
 * Class to perform authorization on Mobile Print Server
 */
public class Login extends MobilePrintApi {

    /**
     * Never assigned here, so it keeps Java's default false and the debug log calls do not run.
     */
    private static boolean LOCAL_LOGD;

    /**
     * writeJsonStream emits one JSON object with the keys Username, Password and CustomerKey, in
     * that order.
     */
    static class LoginRequest
    {
        String mUserName;
        String mPassword;
        String mCustomerKey;

        LoginRequest(String userName, String password) {
            mUserName = userName;
            mPassword = password;
            // No constructor argument sets the customer key, so every request carries this same
            // fixed value.
            mCustomerKey = "";
        }

        void writeJsonStream(JsonWriter writer) throws IOException {
            writer.beginObject();
            writer.name("Username").value(mUserName);
            writer.name("Password").value(mPassword);
            writer.name("CustomerKey").value(mCustomerKey);
            writer.endObject();
        }
    }

    private static String LOG_TAG = "Login";
    private static String API_URL = "/api/account/login";
    private String mUserName;
    private String mPassword;

    public Login (String serverBaseUrl, String userName, String password) {
        super(serverBaseUrl);
        mUserName = userName;
        mPassword = password;
    }

    public TokenDescriptor login() {
        if (LOCAL_LOGD)
            Log.d(LOG_TAG, "login()");
        TokenDescriptor tokenDescriptor = null;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = createConnection("POST", API_URL);
            LoginRequest loginRequest = new LoginRequest(mUserName, mPassword);
            sendRequest(loginRequest, urlConnection.getOutputStream());
            // Reading the response code completes the exchange, so it has to come after
            // sendRequest has written and closed the body.
            int statusCode = urlConnection.getResponseCode();
            String statusMessage = urlConnection.getResponseMessage();
            if (LOCAL_LOGD)
                Log.d(LOG_TAG, "Server response: " + statusCode + "/" + statusMessage);
            // Any response counts as success for the listener, so a non-200 answer reaches it as a
            // success followed by an error.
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
        return tokenDescriptor;
    }

    ////////////////////////////////////////////////////////////////////////////
    //                                                                        //
    //                        Implementation                                  //
    //                                                                        //
    ////////////////////////////////////////////////////////////////////////////

    private void sendRequest(LoginRequest request, OutputStream outputStream) throws IOException {

        // The writer wraps the connection's output stream, and closing it also closes that stream
        // so the body is complete before the status is read. A failure while flushing or closing
        // is only logged, so login() still goes on to read the response code.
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
