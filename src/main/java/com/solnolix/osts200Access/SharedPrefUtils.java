package com.solnolix.osts200Access;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and saves single values in the app's shared preferences.
 */
public class SharedPrefUtils {

    private static final String PREFERENCES_NAME = "STS_SHARED_PREFERENCES";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void saveData(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void saveData(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /** Null for a key never saved. */
    public static String getStringData(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    /** False for a key never saved. */
    public static boolean getBooleanData(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }
}
