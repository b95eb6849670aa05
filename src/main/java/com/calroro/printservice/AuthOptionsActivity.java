/*
 * Looks up the sign-in options for a user in the background and hands them back to the caller as
 * an activity result. The caller starts it with the intent from getAuthOptionsIntent, passing a
 * router URL and a user name. onStart runs GetAuthOptionsTask, which asks the router for the
 * server URL and then, only if one came back, asks that server for the user's identity providers.
 * On success the URL and providers go back as AuthOptions JSON with RESULT_OK; otherwise an error
 * toast is shown and the activity stays open.
 */
package com.calroro.printservice;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class AuthOptionsActivity extends AppCompatActivity {
    private static final String LOG_TAG = SignInActivity.class.getSimpleName();

    public static final String EXTRA_ROUTER_BASE_URL = "RouterBaseUrl";
    public static final String EXTRA_USER_NAME = "UserName";
    /**
     * Holds the text of AuthOptions.toJson, which the JSON constructor of AuthOptions can parse.
     */
    public static final String EXTRA_AUTH_OPTIONS = "AuthOptions";

    private String mRouterBaseUrl;
    private String mUserName;

    public static Intent getAuthOptionsIntent(Context ctx, String routerBaseUrl, String userName) {
        Intent intent = new Intent(ctx, AuthOptionsActivity.class);
        intent.putExtra(EXTRA_ROUTER_BASE_URL, routerBaseUrl);
        intent.putExtra(EXTRA_USER_NAME, userName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_options);

        mRouterBaseUrl = getIntent().getStringExtra(EXTRA_ROUTER_BASE_URL);
        mUserName = getIntent().getStringExtra(EXTRA_USER_NAME);
    }

    /**
     * Runs on every start, so returning to the activity repeats the lookup.
     */
    @Override
    protected void onStart() {
        super.onStart();
        (new GetAuthOptionsTask(mRouterBaseUrl, mUserName)).execute();
    }

    private class GetAuthOptionsTask extends AsyncTask<Void, Void, Boolean> {

        private final String LOG_TAG = GetAuthOptionsTask.class.getSimpleName();

        /**
         * The task keeps its own copies of the inputs, taken when it is created.
         */
        private String mRouterBaseUrl;
        private String mUserName;

        private String mLastError;

        private String mServerBaseUrl;
        private List<IdentityProvider> mIdentityProviders;

        public GetAuthOptionsTask(String routerBaseUrl, String userName) {
            mRouterBaseUrl = routerBaseUrl;
            mUserName = userName;
        }

        @Override
        protected void onPreExecute() {
            Log.d(LOG_TAG, "onPreExecute");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Get print server URL for specified user
            GetRouteUrl getRouteUrlOp = new GetRouteUrl(mRouterBaseUrl, mUserName);
            mServerBaseUrl = getRouteUrlOp.get();
            if (null != mServerBaseUrl) {
                // If we got the print server URL,
                // use this URL to get list of identity providers for specified user.
                GetIdpsByUserName getIdpsOp = new GetIdpsByUserName(mServerBaseUrl, mUserName);
                mIdentityProviders = getIdpsOp.get();
            }
            // Success needs a non-empty provider list. A null server URL skips the second lookup,
            // leaves the list null and yields false.
            return (null != mIdentityProviders && !mIdentityProviders.isEmpty());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                onGotAuthOptions(mServerBaseUrl, mIdentityProviders);
            } else {
                onGotAuthOptionsError(mUserName, getResources().getString(R.string.error_get_idps));
            }
        }
    }

    private void onGotAuthOptions(String serverBaseUrl, List<IdentityProvider> idps) {
        AuthOptions options = new AuthOptions(serverBaseUrl, idps);

        Intent data = new Intent();

        // A serialization failure is only logged; the activity still finishes with RESULT_OK.
        try {
            data.putExtra(EXTRA_AUTH_OPTIONS, options.toJson().toString());
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }

        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Only reports the error; no result is set and the activity is not finished.
     */
    private void onGotAuthOptionsError(String userName, String errDesc) {
        reportError(errDesc);
    }

    protected void reportError(String error) {
        Log.e(LOG_TAG, error);
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }
}
