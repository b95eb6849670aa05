/*
 * Stand-in for Google Sign-In (Play services), which is not rebuilt here: only what
 * GoogleSignInActivity calls. See the README.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    /** The action of the intent that stands for the provider's sign-in page. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(GoogleSignInOptions options) {
        mOptions = options;
    }

    /**
     * The page's intent, carrying the account the user picks there, as the page hands it back.
     */
    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra(GoogleSignIn.EXTRA_EMAIL, GoogleSignIn.chosenEmail());
        intent.putExtra(GoogleSignIn.EXTRA_CLIENT_ID, mOptions.mIdTokenClientId);
        return intent;
    }

    public Task<Void> signOut() {
        GoogleSignIn.forget();
        return Task.forResult(null);
    }
}
