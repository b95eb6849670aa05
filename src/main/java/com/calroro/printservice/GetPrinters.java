/*
 * Fetches the list of printers available to the user. get sends a GET to the printers path with
 * Ip, Device, Platform and Version headers and records the status code and message in inherited
 * fields. For a 200 response it parses the body with GetPrintersResponse. The list is returned
 * only when the parsed code equals Status.CODE_SUCCESS; otherwise, or after a caught IOException,
 * the result is null. The flow mirrors GetPrinterCaps except for the headers and the result type.
 */
package com.calroro.printservice;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * Get the printers available to the specified user.
 */
public class GetPrinters extends MobilePrintApi {

	// Constants --------------------------------------------------------------

	private static String TAG = "GetPrinters";
	
	private static boolean LOCAL_LOGD;


	// Constants --------------------------------------------------------------

	private static boolean LOG_STATS;


	// Constants --------------------------------------------------------------

	private static String API_URL = "/api/print/printers";



	// Constructors -----------------------------------------------------------

	public GetPrinters(String serverBaseUrl, String accessToken, String userId) {
		super(serverBaseUrl, accessToken, userId);
	}


	// Business Logic ---------------------------------------------------------

	public
	List<UPPrinterInfo> get(String ip, String device) {
		if(LOCAL_LOGD) Log.d(TAG, "get()");
		
		List<UPPrinterInfo> printerInfos = null;

		HttpURLConnection connection = null;

		try {
			connection = createConnection("GET", API_URL);

			// The caller's ip and device strings are sent as request headers, and Platform is
			// fixed to Android.
			connection.setRequestProperty("Ip", ip);
			connection.setRequestProperty("Device", device);
			connection.setRequestProperty("Platform", "Android");			
			connection.setRequestProperty("Version", "4");


			StopWatch sw = null;
			if (LOG_STATS) {
				sw = new StopWatch();
				sw.start();
			}
			mHttpResponseStatusCode = connection.getResponseCode();
			mHttpResponseMessage = connection.getResponseMessage();
			
			if (LOG_STATS) {
				sw.stop();
				Log.d(TAG, "get(): getResponseCode() duration = " + sw.elapsedMilliseconds()/1.0e3 + " seconds");
			}
			if(LOCAL_LOGD) Log.d(TAG, "Server response: " + mHttpResponseStatusCode + "/" + mHttpResponseMessage);
			
			handleConnectionSuccess();
			
			if (HttpURLConnection.HTTP_OK == mHttpResponseStatusCode) {
				InputStream inStream = connection.getInputStream();
				GetPrintersResponse response = new GetPrintersResponse(inStream);
				if (response.getCode() == Status.CODE_SUCCESS) {
					printerInfos = response.getPrinterInfos();
					// The list comes from a field the constructor creates, so it is non-null here,
					// and an empty printerInfos array logs 0 printers.
					if(LOCAL_LOGD) Log.d(TAG, "get(): Received " + printerInfos.size() + " printers");
				}
			} 
		} catch (IOException e) {
			Log.e(TAG, "get(): " + e.getMessage(), e);
			handleConnectionError(e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return printerInfos;
	}


}
