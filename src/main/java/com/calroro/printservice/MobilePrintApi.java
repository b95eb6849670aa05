/*
 * Shared base for the server calls: it stores the server base URL, an optional access token and
 * user id, and a connection listener. Subclasses call createConnection to get an HttpURLConnection
 * with method, timeouts, JSON headers and authorization headers already set. They then report the
 * outcome through handleConnectionSuccess or handleConnectionError. The listener interfaces
 * declared here carry printer lists, printer capabilities and print results back to callers.
 */
package com.calroro.printservice;

import android.printservice.PrintJob;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Base class to handle basic HttpURLConnection actions
 */
public class MobilePrintApi {

    /**
     * Both callbacks run on the thread that made the request, since the handle methods call them
     * directly.
     */
    public interface IConnectionListener {
        void onConnectionSuccess();
        void onConnectionError(String msg);
    }

    public interface IAddPrintersListener {
        void onAddPrinters(List<UPPrinterInfo> printers);
    }

    public interface IAddPrinterCapsListener {
        void onAddPrinterCaps(String printerId, PrinterCaps printerCaps);
    }

    public interface IPrintEndListener {
        void onPrintEnd(PrintJob printJob, int printStatus);
    }

    /**
     * Leaves the access token and user id null, so createConnection adds neither an Authorization
     * nor a UserId header.
     */
    public MobilePrintApi(String serverBaseUrl) {
        mServerBaseUrl = serverBaseUrl;
    }

    public MobilePrintApi(String serverBaseUrl, String accessToken, String userId) {
        mServerBaseUrl = serverBaseUrl;
        mAccessToken = accessToken;
        mUserId = userId;
    }

    public void setServerBaseUrl(String url) {
        mServerBaseUrl = url;
    }

    public void setConnectionListener(IConnectionListener connectionListener) {
        mConnectionListener = connectionListener;
    }

    /**
     * Returns 0 unless a subclass stores a code in mHttpResponseStatusCode; nothing in this class
     * sets it.
     */
    public int getHttpResponseStatusCode() {
        return mHttpResponseStatusCode;
    }

    protected void setAuthorizationHeaders(HttpURLConnection urlConnection) throws UnsupportedEncodingException {
        // Version goes on every request. A Bearer header is added only for a non-null, non-empty
        // token, while UserId is sent for any non-null value, even an empty one.
        urlConnection.setRequestProperty ("Version", VERSION);
        if ((null != mAccessToken) && (!mAccessToken.isEmpty())) {
            urlConnection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
        }
        if (null != mUserId) {
            urlConnection.setRequestProperty ("UserId", mUserId);
        }
    }

    protected HttpURLConnection createConnection(String method, String url) throws IOException
    {
        // Plain concatenation: base "B" with path "/api/account/login" gives
        // "B/api/account/login".
        URL requestUrl = new URL(mServerBaseUrl + url);
        HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
        urlConnection.setRequestMethod(method);
        urlConnection.setConnectTimeout(mConnectTimeout);
        urlConnection.setReadTimeout(mReadTimeout);
        urlConnection.setDoInput(true);
        // Output is enabled for every method except GET and DELETE, compared case-insensitively:
        // "POST" enables it, "delete" does not.
        urlConnection.setDoOutput (!method.equalsIgnoreCase("GET") && !method.equalsIgnoreCase("DELETE"));
        urlConnection.setUseCaches(false);
        setAuthorizationHeaders(urlConnection);
        urlConnection.setRequestProperty ("Content-Type", "application/json");
        urlConnection.setRequestProperty ("Connection", "keep-alive");
        urlConnection.setRequestProperty ("Cache-Control", "no-cache");
        urlConnection.setRequestProperty ("Accept", "application/json");
        return urlConnection;
    }

    /**
     * With no listener set, errors and successes are dropped without notice.
     */
    protected void handleConnectionError(String msg) {
        if (null != mConnectionListener)
            mConnectionListener.onConnectionError(msg);
    }

    protected void handleConnectionSuccess() {
        if (null != mConnectionListener)
            mConnectionListener.onConnectionSuccess();
    }

    protected static String VERSION = "2";
    /**
     * Timeouts are in milliseconds, so both are 20 seconds; each instance copies them into
     * mConnectTimeout and mReadTimeout.
     */
    protected static int CONNECT_TIMEOUT = 20000;
    protected static int READ_TIMEOUT = 20000;

    protected int mConnectTimeout = CONNECT_TIMEOUT;
    protected int mReadTimeout = READ_TIMEOUT;

    protected int mHttpResponseStatusCode;
    protected String mHttpResponseMessage;
    protected String mServerBaseUrl;
    protected String mAccessToken;
    protected String mUserId;
    protected boolean mRefreshTokenRequested;
    private IConnectionListener mConnectionListener;
}
