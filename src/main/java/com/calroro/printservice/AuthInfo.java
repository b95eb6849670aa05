/*
 * Holds the result of a user sign-in: the identity provider type, the user name, the access, id
 * and refresh tokens, and an Rts string. Values enter through the constructors, the setters or
 * fromJson, and leave through the getters or toJson, which writes the keys fromJson reads.
 * isAuthenticated and isAuthorized judge sign-in state only from which strings are empty and from
 * the IdP type.
 */
package com.calroro.printservice;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates authentication information (data got during user sign in)
 */
public class AuthInfo {
    private int mIdpType;
    private String mUserName;
    private String mAccessToken;
    private String mIdToken;
    private String mRefreshToken;
    private String mRts;

    public int getIdpType() {
        return mIdpType;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String value) {
        mUserName = value;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String value) {
        mAccessToken = value;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String value) {
        mRefreshToken = value;
    }

    public String getRts() {
        return mRts;
    }

    public void setRts(String value) {
        mRts = value;
    }

    /**
     * Blanks every string and falls back to the built-in IdP, so a reset object is neither
     * authenticated nor authorized.
     */
    public void reset() {
        mUserName = "";
        mIdpType = IdentityProvider.IDP_TYPE_BUILT_IN;
        mIdToken = "";
        mAccessToken = "";
        mRefreshToken = "";
        mRts = "";
    }

    /**
     * A user name is always required; an access token is needed unless the IdP is built in.
     */
    public boolean isAuthenticated() {
        return !mUserName.isEmpty() &&
                (IdentityProvider.IDP_TYPE_BUILT_IN == mIdpType || !mAccessToken.isEmpty());
    }

    /**
     * Also needs access token, refresh token and Rts, including for the built-in IdP.
     */
    public boolean isAuthorized() {
        return isAuthenticated() &&
                !mAccessToken.isEmpty() &&
                !mRefreshToken.isEmpty() &&
                !mRts.isEmpty();
    }

    public AuthInfo() {
        reset();
    }

    /**
     * Starts from reset, so the tokens and Rts stay empty. A built-in IdP with a non-empty user
     * name therefore counts as authenticated, while any other IdP type does not until an access
     * token is set.
     */
    public AuthInfo(int idpType, String userName, String idToken) {
        reset();
        mIdpType = idpType;
        mUserName = userName;
        mIdToken = idToken;
    }

    /**
     * Does not call reset, because fromJson assigns every field; a missing key makes org.json
     * throw JSONException.
     */
    public AuthInfo(JSONObject jsonObj) throws JSONException, ParseException {
        fromJson(jsonObj);
    }

    public void fromJson(JSONObject jsonObj) throws JSONException, ParseException {
        if (jsonObj.has("CloudType")) {
            // Older stored data keeps the IdP type under "CloudType"
            mIdpType = jsonObj.getInt("CloudType");
        } else {
            mIdpType = jsonObj.getInt("IdpType");
        }
        mUserName = jsonObj.getString("UserName");
        mAccessToken = jsonObj.getString("AccessToken");
        mIdToken = jsonObj.getString("IdToken");
        mRefreshToken = jsonObj.getString("RefreshToken");
        mRts = jsonObj.getString("Rts");
    }

    /**
     * Always writes IdpType, so data read from the older CloudType key is saved under the new key
     * the next time it is stored.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("IdpType", mIdpType);
        jsonObj.put("UserName", mUserName);
        jsonObj.put("AccessToken", mAccessToken);
        jsonObj.put("IdToken", mIdToken);
        jsonObj.put("RefreshToken", mRefreshToken);
        jsonObj.put("Rts", mRts);
        return jsonObj;
    }
}
