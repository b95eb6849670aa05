/*
 * Runs an Android print service that sends print jobs to a mobile print server through
 * MobilePrintClient. On connect it reads default shared preferences and seeds default router and
 * server base URLs. It then builds the client from the server URL and the stored sign-in data. For
 * each queued job, a background task first works out a secure-print PIN hash from per-printer
 * preferences. Print then copies the document to a cache file and hands a stream of it to the
 * client, and the client's end-of-print callback is posted to a main-looper handler that completes
 * or fails the job. Preference changes to the server URL or sign-in data are pushed into the
 * client, and connection results show or clear one notification.
 */
package com.calroro.printservice;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class UPPrintService extends PrintService implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		MobilePrintApi.IPrintEndListener,
		MobilePrintApi.IConnectionListener {

	private static final String TAG = "UPPrintService";
	/**
	 * Derived from the class's simple name, so the sign-in prompt and connection errors share one
	 * notification slot: each one replaces the last, and onConnectionSuccess clears it.
	 */
	private static final int CONNECTION_NOTIFICATION_ID = UPPrintService.class.getSimpleName().hashCode();

	public void onCreate() {
		Log.d(TAG, "onCreate()");
	}

	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
	}

	@Override
	protected void onConnected() {
		Log.d(TAG, android.os.Process.myTid() + " onConnected()");
		// If any step throws, the exception is only logged and the fields after that step stay
		// unset.
		try {
			mResources = getResources();
			mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			mNotificationHandler = new NotificationHandler(this);

			AuthInfo authInfo = getAuthInfo();
			if (authInfo == null) {
				Log.d(TAG, "*** AuthInfo is null. Issuing notification ****");
				mNotificationHandler.issueNotification(CONNECTION_NOTIFICATION_ID, mResources.getString(R.string.tap_to_sign_in));

				// With no stored sign-in data, an empty AuthInfo still lets the client be built; a
				// later change to the auth key swaps in real data through
				// onSharedPreferenceChanged.
				authInfo = new AuthInfo();
			}
			mHandler = new MainHandler(getMainLooper());
			// The router URL is only seeded into preferences here; it is not passed to the client.
			initializeRouterBaseUrl();
			mMobilePrintClient = new MobilePrintClient(initializeServerBaseUrl(), authInfo, this);

			// Registered last, so no preference change reaches the listener before the client
			// exists.
			mPreferences.registerOnSharedPreferenceChangeListener(this);
		} catch (Exception ex) {
			Log.e(TAG, "onConnected(): " + ex.getMessage());
		}
   	}

	@Override
 	protected void onDisconnected() {
		Log.d(TAG, android.os.Process.myTid() + " onDisconnected()");
		// Relies on onConnected having set the preferences and client.
		mPreferences.unregisterOnSharedPreferenceChangeListener(this);
		mMobilePrintClient.requestStop();
  	}

	private void initializeRouterBaseUrl() {
		// Writes the resource default only when the stored value is missing or empty, so a
		// user-set value survives; apply saves asynchronously.
		if (mPreferences.getString(mResources.getString(R.string.prefs_router_base_url_key), "").isEmpty()) {
			String value = mResources.getString(R.string.prefs_router_base_url);
			SharedPreferences.Editor sharedPreferencesEditor = mPreferences.edit();
			sharedPreferencesEditor.putString(mResources.getString(R.string.prefs_router_base_url_key), value);
			sharedPreferencesEditor.apply();
		}
	}

	private String initializeServerBaseUrl() {
		String value = mPreferences.getString(mResources.getString(R.string.prefs_server_base_url_key), "");

		// For example, an empty stored value returns the resource default and also saves it, so
		// later reads and the change listener see the same URL.
		if (value.isEmpty()) {
			value = mResources.getString(R.string.prefs_server_base_url);
			SharedPreferences.Editor sharedPreferencesEditor = mPreferences.edit();
			sharedPreferencesEditor.putString(mResources.getString(R.string.prefs_server_base_url_key), value);
			sharedPreferencesEditor.apply();
		}
		return value;
	}

	private AuthInfo getAuthInfo() {
		String serializedAuthInfo = mPreferences.getString(mResources.getString(R.string.prefs_auth_info_key), "");
		// Returns null both when nothing is stored and when the stored JSON cannot be parsed; only
		// the parse failure shows a toast through reportError.
		if (serializedAuthInfo == null || serializedAuthInfo.isEmpty()) {
			return null;
		}

		try {
			JSONObject json = new JSONObject(serializedAuthInfo);
			return new AuthInfo(json);
		}
		catch (Exception ex) {
			reportError(R.string.error_read_auth_info, ex);
		}
		return null;
	}

	@Override
	protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
		Log.d(TAG, android.os.Process.myTid() + " onCreatePrinterDiscoverySession()");
		// Only the latest session is kept, so preference changes can expire its printer cache.
		return mSession = new UPPrinterDiscoverySession(this, mMobilePrintClient);
	}

	@Override
	protected void onRequestCancelPrintJob(PrintJob printJob) {
		Log.d(TAG, "onRequestCancelPrintJob()");
		mMobilePrintClient.cancelPrint(printJob);
		// The job is marked cancelled at once, without waiting for the client to confirm.
		printJob.cancel();
	}

	@Override
	protected void onPrintJobQueued(PrintJob printJob) {
		Log.d(TAG, "onPrintJobQueued()");
		// The PIN lookup may call the client, so it runs in the background; printing continues
		// from onPostExecute.
		new InitPinHashTask(printJob).execute();
	}

	protected void onPinHashInitialized(final PrintJob printJob, String pinHash) {
		Print(printJob, pinHash);
	}

	private final class MainHandler extends Handler {
		/**
		 * A message with this code carries the error code in arg1 and the PrintJob in obj.
		 */
		public static final int MSG_HANDLE_PRINT_END = 12;

		public MainHandler(Looper looper) {
			super(looper, null);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_HANDLE_PRINT_END) {
				handlePrintEnd((PrintJob) msg.obj, msg.arg1);
			}
		}
	}

	private void handlePrintEnd(PrintJob printJob, int errorCode) {
		// Zero means success; any other code fails the job with a message such as "Failed to print
		// 'Report'. Error: 5".
		if (errorCode == 0) {
			printJob.complete();
		} else {
			printJob.fail("Failed to print '" + printJob.getDocument().getInfo().getName() + "'. Error: " + errorCode);
		}
	}

	private class InitPinHashTask extends AsyncTask<Void, Void, Boolean> {
		InitPinHashTask(PrintJob printJob) {
			mPrintJob = printJob;
		}

		@Override
		protected void onPreExecute() {
			// The printer ID is read before the background step starts, so doInBackground only
			// uses the copied string.
			mPrinterId = mPrintJob.getInfo().getPrinterId().getLocalId();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				mPinHash = getPinHash(mPrinterId);
				return true;
			}
			catch (Exception ex) {
				// Any exception, including IllegalArgumentException from getPinHash for missing or
				// malformed caps, fails the job with its localized message, or "Unknown error"
				// when that is null.
				mErrorMessage = ex.getLocalizedMessage();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				onPinHashInitialized(mPrintJob, mPinHash);
			}
			else {
				mPrintJob.fail(mErrorMessage == null ? "Unknown error" : mErrorMessage);
			}
		}

		String mPrinterId;
		PrintJob mPrintJob;
		String mPinHash;
		String mErrorMessage;
	}

	// <editor-fold desc="SharedPreferences.OnSharedPreferenceChangeListener implementation">
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.d(TAG, "onSharedPreferenceChanged(): key=" + key);

		if (key.equals(mResources.getString(R.string.prefs_server_base_url_key))) {
			// Falls back to the resource default if the key was removed; expiring the cache makes
			// the session reload printers from the new server.
			String newUrl = mPreferences.getString(key, mResources.getString(R.string.prefs_server_base_url));
			mMobilePrintClient.setServerBaseUrl(newUrl);
			if (mSession != null) {
				mSession.expirePrintersCache();
			}
		} else if (key.equals(mResources.getString(R.string.prefs_auth_info_key))) {
			AuthInfo info = getAuthInfo();
			// A cleared or unreadable auth value leaves the client's current credentials in place.
			if (info != null) {
				mMobilePrintClient.setAuthInfo(info);
				if (mSession != null) {
					mSession.expirePrintersCache();
				}
			}
		}
	}
	// </editor-fold>

	// <editor-fold desc="IPrintEndListener implementation">
	@Override
	public void onPrintEnd(PrintJob printJob, int errorCode) {
		// Posting through mHandler runs handlePrintEnd on the main looper, whatever thread calls
		// onPrintEnd.
		Message message = mHandler.obtainMessage(MainHandler.MSG_HANDLE_PRINT_END, errorCode, 0, printJob);
		mHandler.sendMessage(message);
	}
	// </editor-fold>

	// <editor-fold desc="IConnectionListener implementation">
	@Override
	public void onConnectionError(String errorMessage) {
		// Uses the same ID as the sign-in prompt, so the error text replaces it.
		mNotificationHandler.issueNotification(CONNECTION_NOTIFICATION_ID,
												String.format(mResources.getString(R.string.error_connection_fmt), errorMessage));
	}

	@Override
	public void onConnectionSuccess() {
		mNotificationHandler.cancelNotification(CONNECTION_NOTIFICATION_ID);
	}
	// </editor-fold>

	// <editor-fold desc="Private implementation">
	private void reportError(int messageId, Exception ex) {
		final String messageTxt = mResources.getString(messageId) + ". Error: " + ex.toString();
		// The toast shows only the resource message; the exception text goes to the log.
		Toast.makeText(this, mResources.getString(messageId), Toast.LENGTH_SHORT).show();
		Log.e(TAG, messageTxt);
	}

	private String getPinHash(String localPrinterId) {
		// Per-printer options are stored under the local printer ID followed by a resource suffix,
		// so each printer has its own caps, toggle and PIN entries.
		String serializedPrinterCaps = mPreferences.getString(localPrinterId + mResources.getString(R.string.opts_printer_caps_key), "");
		if (serializedPrinterCaps.isEmpty()) {
			throw new IllegalArgumentException("Printer's caps not found in preferences");
		}

		PrinterCaps limits = null;
		try {
			limits = new PrinterCaps(serializedPrinterCaps);
		} catch (JSONException jex) {
			throw new IllegalArgumentException("Invalid format of printer caps in prefernces: " + jex.getMessage());
		} catch (ParseException pex) {
			throw new IllegalArgumentException("Failed to parse preferences printer caps: " + pex.getMessage());
		}

		// Secure printing is on when the caps force it, otherwise only when the user's per-printer
		// toggle is set; when it is off, the method returns null.
		boolean securePrintForced = limits.securePrint != null ? limits.securePrint.force : false;
		boolean securePrintEnabled = securePrintForced ? true : mPreferences.getBoolean(localPrinterId + mResources.getString(R.string.opts_secprn_enable_key), false);

		String pinHash = null;
		if (securePrintEnabled) {
			Boolean rememberPin = mPreferences.getBoolean(localPrinterId + mResources.getString(R.string.opts_secprn_remember_pin_key), false);
	       	String pin = mPreferences.getString(localPrinterId + mResources.getString(R.string.opts_secprn_pin_key), "");
			// A newly entered PIN is removed synchronously with commit, so the plain PIN does not
			// stay in preferences; it is then stored through setUserPin when remembering is on, or
			// only hashed otherwise. With no new PIN, the hash comes from getUserPin.
			if (pin != null && !pin.isEmpty()) {
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.remove(localPrinterId + mResources.getString(R.string.opts_secprn_pin_key));
				editor.commit();
				pinHash = rememberPin ? mMobilePrintClient.setUserPin(pin) : mMobilePrintClient.calcUserPinHash(pin);
			} else {
				pinHash = mMobilePrintClient.getUserPin();
			}
		}
		return pinHash;
	}

    private void Print(final PrintJob printJob, String pinHash) {
    	Log.d(TAG, "Print()");

		PrintDocument doc = printJob.getDocument();
		ParcelFileDescriptor fileDescriptor = doc.getData();
		FileInputStream fileInputStream;

		// Copy the document into a temporary cache file and send that file instead. Closing the
		// document's stream also closes its descriptor.
		File file = null;
		try (FileInputStream documentStream = new ParcelFileDescriptor.AutoCloseInputStream(fileDescriptor)) {
			// If copying throws, the job fails, so no partial document is sent. Both streams of the
			// copy are closed either way.
			file = File.createTempFile("_up", null, getCacheDir());
			try (FileOutputStream outputStream = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// Copies in 8192-byte chunks until read returns -1; for example, a 20000-byte
				// document takes reads of 8192, 8192 and 3616 bytes.
				int bytesRead = documentStream.read(buffer, 0, buffer.length);
				while (bytesRead != -1) {
					outputStream.write(buffer, 0, bytesRead);
					bytesRead = documentStream.read(buffer, 0, buffer.length);
				}
			}

			// Opened before the finally block deletes the file, so the client can still read the
			// copy.
			fileInputStream = new FileInputStream(file);
		} catch (IOException e) {
			Log.e(TAG, "handlePrintJob(): " + e.getMessage());
			printJob.fail(e.getLocalizedMessage());
			return;
		} finally {
			// The open stream still reads a deleted file, which goes away once that stream closes.
			if (null != file) {
				file.delete();
			}
		}

		PrintInfo printInfo = new PrintInfo();
		try {
			// pinHash is null when secure printing is off.
			UPPrintJobBuilder builder = new UPPrintJobBuilder(pinHash);
			builder.setPrintJob(printJob);
			builder.setResources(mResources);
			builder.setPreferences(mPreferences);
			printInfo.printJob = builder.build();

			printInfo.device = new DeviceInfo(getApplicationContext()).getName();
			// The job is started before it is handed to the client, so a failure after this point
			// fails a started job; the document name gets ".pdf" appended.
			printJob.start();
    		mMobilePrintClient.print(fileInputStream, doc.getInfo().getName() + ".pdf", printInfo, printJob, this);
		} catch (Exception ex) {
			printJob.fail(ex.getLocalizedMessage());
			Log.e(TAG, "handlePrintJob(): " + ex.getMessage());
		}
     }
	// </editor-fold>

	// <editor-fold desc="Private data members">
	private Resources mResources;
	private SharedPreferences mPreferences;
 	private MobilePrintClient mMobilePrintClient;
 	private NotificationHandler mNotificationHandler;
 	/**
 	 * Stays null until the system asks for a discovery session, so every use checks it first.
 	 */
 	private UPPrinterDiscoverySession mSession;
	private MainHandler mHandler;
	// </editor-fold>
}
