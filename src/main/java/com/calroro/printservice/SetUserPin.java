/*
 * Posts a PIN as a small JSON body to the print server and returns the PIN hash that the server
 * sends back. set() opens a POST connection through the inherited createConnection and writes the
 * body with sendRequest. It then stores the status code and message in inherited fields, and
 * parses the body only when the status is 200. The hash is kept only when the parsed code equals
 * Status.CODE_SUCCESS. Any other status, any other code or an IOException makes set() return null,
 * and the connection is disconnected in finally whenever it was created.
 */
package com.calroro.printservice;

import android.util.JsonWriter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

class SetUserPin extends MobilePrintApi {
    private static String TAG = SetPrintInfo.class.getSimpleName();

    private static boolean LOG_STATS = false;
    private static boolean LOCAL_LOGD = false;

    private static String API_URL = "/api/print/setuserpin";

    public SetUserPin(String serverBaseUrl, String accessToken, String username) {
        super(serverBaseUrl, accessToken, username);
    }

    public String set(String pin) {
        if (LOCAL_LOGD) Log.d(TAG, "get()");
        HttpURLConnection urlConnection = null;
        String pinHash = null;
        try {
            urlConnection = createConnection("POST", API_URL);

            // Send HTTP request body.
            sendRequest(urlConnection.getOutputStream(), pin);

            // Receive HTTP response.
            StopWatch stopWatch = null;
            if (LOG_STATS) {
                stopWatch = new StopWatch();
                stopWatch.start();
            }

            // getResponseCode() waits for the server's answer, so the optional stopwatch around it
            // times the round trip; dividing the elapsed milliseconds by 1000.0 gives seconds,
            // e.g. 1500 ms logs as 1.5.
            mHttpResponseStatusCode = urlConnection.getResponseCode();
            mHttpResponseMessage = urlConnection.getResponseMessage();

            if (LOG_STATS) {
                stopWatch.stop();
                Log.d(TAG, "get(): getResponseCode() duration = " + (stopWatch.elapsedMilliseconds() / 1000.0) + " seconds");
            }

            if (LOCAL_LOGD) Log.d(TAG, "Server response: " + mHttpResponseStatusCode + "/" + mHttpResponseMessage);

            // No problems, everything is fine.
            handleConnectionSuccess();

            // Bodies of non-200 responses are never read, so pinHash stays null for them.
            if (HttpURLConnection.HTTP_OK == mHttpResponseStatusCode) {
                InputStream in = urlConnection.getInputStream();
                GetUserPinResponse userPinResponse = new GetUserPinResponse(in);
                // A 200 response can still carry a non-success code in its body; in that case null
                // is returned as well.
                if (userPinResponse.getCode() == Status.CODE_SUCCESS) {
                    pinHash = userPinResponse.getPinHash();
                    if (LOCAL_LOGD) Log.d(TAG, "get(): Received "+ pinHash);
                }

            }
        } catch (IOException e) {
            Log.e(TAG, "get(): " + e.getMessage(), e);
            // The inherited error handler gets only the exception message, and pinHash stays null,
            // so callers see a failure as a null return.
            handleConnectionError(e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return pinHash;
    }

    private void sendRequest(OutputStream outputStream, String pin) throws IOException {
        JsonWriter jsonWriter = null;

        try {

            // The UTF-8 writer produces a body of the form {"Pin": "<pin>"}; a null pin is written
            // through JsonWriter's value(String) as JSON null.
            jsonWriter = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));

            // Send request.
            jsonWriter.beginObject();
            jsonWriter.name("Pin").value(pin);
            jsonWriter.endObject();

        } finally {
            // Flushing before closing pushes the buffered JSON onto the connection's stream;
            // errors from flush or close are only logged here and are not rethrown to set().
            if (jsonWriter != null) {
                try {
                    jsonWriter.flush();
                    jsonWriter.close();
                } catch (Exception e) {
                    Log.e(TAG, "sendRequest() " + e.getMessage());
                }
            }

        }
    }
}
