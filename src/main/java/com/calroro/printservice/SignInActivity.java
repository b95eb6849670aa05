/*
 * Abstract base for sign-in screens. Subclasses call authorize with either a user name and
 * password or an identity-provider ID token, and an AsyncTask then logs in off the main thread. On
 * success the tokens are put into an AuthInfo created by the subclass. That AuthInfo is serialized
 * to JSON under EXTRA_AUTH_INFO, and the activity finishes with RESULT_OK. On failure a toast is
 * shown and the activity finishes with RESULT_CANCELED. The server base URL is read from the
 * default shared preferences at each authorize call.
 */
package com.calroro.printservice;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public abstract class SignInActivity extends AppCompatActivity  {

    /**
     * Intent extra key whose value is the AuthInfo as a JSON string, not a parcelable.
     */
    public static final String EXTRA_AUTH_INFO = "AuthInfo";
    private static final String LOG_TAG = "SignInActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
    }

    protected void onSignedOut() {
        Resources resources = getResources();
        String message = resources.getString(R.string.message_signed_out);
        Log.d(LOG_TAG, message);
        // Sign-out returns RESULT_OK with no data, which callers can tell apart from a sign-in by
        // the missing extra.
        setResult(Activity.RESULT_OK);
        finish();
    }

    protected void onError(final String error) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        Log.e(LOG_TAG, error);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    protected void authorize(String userName, String password) {
        // An unset preference yields an empty server URL, which is passed to the login request as
        // is.
        String serverBaseUrl = PreferenceManager.getDefaultSharedPreferences(this).getString(getResources().getString(R.string.prefs_server_base_url_key), "");
        AuthorizeTask authorizeTask = new AuthorizeTask(serverBaseUrl, IdentityProvider.IDP_TYPE_BUILT_IN, userName, password);
        authorizeTask.execute();
    }

    protected void authorize(int idpType, String idToken) {
        String serverBaseUrl = PreferenceManager.getDefaultSharedPreferences(this).getString(getResources().getString(R.string.prefs_server_base_url_key), "");
        // This constructor leaves mUserName null, so the mobile login below receives a null user
        // name.
        AuthorizeTask authorizeTask = new AuthorizeTask(serverBaseUrl, idpType, idToken);
        authorizeTask.execute();
    }

    protected void onAuthorized(String accessToken, String refreshToken, String rts) {
        // The subclass supplies the AuthInfo with its own fields, and only the three tokens are
        // filled in here.
        AuthInfo authInfo = createAuthInfo();
        authInfo.setAccessToken(accessToken);
        authInfo.setRefreshToken(refreshToken);
        authInfo.setRts(rts);

        Intent data = new Intent();
        try {
            JSONObject json = authInfo.toJson();
            String authInfoJson = json.toString();
            data.putExtra(EXTRA_AUTH_INFO, authInfoJson);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    protected void onAuthorizeError(int idpType, String error) {
        reportError(error);
        // A failed login of any type shows the error and cancels.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    protected void reportError(String error) {
        Log.e(LOG_TAG, error);
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    /**
     * Called on the main thread from onAuthorized; it must return a non-null AuthInfo.
     */
    protected abstract AuthInfo createAuthInfo();


    /**
     * doInBackground runs the network login on a worker thread, and onPostExecute runs on the main
     * thread, so the activity callbacks it calls can touch the UI and finish the activity.
     */
    private class AuthorizeTask extends AsyncTask<Void, Void, Boolean> {

        private final String LOG_TAG = AuthorizeTask.class.getSimpleName();

        private String mServerBaseUrl;
        private TokenDescriptor mTokenDescriptor;
        private String mLastError;

        private String mUserName;
        private String mPassword;

        private int mIdpType;
        private String mIdToken;

        public AuthorizeTask(String serverBaseUrl, int idpType, String userName, String password) {
            mServerBaseUrl = serverBaseUrl;
            mIdpType = idpType;
            mUserName = userName;
            mPassword = password;
        }

        public AuthorizeTask(String serverBaseUrl, int idpType, String idToken) {
            mServerBaseUrl = serverBaseUrl;
            mIdpType = idpType;
            mIdToken = idToken;
        }

        @Override
        protected void onPreExecute() {
            Log.d(LOG_TAG, "onPreExecute");
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // The built-in IdP is a plain user name and password login.
            if (IdentityProvider.IDP_TYPE_BUILT_IN == mIdpType) {
                // The built-in path sends the user name and password; every other IdP type goes
                // through the token login.
                Login login = new Login(mServerBaseUrl, mUserName, mPassword);
                mTokenDescriptor = login.login();
            } else {
                LoginMobile loginMobile = new LoginMobile(mServerBaseUrl, mIdpType, mIdToken, mUserName);
                mTokenDescriptor = loginMobile.login();
            }
            // A null token descriptor from either login is the only failure signal, so the task
            // reports success exactly when tokens came back.
            return mTokenDescriptor != null;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                onAuthorized(mTokenDescriptor.getAccessToken(), mTokenDescriptor.getRefreshToken(), mTokenDescriptor.getRts());
            } else {
                Resources resources = getResources();
                String error = resources.getString(R.string.error_authorize);
                // The user sees the generic authorize error from resources, not any
                // server-supplied detail.
                onAuthorizeError(mIdpType, error);
            }
        }
    }

}
