package com.calroro.printservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;

/**
 * Signs in to Azure AD, or signs out, through an MSAL single-account application, and hands the
 * account's id token to authorize.
 */
public class AzureAdSignInActivity extends SignInActivity {

    private static final String TAG = AzureAdSignInActivity.class.getSimpleName();

    public static final String EXTRA_SIGNING_IN = "SigningIn";
    /* Azure AD Constants */
    final static String AUTHORITY = "https://login.microsoftonline.com/common";

    private ThisHandler mHandler;

    private boolean mSigningIn;

    private ISingleAccountPublicClientApplication mSingleAccountApp;
    private IAccount mAccount;

    private PublicClientApplication sampleApp;
    private IAuthenticationResult authResult;

    @Override
    @NonNull
    protected AuthInfo createAuthInfo() {
        // mAccount is set only in performOperationOnSignIn, so this must not run before an account
        // has been loaded or signed in.
        return new AuthInfo(IdentityProvider.IDP_TYPE_AZURE_AD, mAccount.getUsername(), "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extra is absent the activity signs in; false requests a sign-out.
        mSigningIn = getIntent().getBooleanExtra(EXTRA_SIGNING_IN, true);

        // The handler runs on the main looper, so signIn and signOut are started from the main
        // thread rather than from inside MSAL callbacks.
        mHandler = new ThisHandler(getMainLooper());

        try {
            // The application is created asynchronously, and the listener chooses the flow. An
            // IllegalStateException is only logged and shown as a toast; the activity is not
            // finished.
            PublicClientApplication.createSingleAccountPublicClientApplication(getApplicationContext(), R.raw.auth_config,
                    new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
                        @Override
                        public void onCreated(ISingleAccountPublicClientApplication application) {
                            mSingleAccountApp = application;
                            // Signing in first looks for a cached account. Signing out goes
                            // straight to MSAL signOut.
                            if (mSigningIn) {
                                loadAccount();
                            }
                            else {
                                Message msg = mHandler.obtainMessage(ThisHandler.MSG_HANDLE_SIGN_OUT);
                                mHandler.sendMessage(msg);
                            }
                        }

                        @Override
                        public void onError(MsalException exception) {
                            AzureAdSignInActivity.this.onError(exception.getMessage());
                        }
                    });
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getLocalizedMessage());
            Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Via the MSAL SDK, you can specify the type of scopes that you would like the user
     * to consent to.  These types can be separated into three groups:
     *
     * 1. Scopes that represent the data and operations allowed on a resource, such as transferring
     *    files to or from OneDrive, or reading calendars from Outlook. Such scopes are known as Scopes.
     *
     * 2. The scope "offline_access".  If you are building an application using the authorization code
     *    flow and wish to refresh your tokens at a later point in time or in background, you could
     *    use this scope to achieve that.
     *
     * 3. Scopes that you are already authorized to represent by means of an id_token, or the claims
     *    returned in the id_token. When you specify scopes using the "openid", "profile", and "email"
     *    scopes, you will be asking for consent for the default set of claims that are returned in
     *    the id_token.
     */
    private String[] getScopes() {
        // Only the "user.read" scope is requested.
        return new String[]{"user.read"};
    }

    private void loadAccount() {
        // This does nothing until the single-account application has been created.
        if (mSingleAccountApp == null) {
            return;
        }

        mSingleAccountApp.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback() {
            @Override
            public void onAccountLoaded(@Nullable IAccount activeAccount) {
                // With no cached account, sign-in falls through to the interactive flow, while
                // sign-out reports that it is already signed out.
                if (activeAccount == null) {
                    if (mSigningIn) {
                        Message msg = mHandler.obtainMessage(ThisHandler.MSG_HANDLE_SIGN_IN);
                        mHandler.sendMessage(msg);
                    }
                    else {
                        onSignedOut();
                    }
                }
                else {
                    // A cached account is used directly without prompting, whatever the value of
                    // mSigningIn.
                    performOperationOnSignIn(activeAccount);
                }
            }

            @Override
            public void onAccountChanged(@Nullable IAccount priorAccount, @Nullable IAccount currentAccount) {
                // Only a change to no account is reported; switching between accounts is ignored
                // here.
                if (currentAccount == null) {
                    onSignedOut();
                }
            }

            @Override
            public void onError(@NonNull MsalException exception) {
                AzureAdSignInActivity.this.onError(exception.getMessage());
            }
        });
    }

    //
    // App callbacks for MSAL
    // ======================
    // getAuthInteractiveCallback() - callback defined to handle the interactive signIn() case
    //

    private AuthenticationCallback getAuthInteractiveCallback() {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                /* Successfully got a token */
                Log.d(TAG, "Successfully authenticated");

                // Interactive success takes the same path as a cached account.
                performOperationOnSignIn(authenticationResult.getAccount());
            }

            @Override
            public void onError(MsalException exception) {
                /* Failed to acquireToken */
                AzureAdSignInActivity.this.onError("Authentication failed: " + exception.toString());

                if (exception instanceof MsalClientException) {
                    /* Exception inside MSAL */
                } else if (exception instanceof MsalServiceException) {
                    /* Exception when communicating with the STS, likely config issue */
                }
            }

            @Override
            public void onCancel() {
                /* User canceled the authentication */
                Log.d(TAG, "User cancelled login.");
                // Cancelling closes the activity without reporting an error.
                finish();
            }
        };
    }

    private void performOperationOnSignIn(@NonNull IAccount account) {
        // createAuthInfo reads mAccount, so it is stored before authorize runs.
        mAccount = account;
        authorize(IdentityProvider.IDP_TYPE_AZURE_AD, account.getIdToken());
    }

    private void handleSignIn() {
        // No login hint is passed, so MSAL prompts for the account.
        mSingleAccountApp.signIn(this, null, getScopes(), getAuthInteractiveCallback());
    }

    private void handleSignOut() {
        mSingleAccountApp.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
            @Override
            public void onSignOut() {
                onSignedOut();
            }

            @Override
            public void onError(@NonNull MsalException exception) {
                AzureAdSignInActivity.this.onError("Signe-out failed: " + exception.toString());
            }
        });
    }

    private final class ThisHandler extends Handler {

        static final int MSG_HANDLE_SIGN_IN = 13;
        static final int MSG_HANDLE_SIGN_OUT = 14;

        ThisHandler(Looper looper) {
            super(looper, null);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message codes other than sign-in and sign-out are ignored.
            switch (msg.what) {
                case MSG_HANDLE_SIGN_IN: {
                    handleSignIn();
                    break;
                }

                case MSG_HANDLE_SIGN_OUT: {
                    handleSignOut();
                    break;
                }
            }
        }
    }
}
