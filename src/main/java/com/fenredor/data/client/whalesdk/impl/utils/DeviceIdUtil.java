package com.fenredor.data.client.whalesdk.impl.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The BT device id: chosen once per install (the OAID when known, else the Android ID, else a
 * random UUID) and kept in the "whalesdk" preference file, so it stays the same across launches.
 */
public class DeviceIdUtil {
    private static final String PREF_FILE = "whalesdk";
    private static final String KEY_BT_DEVICE_ID = "bt_device_id";

    private static DeviceIdUtil instance;

    private String deviceId;

    private DeviceIdUtil() {
    }

    public static synchronized DeviceIdUtil getInstance() {
        if (instance == null) {
            instance = new DeviceIdUtil();
        }
        return instance;
    }

    public synchronized String getDeviceId(Context context, String oaid) {
        // After the first success the cached id is returned, and context and oaid are ignored.
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        if (context == null) {
            // Nothing is cached here, so a later call with a context still picks and stores an id.
            return "";
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_BT_DEVICE_ID, null);
        // A stored id wins over the oaid, so an OAID known only later does not change the device
        // id.
        if (TextUtils.isEmpty(id)) {
            id = oaid;
            if (TextUtils.isEmpty(id)) {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
            }
            // commit writes synchronously, so the id is on disk before it is returned.
            prefs.edit().putString(KEY_BT_DEVICE_ID, id).commit();
        }
        deviceId = id;
        return deviceId;
    }
}
