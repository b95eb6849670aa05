/*
 * Process-wide string key-value store held only in memory and reached through a lazily created
 * single instance. Nothing is persisted, and get returns null for a key that was never put or has
 * been removed.
 */
package com.calroro.printservice;

import java.util.HashMap;

public class TempSettings {

    private static TempSettings sInstance;

    private HashMap<String, String> mSettings = new HashMap<String, String>();

    public static TempSettings getInstance() {
        if (null == sInstance) {
            sInstance = new TempSettings();
        }
        return sInstance;
    }

    private TempSettings() { }

    public  void put(String key, String value) {
        mSettings.put(key, value);
    }

    public  String get(String key) {
        return mSettings.get(key);
    }

    public void remove(String key) {
        mSettings.remove(key);
    }
}
