/*
 * Stand-in for Google Sign-In (Play services), which is not rebuilt here: only what
 * GoogleSignInActivity calls. See the README.
 */
package com.google.android.gms.auth.api.signin;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;

public class GoogleSignInAccount {

    private final String mEmail;
    private final String mIdToken;

    /**
     * The id token is an unsigned JWT whose email claim is the account and whose audience is the
     * client id the app asked for.
     */
    GoogleSignInAccount(String email, String clientId) {
        mEmail = email;
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().claim("email", email);
        if (null != clientId) {
            claims.audience(clientId);
        }
        mIdToken = new PlainJWT(claims.build()).serialize();
    }

    public String getEmail() {
        return mEmail;
    }

    public String getIdToken() {
        return mIdToken;
    }
}
