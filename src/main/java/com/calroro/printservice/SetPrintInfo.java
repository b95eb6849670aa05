/*
 * Posts a PrintInfo as UTF-8 JSON to the print-info endpoint and turns the reply into a single
 * integer. set fills in the user id, opens the connection through the inherited createConnection,
 * streams the body with sendRequest, then reads the status line and, on HTTP 200, the Status body.
 * The connection is disconnected on every exit path.
 */
package com.calroro.printservice;

import android.util.JsonWriter;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class SetPrintInfo extends MobilePrintApi {
    private static boolean LOG_STATS = false;
    private static boolean LOCAL_LOGD = false;
    private static String TAG = "SetPrintInfo";
    private static String API_URL = "/api/print/printinfo";
    /**
     * 3600 * 1000 ms is one hour, assigned as the read timeout before each request.
     */
    private static int RESPONSE_TIMEOUT = 3600 * 1000;
    private HttpURLConnection mConnection;

    public SetPrintInfo(String baseUrl, String credential, String userId) {
        super(baseUrl, credential, userId);
    }

    /**
     * Returns the Status body's code on HTTP 200, the HTTP status code otherwise (for example
     * 404), -2 if the thread was interrupted, and -1 on a timeout or I/O error. It overwrites
     * printInfo.userId.
     */
    public int set(PrintInfo printInfo) {
        
        try {
            printInfo.userId = mUserId;
            mReadTimeout = RESPONSE_TIMEOUT;
            mConnection = createConnection("POST", API_URL);

            sendRequest(mConnection.getOutputStream(), printInfo);

            // Check for cancellation.
            if (Thread.currentThread().isInterrupted()) {
                // isInterrupted leaves the interrupt flag set, so the caller can still see it.
                return -2;
            }

            StopWatch stopWatch = null;
            if (LOG_STATS) {
                stopWatch = new StopWatch();
                stopWatch.start();
            }

            mHttpResponseStatusCode = mConnection.getResponseCode();
            mHttpResponseMessage = mConnection.getResponseMessage();

            // Check for cancellation.
            if (Thread.currentThread().isInterrupted()) {
                return -2;
            }

            if (LOG_STATS) {
                stopWatch.stop();
                Log.d(TAG, "get(): getResponseCode() duration = "
                        + stopWatch.elapsedMilliseconds()/1000.0 + " seconds");
            }

            if (LOCAL_LOGD) Log.d(TAG, "Server response: " + mHttpResponseStatusCode + "/" + mHttpResponseMessage);

            int status;
            if (HttpURLConnection.HTTP_OK == mHttpResponseStatusCode) {
                Status response = new Status(mConnection.getInputStream());
                status = response.getCode();
            } else
                status = mHttpResponseStatusCode;
            return status;
        } catch (SocketTimeoutException ex) {
            Log.e(TAG, "set() " + ex.getMessage());
        } catch (IOException ex) {
            Log.e(TAG, "set() " + ex.getMessage());
        } catch (Exception ex) {
            Log.e(TAG, "set() " + ex.getMessage());
            // Exceptions other than I/O ones are logged and rethrown; the finally block still
            // disconnects.
            throw ex;
        } finally {
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }

        return -1;
    }

    /**
     * Closing the writer in finally also closes the connection's output stream, which ends the
     * request body before the response is read. Errors while closing are only logged, but one
     * thrown by toWriter still propagates.
     */
    private void sendRequest(OutputStream os, PrintInfo printInfo) throws IOException {
        JsonWriter writer = null;
        try {
            writer = new JsonWriter(new OutputStreamWriter(os, "UTF-8"));
            printInfo.toWriter(writer);
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (Exception ex) {
                    Log.e(TAG, "sendRequest() " + ex.getMessage());
                }
            }
        }
    }
}
