package com.fenredor.data.client.whalesdk.impl.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Booleans kept in a named private preference file. Without a context nothing is read or
 * written: get gives the default back and write does nothing.
 */
public class PreferenceUtil {

    public static boolean get(Context context, String fileName, String key, boolean defValue) {
        if (context == null) {
            return defValue;
        }
        // An absent key or a missing file gives defValue.
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void write(Context context, String fileName, String key, boolean value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        // commit blocks until the file is written, so a value read right after is already there.
        editor.commit();
    }
}
