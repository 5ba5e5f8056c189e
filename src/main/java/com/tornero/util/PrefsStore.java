/*
 * Thin wrapper over the app's default SharedPreferences that reads with fixed defaults and writes
 * each value in its own apply call.
 */
package com.tornero.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsStore {
    private SharedPreferences prefs;

    public PrefsStore(Context context) {
        prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
    }

    public String getString(String key) {
        // A missing key returns the four-letter text "null", not a Java null, so callers must
        // compare against that string.
        return prefs.getString(key, "null");
    }

    public void putInt(String key, int value) {
        // apply updates memory at once and writes to disk in the background, so a following get
        // already sees the new value.
        prefs.edit().putInt(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public boolean getBooleanOrFalse(String key) {
        return getBoolean(key, false);
    }
}
