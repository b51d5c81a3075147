/*
 * Looks up resource IDs by name and kind in the app's own package at run time, with one shortcut
 * each for id, drawable, string and layout names.
 */
package com.syverio.client.core.utils;

import android.content.Context;

public class RUtil {
    
    public static int getResIdentifier(Context context, String resName,
           String resKind) {
        // getIdentifier returns 0 when no such resource exists, and every caller here gets that 0
        // unchanged.
        return context.getResources().getIdentifier(resName, resKind, context.getPackageName());
    }

    public static int getId(Context context, String name) {
       return getResIdentifier(context, name, "id");
    }
    
    public static int getDrawable(Context context, String name) {
        return getResIdentifier(context, name, "drawable");
    }
    
    public static int getString(Context context, String name) {
        return getResIdentifier(context, name, "string");
    }
    
    public static int getLayout(Context context, String name) {
        return getResIdentifier(context, name, "layout");
    }
}
