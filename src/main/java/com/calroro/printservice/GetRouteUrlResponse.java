/*
 * Reads a UTF-8 JSON object from a response stream and keeps the value of its Url member, matched
 * without regard to case, so "url" or "URL" also count. Every other member is skipped. Parsing
 * happens in the constructor, so malformed JSON comes out as an IOException from new. getUrl
 * returns null when no such member was present.
 */
package com.calroro.printservice;

import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GetRouteUrlResponse {

    private static String LOG_TAG = "GetRouteUrlResponse";
    private static boolean LOCAL_LOGD = false;

    private String mUrl;

    public String getUrl() {
        return mUrl;
    }

    public GetRouteUrlResponse(InputStream is) throws IOException {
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
                if (name.equalsIgnoreCase("Url")) {
                    // If the member appears more than once, the last value wins.
                    mUrl = jsonReader.nextString();
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        } finally {
            if (jsonReader != null) {
                try {
                    // Closing the reader also closes the underlying response stream.
                    jsonReader.close();
                } catch (IOException ex) {
                    Log.e(LOG_TAG, "parse(): " + ex.getMessage());
                }
            }
        }
    }
}
