/*
 * Signs in with a user name and password through the base class's authorize, carrying the
 * credentials in the launching Intent as a JSON string. getSignInIntent serializes them under
 * EXTRA_CREDENTIALS, onCreate parses them back into mCredentials, and onStart calls authorize with
 * them. When the extra is missing or cannot be parsed, onStart instead posts a message to a
 * main-thread handler, which calls onSignedOut about one second later.
 */
package com.calroro.printservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentitySignInActivity extends SignInActivity {

    public static final String EXTRA_CREDENTIALS = "Credentials";

    private static final String LOG_TAG = IdentitySignInActivity.class.getSimpleName();

    /**
     * Name and password pair that travels through the Intent as JSON. fromJson throws
     * JSONException when either key is missing or null.
     */
    static class Credentials {
        public Credentials(String userName, String password) {
            mUserName = userName;
            mPassword = password;
        }

        public Credentials(JSONObject jsonObj)  throws JSONException, ParseException {
            fromJson(jsonObj);
        }

        public void fromJson(JSONObject jsonObj) throws JSONException, ParseException {
            mUserName = jsonObj.getString("UserName");
            mPassword = jsonObj.getString("Password");
        }

        public JSONObject toJson() throws JSONException {
            JSONObject jsonObj = new JSONObject();
            // JSONObject.put with a null value removes the key. A null user name therefore
            // produces JSON without "UserName", parsing in onCreate then fails, and the activity
            // takes the sign-out path.
            jsonObj.put("UserName",                mUserName);
            jsonObj.put("Password",                mPassword);
            return jsonObj;
        }

        String mUserName;
        String mPassword;
    }

    /**
     * Bound to the main looper; it reacts only to MSG_HANDLE_SIGN_OUT and ignores other messages.
     */
    private final class ThisHandler extends Handler {
        ThisHandler(Looper loop) {
            super(loop, null);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_HANDLE_SIGN_OUT ) {
                onSignedOut();
            }
        }

        static final int MSG_HANDLE_SIGN_OUT = 14;
    }

    Credentials mCredentials;

    public static Intent getSignInIntent(Context context, String userName, String password) {
        Intent intent = new Intent(context, IdentitySignInActivity.class);
        try {
            Credentials credentials = new Credentials(userName, password);
            intent.putExtra(EXTRA_CREDENTIALS, credentials.toJson().toString());
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.toString());
        }

        return intent;
    }

    private ThisHandler mHandler;

    @Override
    protected AuthInfo createAuthInfo() {
        // Reports the built-in provider with the user name and an empty token, so mCredentials
        // must have been parsed.
        return new AuthInfo(IdentityProvider.IDP_TYPE_BUILT_IN, mCredentials.mUserName, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onStart, which may post to it.
        mHandler = new ThisHandler(getMainLooper());

        String credentialsJson = getIntent().getStringExtra(EXTRA_CREDENTIALS);
        if (null != credentialsJson && !credentialsJson.isEmpty()) {
            try {
                JSONObject jsonObj = new JSONObject(credentialsJson);
                mCredentials = new Credentials(jsonObj);
            } catch (Exception ex) {
                Log.e(LOG_TAG, ex.toString());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mCredentials != null) {
            // Nothing guards this the way mStarted does in GoogleSignInActivity, so authorize runs
            // again on every onStart.
            authorize(mCredentials.mUserName, mCredentials.mPassword);
        } else {
            Message signOutMessage = mHandler.obtainMessage(ThisHandler.MSG_HANDLE_SIGN_OUT);
            // The message is delivered 1000 ms later on the main thread and ends in onSignedOut.
            mHandler.sendMessageDelayed(signOutMessage, 1000);
        }
    }
}
