/*
 * POSTs a PIN as the JSON body {"Pin": ...} to /api/print/calcuserpinhash and returns the PIN hash
 * read from the reply, or null. calc opens the request with the inherited createConnection and
 * writes the body with sendRequest. It then stores the status code and message in the inherited
 * response fields and reports through handleConnectionSuccess or handleConnectionError. The reply
 * is parsed with GetUserPinResponse only on HTTP 200.
 */
package com.calroro.printservice;

import android.util.JsonWriter;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

class CalcUserPinHash extends MobilePrintApi {

    private static String TAG = SetPrintInfo.class.getSimpleName();

    /**
     * Both flags are off; when turned on they log each step and time the getResponseCode call.
     */
    private static boolean LOCAL_LOGD = false;
    private static boolean LOG_STATS = false;

    private static String API_URL = "/api/print/calcuserpinhash";

    public CalcUserPinHash(String baseUrl, final String accessToken, final String userId) {
        super(baseUrl, accessToken, userId);
    }

    public String calc(final String pin) {

        if (LOCAL_LOGD) Log.d(TAG, "get()");

        // Stays null unless the status is HTTP 200 and the parsed reply carries
        // Status.CODE_SUCCESS.
        String result = null;

        HttpURLConnection connection = null;
        try {

            connection = createConnection("POST", API_URL);

            // The body must be fully written before getResponseCode, which sends the request and
            // waits for the reply.
            sendRequest(connection.getOutputStream(), pin);

            StopWatch stopWatch = null;
            if (LOG_STATS) {
                stopWatch = new StopWatch();
                stopWatch.start();
            }
            mHttpResponseStatusCode = connection.getResponseCode();
            mHttpResponseMessage = connection.getResponseMessage();
            if (LOG_STATS) {
                stopWatch.stop();
                Log.d(TAG, "get(): getResponseCode() duration = " + ((double) stopWatch.elapsedMilliseconds() / 1000) + " seconds");
            }

            if (LOCAL_LOGD)
                Log.d(TAG, "Server response: " + mHttpResponseStatusCode + "/" + mHttpResponseMessage);

            // Called for every status the server returns, including non-200 ones; only an
            // IOException takes the error path.
            handleConnectionSuccess();

            if (HttpURLConnection.HTTP_OK == mHttpResponseStatusCode) {
                final GetUserPinResponse getUserPinResponse = new GetUserPinResponse(connection.getInputStream());
                // A 200 reply whose code is not CODE_SUCCESS still yields null.
                if (Status.CODE_SUCCESS == getUserPinResponse.getCode()) {
                    result = getUserPinResponse.getPinHash();
                    if (LOCAL_LOGD) Log.d(TAG, "get(): Received pin hash");
                }
            }

        } catch (IOException e) {
            Log.e(TAG, "get(): " + e.getMessage(), e);
            handleConnectionError(e.getMessage());
        } finally {
            // Disconnects in every case, including after an IOException.
            if (null != connection) {
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * Writes one UTF-8 JSON object. Write errors propagate to calc's IOException handler, while
     * errors from flush or close are only logged; closing the writer also closes the connection's
     * output stream.
     */
    private void sendRequest(OutputStream os, final String pin) throws IOException {
        JsonWriter writer = null;
        try {
            writer = new JsonWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.beginObject();
            // Example: a PIN of "1234" is sent as {"Pin":"1234"}.
            writer.name("Pin").value(pin);
            writer.endObject();
        }
        finally {
            if (null != writer) {
                try {
                    writer.flush();
                    writer.close();
                }
                catch (Exception e) {
                    Log.e(TAG, "sendRequest() " + e.getMessage());
                }
            }
        }
    }
}
