/*
 * Wraps the default SharedPreferences of the given context and exposes boolean and string reads
 * plus boolean writes.
 */
package com.ralderix.appuninstaller.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences.
 */
public class AppSettings {
    private SharedPreferences preferences;

    private AppSettings(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static AppSettings getInstance(Context context) {
        // Builds a new wrapper on every call; nothing is cached between calls.
        return new AppSettings(context);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply saves in the background, and the new value can be read back at once.
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }
}
