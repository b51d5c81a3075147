/*
 * Wraps one private SharedPreferences file with string and long accessors; reads fall back to ""
 * and 0, and writes commit synchronously before returning.
 */
package com.syverio.client.api.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preference file.
 */
public class XGSharePreferenceUtils {

    private static final String FILE_NAME = "syverio_sdk";

    private final SharedPreferences preferences;

    private XGSharePreferenceUtils(Context context) {
        // The application context means any Context passed in, activity or not, opens the same
        // file.
        preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static XGSharePreferenceUtils getInstance(Context context) {
        // Builds a new wrapper on every call instead of keeping one.
        return new XGSharePreferenceUtils(context);
    }

    public String getStringValue(String key) {
        return preferences.getString(key, "");
    }

    public void setStringValue(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public long getLongValue(String key) {
        // 0 doubles as never set, so XGHelpUtils reads a missing privacy time as not agreed.
        return preferences.getLong(key, 0L);
    }

    public void setLongValue(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }
}
