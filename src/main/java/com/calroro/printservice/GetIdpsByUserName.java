/*
 * Asks the server which identity providers apply to a user name with a GET to
 * /api/identityproviders/username, carrying the name in a "Name" request header. get stores the
 * status in the inherited response fields and reports through handleConnectionSuccess or
 * handleConnectionError. On HTTP 200 it returns the list parsed by GetIdpsByUserNameResponse;
 * otherwise it returns null.
 */
package com.calroro.printservice;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

public class GetIdpsByUserName extends MobilePrintApi {

    private static String TAG = GetIdpsByUserName.class.getSimpleName();

    private static boolean LOCAL_LOGD = false;
    private static boolean LOG_STATS = false;

    private static String API_URL = "/api/identityproviders/username";

    private String mUserName;

    public GetIdpsByUserName(String baseUrl, final String userName) {
        // No access token or user id is passed to the base class; the user name alone identifies
        // the lookup.
        super(baseUrl, null, null);
        mUserName = userName;
    }

    public List<IdentityProvider> get() {

        if (LOCAL_LOGD) Log.d(TAG, "get()");

        List<IdentityProvider> result = null;

        HttpURLConnection connection = null;
        try {

            // The Name header set next must be in place before getResponseCode sends the request.
            connection = createConnection("GET", API_URL);

            // Set the name of the user as a header
            connection.setRequestProperty("Name", mUserName);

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

            handleConnectionSuccess();

            // Any non-200 status returns null rather than an empty list, so callers can tell a
            // failed lookup from a user with no providers.
            if (HttpURLConnection.HTTP_OK == mHttpResponseStatusCode) {
                final GetIdpsByUserNameResponse getIdpsByUserNameResponse = new GetIdpsByUserNameResponse(connection.getInputStream());
                result = getIdpsByUserNameResponse.getIdentityProviders();
                if (LOCAL_LOGD) Log.d(TAG, "get(): Received " + result.size() + " IDP providers");
            }

        } catch (IOException e) {
            // After an IOException the status fields keep whatever they held, and the method
            // returns null.
            Log.e(TAG, "get(): " + e.getMessage(), e);
            handleConnectionError(e.getMessage());
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }

        return result;
    }
}
