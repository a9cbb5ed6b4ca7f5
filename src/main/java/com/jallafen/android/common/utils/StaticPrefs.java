/*
 * Stores and reads string, long and boolean values in one private preferences file named
 * "StaticPrefs", fetched again through the application instance on every call. Writes go through
 * apply(), so callers never wait on disk.
 */
package com.jallafen.android.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jallafen.android.common.app.Application;

/**
 * Static access to the app's shared preferences.
 */
public class StaticPrefs {

    /**
     * No reference to the preferences is kept here; each call asks the application instance for
     * the same named file.
     */
    private static SharedPreferences preferences() {
        return Application.getInstance().getSharedPreferences("StaticPrefs", Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getString straight after this sees the new value.
        preferences().edit().putString(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static Long getLong(String key, Long defaultValue) {
        return preferences().getLong(key, defaultValue);
    }

    public static void putBoolean(String key, Boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static Boolean getBool(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }
}
