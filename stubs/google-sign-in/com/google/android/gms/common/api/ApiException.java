/*
 * Stand-in for Google Sign-In (Play services), which is not rebuilt here: only what
 * GoogleSignInActivity calls. See the README.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final int mStatusCode;

    public ApiException(int statusCode) {
        super(statusCode + ": ");
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
