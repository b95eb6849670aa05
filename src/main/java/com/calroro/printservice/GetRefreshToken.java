/*
 * Posts the current access token, refresh token and rts value as one JSON object to the account
 * refresh endpoint, and turns a 200 reply into a TokenDescriptor. get() opens the connection
 * through the inherited createConnection, writes the body with sendRequest, then stores the status
 * code and message in the inherited fields before calling handleConnectionSuccess. Any other
 * status, or an IOException, goes to handleConnectionError, and get() returns null. The connection
 * is disconnected whenever one was opened.
 */
package com.calroro.printservice;

import android.util.JsonWriter;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

/**
 * Refresh access token
 */
public class GetRefreshToken extends MobilePrintApi {

    private static String TAG = "GetRefreshToken";
    private static boolean LOCAL_LOGD = false;
    /**
     * Relative endpoint path that is handed to createConnection together with the HTTP method.
     */
    private static String API_URL = "/api/account/refreshtoken";

    private String mAccessToken;
    private String mRefreshToken;
    private String mRts;
    /**
     * Constructor
     *
     * @param serverBaseUrl mobile print API gateway base URL
     */
    public GetRefreshToken(String serverBaseUrl, String access, String refresh, String rts) {
        super(serverBaseUrl);
        mAccessToken = access;
        mRefreshToken = refresh;
        mRts = rts;
    }

    /**
     * Refresh token
     *
     * @return {TokenDescriptor} Access tokens descriptor or null if failed
     */
    public TokenDescriptor get() {

        if (LOCAL_LOGD) {
            Log.d(TAG, "login()");
        }

        TokenDescriptor descriptor = null;
        HttpURLConnection connection = null;

        try {
            connection = createConnection("POST", API_URL);
            // The body has to be fully written before getResponseCode below, because reading the
            // response sends the request and HttpURLConnection accepts no more output after that.
            sendRequest(
                    new RefreshTokenRequest(
                            mAccessToken, mRefreshToken, mRts),
                    connection.getOutputStream()
            );

            // This call sends the request and blocks until the status line arrives; connect and
            // write failures surface here as IOException.
            mHttpResponseStatusCode = connection.getResponseCode();
            mHttpResponseMessage = connection.getResponseMessage();
            if (LOCAL_LOGD) {
                Log.d(TAG, "Server response: " + mHttpResponseStatusCode + "/" + mHttpResponseMessage);
            }
            // Runs whenever the server answered at all, so a non-200 reply calls both
            // handleConnectionSuccess and handleConnectionError.
            handleConnectionSuccess();
            if (HttpURLConnection.HTTP_OK == mHttpResponseStatusCode) {
                // TokenDescriptor reads its values from the response body stream.
                descriptor = new TokenDescriptor(connection.getInputStream());
                if (LOCAL_LOGD) {
                    Log.d(TAG, "get(): Received access token");
                }
            } else {
                Log.e(TAG, "get(): Received unexpected response code from the server: " + mHttpResponseStatusCode);
                // Passes the HTTP reason phrase, which can be null when the server sent none.
                handleConnectionError(mHttpResponseMessage);
            }
        } catch (IOException ex) {
            Log.e(TAG, "get(): " + ex.getMessage(), ex);
            handleConnectionError(ex.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return descriptor;
    }

    /**
     * Wraps the connection's output stream in a UTF-8 writer and serializes the request into it.
     * Closing the JsonWriter also closes that stream, which finishes the request body. An
     * exception from writing reaches get(), while one from flush or close is only logged.
     */
    private void sendRequest(RefreshTokenRequest request, OutputStream os)
            throws IOException {
        JsonWriter jsonWriter = null;
        try {
            OutputStreamWriter streamWriter = new OutputStreamWriter(os, "UTF-8");
            jsonWriter = new JsonWriter(streamWriter);
            request.writeJsonStream(jsonWriter);
        } finally {
            if (jsonWriter != null) {
                try {
                    jsonWriter.flush();
                    jsonWriter.close();
                } catch (IOException ex) {
                    Log.e(TAG, "sendRequest(): " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Plain holder for the three values sent in the refresh body.
     */
    static class RefreshTokenRequest {
        String mAccessToken;
        String mRefreshToken;
        String mRts;

        RefreshTokenRequest(String access, String refresh, String rts) {
            mAccessToken = access;
            mRefreshToken = refresh;
            mRts = rts;
        }

        /**
         * Produces {"AccessToken":…,"RefreshToken":…,"Rts":…}; a null field is written as JSON
         * null rather than being left out.
         */
        void writeJsonStream(JsonWriter writer) throws IOException {
            writer.beginObject();
            writer.name("AccessToken").value(mAccessToken);
            writer.name("RefreshToken").value(mRefreshToken);
            writer.name("Rts").value(mRts);
            writer.endObject();
        }
    }

}
