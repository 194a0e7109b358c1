/*
 * Every call goes to the default shared preferences of the given context, so all callers share one
 * store.
 */
package com.melvalin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's preferences.
 */
public class PreferencesUtil {

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getInt(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }

    /**
     * A missing key gives null, which DealerServiceUtil reads as no dealer chosen yet; getInt
     * gives 0 instead.
     */
    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static void putInt(Context context, String key, int value) {
        // commit writes synchronously before it returns.
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }
}
