/*
 * Pairs a print server base URL with the identity providers available there, and converts both to
 * and from a JSON object. fromJson and toJson use the same keys, ServerBaseUrl and Idps, with
 * IdentityProviderId, TenantId and IdpType for each entry, so toJson output can be parsed back
 * into an equal object. The has*Idp checks scan the list for a single IdP type.
 */
package com.calroro.printservice;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthOptions {
    private String mServerBaseUrl;
    private List<IdentityProvider> mIdps;

    public String getServerBaseUrl() {
        return mServerBaseUrl;
    }

    public List<IdentityProvider> getIdps() {
        return mIdps;
    }

    public Boolean hasAzureAdIdp() {
        return hasIdp(IdentityProvider.IDP_TYPE_AZURE_AD);
    }

    public Boolean hasGoogleWorkspaceIdp() {
        return hasIdp(IdentityProvider.IDP_TYPE_GOOGLE_WORKSPACE);
    }

    public Boolean hasOktaIdp() {
        return hasIdp(IdentityProvider.IDP_TYPE_OKTA);
    }

    /**
     * Keeps the given list itself rather than a copy.
     */
    public AuthOptions(String serverBaseUrl, List<IdentityProvider> idps) {
        mServerBaseUrl = serverBaseUrl;
        mIdps = idps;
    }

    public AuthOptions(JSONObject jsonObj) throws JSONException, ParseException {
        fromJson(jsonObj);
    }

    /**
     * Replaces any earlier list with a new one. A missing key or a value of the wrong type makes
     * org.json throw JSONException.
     */
    public void fromJson(JSONObject jsonObj) throws JSONException, ParseException {
        mServerBaseUrl = jsonObj.getString("ServerBaseUrl");
        mIdps = new ArrayList<>();
        JSONArray jsonArray = jsonObj.getJSONArray("Idps");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonIdp = jsonArray.getJSONObject(i);
            IdentityProvider idp = new IdentityProvider();
            idp.setIdentityProviderId(jsonIdp.getInt("IdentityProviderId"));
            idp.setTenantId(jsonIdp.getString("TenantId"));
            idp.setIdpType(jsonIdp.getInt("IdpType"));
            mIdps.add(idp);
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("ServerBaseUrl", mServerBaseUrl);
        JSONArray jsonArray = new JSONArray();
        for (IdentityProvider idp : mIdps) {
            JSONObject jsonIdp = new JSONObject();
            jsonIdp.put("IdentityProviderId", idp.getIdentityProviderId());
            jsonIdp.put("TenantId", idp.getTenantId());
            jsonIdp.put("IdpType", idp.getIdpType());
            jsonArray.put(jsonIdp);
        }
        jsonObj.put("Idps", jsonArray);
        return jsonObj;
    }

    /**
     * Linear scan that returns true on the first matching type; an empty list gives false.
     */
    private Boolean hasIdp(int idpType) {
        for (IdentityProvider idp : mIdps) {
            if (idp.getIdpType() == idpType) {
                return true;
            }
        }
        return false;
    }
}
