/*
 * One lazily made helper over the application's private preferences, looked up afresh on each
 * call, offering string reads and string and int writes.
 */
package com.obveren.szy.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.obveren.szy.app.HApplication;

/**
 * The app's preferences, kept in "szy_prefs" of the application.
 */
public class PrefsHelper {
    private static PrefsHelper instance;

    public static PrefsHelper getInstance() {
        if (instance == null) {
            instance = new PrefsHelper();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        // Fetched through HApplication each time, so the helper keeps no context but needs the
        // application to exist before any read or write.
        return HApplication.getInstance().getSharedPreferences("szy_prefs", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        // defValue comes back when the key was never written.
        return prefs().getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, but the new value is readable at once in this
        // process.
        prefs().edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }
}
