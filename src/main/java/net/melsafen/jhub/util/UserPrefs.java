/*
 * Wraps string and long reads, writes and removals on one SharedPreferences file opened through
 * the SDK application object.
 */
package net.melsafen.jhub.util;

import android.content.SharedPreferences;

import net.melsafen.jhub.CharkhoneSdkApp;

public class UserPrefs {

    public static final String PREFS_LATEST_USERNAME = "PREFS_LATEST_USERNAME";
    public static final String PREFS_AUTH_TOKEN = "PREFS_AUTH_TOKEN";
    public static final String PREFS_WAITING_FOR_SMS_TIMESTAMP = "PREFS_WAITING_FOR_SMS_TIMESTAMP";
    public static long WAIT_FOR_SMS_TIMEOUT = 60 * 60 * 1000; // 1 hour

    public static String get(String key) {
        // Returns null when the key was never stored or has been removed.
        return open().getString(key, null);
    }

    public static void put(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get sees the new value.
        open().edit().putString(key, value).apply();
    }

    public static void putLong(String key, long value) {
        open().edit().putLong(key, value).apply();
    }

    public static long getLong(String key, long def) {
        return open().getLong(key, def);
    }


    public static void remove(String key) {
        open().edit().remove(key).apply();
    }


    /**
     * Mode 0 is MODE_PRIVATE; each call reopens the file by name, and Android returns the same
     * cached instance.
     */
    protected static SharedPreferences open() {
        return CharkhoneSdkApp.getMe().getSharedPreferences("charkhone_inapp_sdk", 0);
    }

}
