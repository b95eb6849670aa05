/*
 * Collects printer-search criteria as named string fields and writes them as a JSON filter list of
 * key/value objects.
 */
package com.calroro.printservice;

import android.util.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PrintersFilter {
    private static String EMAIL = "email";
    private static String USER_ID = "userId";
    private static String DEVICE_ID = "deviceId";
    private static String LOCATION = "location";
    private static String IP = "Ip";

    Map<String, String> mFields = new HashMap<>();

    public PrintersFilter() {

    }

    public PrintersFilter(String deviceId, String userId, String email, String location) {
        setDeviceId(deviceId);
        setUserId(userId);
        setEmail(email);
        setLocation(location);
    }

    /**
     * Returns null for a field never set with a non-empty value.
     */
    private String getField(String name) {
        String value = null;
        if (mFields.containsKey(name)) {
            value = mFields.get(name);
        }
        return value;
    }

    /**
     * Null or empty values are ignored, so passing an empty string cannot clear a field already
     * set; a non-empty value replaces the old one.
     */
    private void setField(String name, String value) {
        if (name != null && !name.isEmpty() && value != null && !value.isEmpty()) {
            mFields.put(name, value);
        }
    }

    public String getDeviceId() {
        return getField(DEVICE_ID);
    }

    public void setDeviceId(String value) {
        setField(DEVICE_ID, value);
    }

    public String getUserId() {
        return getField(USER_ID);
    }

    public void setUserId(String value) {
        setField(USER_ID, value);
    }

    public String getEmail() {
        return getField(EMAIL);
    }

    public void setEmail(String value) {
        setField(EMAIL, value);
    }

    public String getLocation() {
        return getField(LOCATION);
    }

    public void setLocation(String value) {
        setField(LOCATION, value);
    }

    /**
     * Writes {"filter":[{"key":...,"value":...}]} with one object per set field, in HashMap order,
     * which is unspecified. Example: new PrintersFilter("d1", null, "", null) writes one entry,
     * key deviceId with value d1.
     */
    public void writeJsonStream(JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginObject();
        jsonWriter.name("filter");
        jsonWriter.beginArray();

        for (Map.Entry<String, String> entry :  mFields.entrySet()) {
            jsonWriter.beginObject();
            jsonWriter.name("key").value(entry.getKey());
            jsonWriter.name("value").value(entry.getValue());
            jsonWriter.endObject();
        }

        jsonWriter.endArray();
        jsonWriter.endObject();
    }
}
