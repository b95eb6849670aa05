/*
 * Stand-in for Google Sign-In (Play services), which is not rebuilt here: only what
 * GoogleSignInActivity calls. See the README.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);

    final String mIdTokenClientId;

    private GoogleSignInOptions(String idTokenClientId) {
        mIdTokenClientId = idTokenClientId;
    }

    public static final class Builder {
        private String mIdTokenClientId;

        public Builder(GoogleSignInOptions options) {
            mIdTokenClientId = options.mIdTokenClientId;
        }

        public Builder requestIdToken(String serverClientId) {
            mIdTokenClientId = serverClientId;
            return this;
        }

        /**
         * Records nothing in this stub, unlike Google Sign-In, where it adds the email scope.
         */
        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mIdTokenClientId);
        }
    }
}
