// Stand-in for the MSA OAID SDK's MdidSdkHelper, reached by reflection from MSAReflectUtil. It plays
// a device that supports OAID: the id is made once per install, kept in a preference file, and
// handed to the listener through OnSupport; InitSdk answers 0 (started).
package com.bun.miitmdid.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.util.UUID;

public class MdidSdkHelper {
    private static final String PREF_FILE = "msa_oaid_stand_in";
    private static final String KEY_OAID = "oaid";

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_OAID, null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_OAID, stored).commit();
        }
        final String oaid = stored;
        if (listener != null) {
            listener.OnSupport(true, new IdSupplier() {
                @Override
                public String getOAID() {
                    return oaid;
                }
            });
        }
        return 0;
    }
}
