/*
 * Runs a Google account sign-in or sign-out and hands the outcome to the SignInActivity base
 * class. onCreate reads whether to sign in, which is the default when the extra is absent, and
 * builds a client that asks for an ID token for the configured web client id plus the email
 * address. On the first onStart it reuses the last signed-in account, launches the interactive
 * sign-in page and collects its answer in onActivityResult, or starts an asynchronous sign-out. A
 * signed-in account is stored in mAccount and its ID token is passed to authorize.
 */
package com.calroro.printservice;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GoogleSignInActivity extends SignInActivity {

    public static final String EXTRA_SIGNING_IN = "SigningIn";
    public static final String EXTRA_ACCOUNT_INFO = "AccountInfo";

    private static String LOG_TAG = GoogleSignInActivity.class.getSimpleName();
    /**
     * Request code that ties the sign-in page's result back in onActivityResult; results with any
     * other code are ignored here.
     */
    private static int RESULT_CODE_SIGN_IN = 9100;

    private boolean mSigningIn;
    /**
     * Set on the first onStart so that later starts of the same instance do not begin sign-in
     * again.
     */
    private boolean mStarted;
    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInAccount mAccount;

    @Override
    protected AuthInfo createAuthInfo() {
        // Reads mAccount, which stays null until performOperationOnSignIn has run, so this may
        // only be used after a successful sign-in.
        return new AuthInfo(IdentityProvider.IDP_TYPE_GOOGLE_WORKSPACE, mAccount.getEmail(), mAccount.getIdToken());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no extra present the activity signs in, so only an explicit false leads to
        // sign-out.
        mSigningIn = getIntent().getBooleanExtra(EXTRA_SIGNING_IN, true);

        // The client must exist before onStart, which uses it for sign-in and sign-out.
        initGoogleSignInClient();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on the first onStart only: a later one, such as on return from the sign-in page,
        // comes before onActivityResult, which handles that page's answer. A cached account skips
        // the interactive sign-in and goes straight to authorize().
        if (mStarted) {
            return;
        }
        mStarted = true;
        if (mSigningIn) {
            GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
            if (null != signInAccount) {
                performOperationOnSignIn(signInAccount);
            } else {
                signIn();
            }
        } else {
            // Sign-out finishes asynchronously. The listener is bound to this activity, so the
            // Tasks library drops it if the activity stops before the sign-out completes.
            signOut();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Task returned from this call is always completed, no need to attach a listener.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_CODE_SIGN_IN) {
            // Extracts the account, or the failure, from the sign-in page's returned Intent.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void initGoogleSignInClient() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getResources().getString(R.string.google_web_client_id))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RESULT_CODE_SIGN_IN);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a failed sign-in, including one the user cancelled, as
            // ApiException, and its status code is reported through onError.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            performOperationOnSignIn(account);
        } catch (ApiException ex) {
            onError("Sign-in failed. Status code = " + ex.getStatusCode());
        }
    }

    private void signOut() {
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(this,
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                handleSignOutResult(task);
                            }
                        });
    }

    private void handleSignOutResult(Task<Void> completedTask) {
        if (!completedTask.isSuccessful()) {
            onError("Sign out failed: " + completedTask.getException().toString());
        } else {
            onSignedOut();
        }
    }

    private void performOperationOnSignIn(GoogleSignInAccount account) {
        mAccount = account;
        // The ID token is what the base class sends on for authorization; the email is read later
        // through createAuthInfo.
        authorize(IdentityProvider.IDP_TYPE_GOOGLE_WORKSPACE, account.getIdToken());
    }
}
