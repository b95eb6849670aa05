/*
 * Stand-in for Google Sign-In (Play services), which is not rebuilt here: only what
 * GoogleSignInActivity calls. See the README.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    /** Status code of a sign-in that the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_CLIENT_ID = "clientId";

    private static String sChosenEmail;
    private static GoogleSignInAccount sSignedInAccount;

    private GoogleSignIn() {
    }

    /**
     * Plays the user on the provider's page: the account picked there, or null to cancel.
     */
    public static void chooseAccount(String email) {
        sChosenEmail = email;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sSignedInAccount;
    }

    /**
     * The page's answer as it comes back to the activity: the account, or the cancelled status.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = null == data ? null : data.getStringExtra(EXTRA_EMAIL);
        if (null == email) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        sSignedInAccount = new GoogleSignInAccount(email, data.getStringExtra(EXTRA_CLIENT_ID));
        return Task.forResult(sSignedInAccount);
    }

    static String chosenEmail() {
        return sChosenEmail;
    }

    static void forget() {
        sSignedInAccount = null;
    }
}
