/*
 * Parses a UTF-8 JSON reply from the user PIN endpoint into a Status. The code and message members
 * go to the inherited setters, and pinHash is kept for getPinHash. Names are matched exactly, case
 * included, unlike the Url lookup in GetRouteUrlResponse, and unknown members are skipped. Parsing
 * runs in the constructor, so bad JSON comes out as an IOException from new. A missing member
 * leaves its value unset.
 */
package com.calroro.printservice;

import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class GetUserPinResponse extends Status {

    private static String LOG_TAG = "GetUserPinResponse";
    private static boolean LOCAL_LOGD = false;

    private String mPinHash;

    public String getPinHash() {
        return mPinHash;
    }

    public GetUserPinResponse(InputStream is) throws IOException {
        parse(is);
    }

    private void parse(InputStream is) throws IOException {

        JsonReader jsonReader = null;
        try {
            InputStreamReader streamReader = new InputStreamReader(is, "UTF-8");
            jsonReader = new JsonReader(streamReader);
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if (name.equals("code")) {
                    // nextInt accepts a JSON number or a numeric string. A value that is not a
                    // whole int, such as 1.5, throws NumberFormatException.
                    setCode(jsonReader.nextInt());
                } else if (name.equals("message")) {
                    setMessage(jsonReader.nextString());
                } else if (name.equals("pinHash")) {
                    mPinHash = jsonReader.nextString();
                } else {
                    jsonReader.skipValue();
                }
            }
            // Requires the closing brace of the object; trailing garbage inside it is reported as
            // an IOException.
            jsonReader.endObject();
        } finally {
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                } catch (IOException ex) {
                    Log.e(LOG_TAG, "parse(): " + ex.getMessage());
                }
            }
        }
    }
}
