/*
 * Fetches the stored PIN hash for a signed-in user. get() sends an authenticated GET to the user
 * PIN endpoint, with the access token and user id handed to the base class, and parses a 200 body
 * with GetUserPinResponse. The hash is returned only when the HTTP status is 200 and the body's
 * own code equals Status.CODE_SUCCESS; otherwise get() returns null. The inherited status fields,
 * handleConnectionSuccess and handleConnectionError are used as in the other request classes.
 */
package com.calroro.printservice;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Get stored secure pin hash
 */
class GetUserPin extends MobilePrintApi {

    /**
     * The tag comes from GetPrinters, so log lines from this class appear under that class's name.
     */
    private static String TAG = GetPrinters.class.getSimpleName();
    private static boolean LOCAL_LOGD = false;
    private static boolean LOG_STATS = false;
    private static String API_URL = "/api/print/getuserpin";

    /**
     * Constructor
     *
     * @param serverBaseUrl mobile print API gateway base URL
     * @param accessToken       access token
     * @param userId            user id
     */
    public GetUserPin(String serverBaseUrl,
                      String accessToken, String userId) {
        super(serverBaseUrl, accessToken, userId);
    }

    /**
     * Get PIN
     *
     * @return {String} pinHash or null if failed
     */
    public String get() {

        if (LOCAL_LOGD) {
            Log.d(TAG, "get()");
        }

        String pinHash = null;
        HttpURLConnection connection = null;

        try {
            connection = createConnection("GET", API_URL);

            // Optional timing of the wait for the status line, logged in seconds only when
            // LOG_STATS is true.
            StopWatch stopWatch = LOG_STATS ? new StopWatch() : null;
            if (null != stopWatch) {
                stopWatch.start();
            }
            mHttpResponseStatusCode = connection.getResponseCode();
            mHttpResponseMessage = connection.getResponseMessage();
            if (null != stopWatch) {
                stopWatch.stop();
                Log.d(TAG, "get(): getResponseCode() duration = "
                        + (stopWatch.elapsedMilliseconds() / 1000.0) + " seconds");
            }

            if (LOCAL_LOGD) {
                Log.d(TAG, "Server response: " + mHttpResponseStatusCode + "/" + mHttpResponseMessage);
            }

            handleConnectionSuccess();
            if (HttpURLConnection.HTTP_OK == mHttpResponseStatusCode) {
                GetUserPinResponse userPinResponse = new GetUserPinResponse(connection.getInputStream());
                // This is a second check inside the JSON. An HTTP 200 whose code is not
                // CODE_SUCCESS still yields null, and the parsed message is not used here.
                if (userPinResponse.getCode() == Status.CODE_SUCCESS) {
                    pinHash = userPinResponse.getPinHash();
                    if (LOCAL_LOGD) {
                        Log.d(TAG, "get(): Received PIN hash");
                    }
                }
            }
        } catch (IOException ex) {
            Log.e(TAG, "get(): " + ex.getMessage(), ex);
            handleConnectionError(ex.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return pinHash;
    }
}
