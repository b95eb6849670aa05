/*
 * Fetches one printer's capabilities over HTTP. get opens a GET connection to the printercaps path
 * with the printer id appended and records the status code and message in inherited fields. For a
 * 200 response it hands the body stream to GetPrinterCapsResponse for parsing. A PrinterCaps is
 * returned only when the parsed code equals Status.CODE_SUCCESS; any other outcome, including a
 * caught IOException, yields null. The connection is disconnected in the finally block whenever it
 * was created.
 */
package com.calroro.printservice;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Get printer capabilities of a specific printer.
 */
public class GetPrinterCaps extends MobilePrintApi {

	// Constants --------------------------------------------------------------

	private static String TAG = "GetPrinterCaps";
	
	/**
	 * Both logging switches are static and never assigned here, so they default to false and the
	 * debug and timing logs are skipped.
	 */
	private static boolean LOCAL_LOGD;


	// Constants --------------------------------------------------------------

	private static boolean LOG_STATS;


	// Constants --------------------------------------------------------------

	private static String API_URL = "/api/print/printercaps/";


	// Constructors -----------------------------------------------------------

	public GetPrinterCaps(String serverBaseUrl, String accessToken, String userId) {
		super(serverBaseUrl, accessToken, userId);
	}


	// Business Logic ---------------------------------------------------------

	public PrinterCaps get(String printerId) {
		if(LOCAL_LOGD) Log.d(TAG, "get()");
		
		PrinterCaps printercaps = null;

		HttpURLConnection connection = null;

		try {
			// The id is appended as is, so id 7 gives the path /api/print/printercaps/7.
			connection = createConnection("GET", API_URL+printerId); 


			connection.setRequestProperty("Version", "3");

			StopWatch sw = null;
			if (LOG_STATS) {
				 sw = new StopWatch();
				 sw.start();
			}
			mHttpResponseStatusCode = connection.getResponseCode();
			mHttpResponseMessage = connection.getResponseMessage();
			
			
			if (LOG_STATS) {
				sw.stop();
				// Milliseconds divided by 1.0e3 give seconds as a double, so 1250 ms is logged as
				// 1.25 seconds.
				Log.d(TAG, "get(): getResponseCode() duration = " + sw.elapsedMilliseconds()/1.0e3 + " seconds");
			}
			if(LOCAL_LOGD) Log.d(TAG, "Server response: " + mHttpResponseStatusCode + "/" + mHttpResponseMessage);

			handleConnectionSuccess();

			if (HttpURLConnection.HTTP_OK == mHttpResponseStatusCode) {
				connection.getContentEncoding();
				InputStream inStream = connection.getInputStream();
				GetPrinterCapsResponse response = new GetPrinterCapsResponse(inStream);
				if (response.getCode() == Status.CODE_SUCCESS) {
					printercaps = response.getPrinterCaps();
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
		
		return printercaps;
	}
}
