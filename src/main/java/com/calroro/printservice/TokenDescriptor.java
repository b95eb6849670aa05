/*
 * Parses a token response, a single JSON object, from a stream into fields, and exposes the access
 * token, refresh token and Rts value through getters. Member names are matched exactly and
 * case-sensitively. Unknown members are skipped, and absent ones leave their field at null, 0 or
 * false.
 */
package com.calroro.printservice;

import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TokenDescriptor {

    private static final String LOG_TAG = TokenDescriptor.class.getSimpleName();

    private String mAccessToken;
    private String mTokenType;
    private int mExpiresIn;
    private String mUserName;
    private boolean mEmailConfirmed;
    private boolean mIdentityConfirmed;
    private String mRoles;
    private String mIssued;
    private String mExpires;
    private String mRts;
    private String mRefreshToken;

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public String getRts() {
        return mRts;
    }

    /**
     * Parsing happens in the constructor, so an IOException while reading, such as one caused by
     * truncated JSON, propagates and no object is created.
     */
    public TokenDescriptor(InputStream inputStream) throws IOException {
        parse(inputStream);
    }

    private void parse(InputStream inputStream) throws IOException {
        JsonReader reader = null;
        try {
            reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("AccessToken")) {
                    mAccessToken = reader.nextString();
                }
                else if (name.equals("TokenType")) {
                    mTokenType = reader.nextString();
                }
                else if (name.equals("ExpiresIn")) {
                    // JsonReader.nextInt also accepts a number written as a string but fails for a
                    // value with a fraction.
                    mExpiresIn = reader.nextInt();
                }
                else if (name.equals("UserName")) {
                    mUserName = reader.nextString();
                }
                else if (name.equals("EmailConfirmed")) {
                    mEmailConfirmed = reader.nextBoolean();
                }
                else if (name.equals("IdentityConfirmed")) {
                    mIdentityConfirmed = reader.nextBoolean();
                }
                else if (name.equals("Roles")) {
                    mRoles = reader.nextString();
                }
                else if (name.equals("Issued")) {
                    mIssued = reader.nextString();
                }
                else if (name.equals("Expires")) {
                    mExpires = reader.nextString();
                }
                else if (name.equals("RefreshToken")) {
                    mRefreshToken = reader.nextString();
                }
                else if (name.equals("Rts")) {
                    mRts = reader.nextString();
                }
                else {
                    reader.skipValue();
                }
            }
            // endObject checks that the object is closed before the stream is closed in the
            // finally block; a failure while closing is only logged.
            reader.endObject();
        }
        finally {
            if (null != reader) {
                try { reader.close(); } catch (IOException e) {
                    Log.e(LOG_TAG, "parse(): " + e.getMessage());
                }
            }
        }
    }
}
