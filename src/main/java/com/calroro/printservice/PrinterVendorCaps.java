/*
 * Loads a printer's profile list and secure-print settings from JSON strings saved in
 * SharedPreferences. Each is stored under its own key, formed by appending a string resource to
 * the printer id. Both getters return null until update has run, and after it a getter returns
 * null when its entry is missing or unreadable.
 */
package com.calroro.printservice;

import android.content.SharedPreferences;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterVendorCaps {
    private String mPrinterId;
    private Resources mResources;
    private SharedPreferences mPreferences;

    static public class Profile {
        private String mName;
        private String mId;
        private boolean mDefault;

        public String getName() {
            return mName;
        }
        public String getId() {
            return mId;
        }
        public boolean isDefault() {
            return mDefault;
        }

        public Profile(String name, String id, boolean isDefault) {
            mName = name;
            mId = id;
            mDefault = isDefault;
        }
    }

    /**
     * Read-only secure-print settings; unlike PrinterCaps.SecurePrint it has no complexPw flag.
     */
    static public class SecurePrint {
        private boolean mEnable;
        private boolean mForce;
        private int mPinMin;
        private int mPinMax;
        private int mPinStyle;

        public boolean isEnabled() {
            return mEnable;
        }
        public boolean isForced() {
            return mForce;
        }
        public int getPinMin() {
            return mPinMin;
        }
        public int getPinMax() {
            return mPinMax;
        }
        public int getPinStyle() {
            return mPinStyle;
        }

        public SecurePrint(boolean enable, boolean force, int pinMin, int pinMax,
                           int pinStyle) {
            mEnable = enable;
            mForce = force;
            mPinMin = pinMin;
            mPinMax = pinMax;
            mPinStyle = pinStyle;
        }
    }

    private Profile[] mProfiles;
    private SecurePrint mSecurePrint;

    /**
     * Returns the stored array itself, so a caller's changes to it are seen by later callers until
     * the next update.
     */
    public Profile[] getProfiles() {
        return mProfiles;
    }

    public SecurePrint getSecurePrint() {
        return mSecurePrint;
    }

    public PrinterVendorCaps(String printerId, Resources resources, SharedPreferences preferences) {
        mPrinterId = printerId;
        mResources = resources;
        mPreferences = preferences;
    }

    /**
     * Clears both results first, so data from an earlier update never survives a missing or bad
     * entry.
     */
    public void update() {
        mProfiles = null;
        mSecurePrint = null;
        updateProfiles();
        updateSecurePrint();
    }

    private void updateProfiles() {
        String key = mPrinterId + mResources.getString(R.string.caps_profiles);
        String jsonCaps = mPreferences.getString(key, "");
        // An absent key yields the empty default and skips parsing, leaving mProfiles null.
        if (!jsonCaps.isEmpty()) {
            try {
                JSONObject caps = new JSONObject(jsonCaps);
                JSONArray profiles = caps.getJSONArray("profiles");
                // An empty array also leaves mProfiles null rather than a zero-length array.
                if (profiles.length() > 0) {
                    mProfiles = new Profile[profiles.length()];

                    for (int i = 0; i < profiles.length(); ++i) {
                        JSONObject jprofile = profiles.getJSONObject(i);
                        Profile profile =
                                new Profile(jprofile.getString("name"),
                                        jprofile.getString("id"),
                                        jprofile.getBoolean("isDefault"));
                        mProfiles[i] = profile;
                    }
                }
            } catch (JSONException ex) {
                // Discards a partly filled array when any entry lacks a field, so callers see all
                // profiles or none.
                mProfiles = null;

            }
        }
    }

    private void updateSecurePrint() {
        String key = mPrinterId + mResources.getString(R.string.caps_secure_print);
        // There is no empty check: an absent key gives an empty string, which the JSONObject
        // constructor rejects, and the catch leaves mSecurePrint null.
        String jsonCaps = mPreferences.getString(key, "");
        try {
            JSONObject caps = new JSONObject(jsonCaps);
            JSONObject jsecurePrint = caps.getJSONObject("securePrint");
            mSecurePrint = new SecurePrint(jsecurePrint.getBoolean("enable"),
                    jsecurePrint.getBoolean("force"),
                    jsecurePrint.getInt("pinMin"),
                    jsecurePrint.getInt("pinMax"),
                    jsecurePrint.getInt("pinStyle"));
        } catch (JSONException ex) {

        }
    }
}
