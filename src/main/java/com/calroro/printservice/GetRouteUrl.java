/*
 * Asks a router service which server URL belongs to a user. get() sends a GET to the routes
 * endpoint with the user name and a Kind of 1 as request headers, and on HTTP 200 hands the body
 * to GetRouteUrlResponse and returns its Url value. The status code and message go into the
 * inherited fields, and handleConnectionSuccess runs once any reply arrives. An IOException goes
 * to handleConnectionError. Both a non-200 status and an error return null.
 */
package com.calroro.printservice;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Get route URL
 */
public class GetRouteUrl extends MobilePrintApi {

    private static String TAG = "GetRouteUrl";
    private static boolean LOCAL_LOGD = false;
    private static boolean LOG_STATS = false;
    private static String API_URL = "/api/routes/url";

    private String mUserName;

    /**
     * Constructor
     *
     * @param routerBaseUrl router base URL
     * @param userName    user name
     */
    public GetRouteUrl(String routerBaseUrl, String userName) {
        // Passes null for the two further base-class arguments, which GetUserPin fills with an
        // access token and a user id.
        super(routerBaseUrl, null, null);
        mUserName = userName;
    }

    /**
     * Get route URL
     *
     * @return {String} Route URL or null if failed
     */
    public String get() {

        if (LOCAL_LOGD) {
            Log.d(TAG, "get()");
        }

        String url = null;
        HttpURLConnection connection = null;

        try {
            connection = createConnection("GET", API_URL);
            // The headers must be set before getResponseCode, which sends the request.
            connection.setRequestProperty("Name", mUserName);
            connection.setRequestProperty("Kind", "1");

            // Timing happens only when LOG_STATS is true. It covers connecting, sending and
            // waiting for the status line; for example 1530 ms is logged as 1.53 seconds.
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
            // A non-200 status returns null without calling handleConnectionError, unlike
            // GetRefreshToken.
            if (HttpURLConnection.HTTP_OK == mHttpResponseStatusCode) {
                GetRouteUrlResponse response = new GetRouteUrlResponse(connection.getInputStream());
                // Null when the body had no Url member.
                url = response.getUrl();
                if (LOCAL_LOGD) {
                    Log.d(TAG, "get(): Received " + url);
                }
            }
        } catch (IOException ex) {
            Log.e(TAG, "get(): " + ex.getMessage(), ex);
            handleConnectionError( ex.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return url;
    }

}
