/*
 * Keeps SDK-wide state in static fields: the key-value settings that init loads, the auth token
 * and auth info callers set, and a cached device id. Every settings getter reads through getValue,
 * so before init, or after a failed read, they all return null. Package name and app versions are
 * asked of WhaleSDKEnviroment on each call, while the device id is fetched from it and then reused
 * once non-empty.
 */
package com.syverio.client.api.utils;

import android.content.Context;
import android.text.TextUtils;

import com.fenredor.data.client.whalesdk.impl.enviroment.WhaleSDKEnviroment;

import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK's settings (the assets file syverio_config.properties), the player's auth token and
 * auth info, and the device facts the requests carry.
 */
public class XGInfo {

    public static final String CONFIG_FILE = "syverio_config.properties";

    /**
     * Null until init runs; init always replaces it, with an empty Properties if the read fails.
     */
    private static Properties config;
    private static String authToken;
    private static String authInfo;
    private static String xgDeviceId;

    /**
     * Reads the settings file; the SDK's start calls it with the game activity.
     */
    public static synchronized void init(Context context) {
        // Each call loads into a new Properties, so calling init again replaces all earlier
        // settings.
        Properties p = new Properties();
        try {
            InputStream in = context.getAssets().open(CONFIG_FILE);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // A missing or unreadable file is only logged, and the SDK carries on with every
            // setting null.
            XGLog.e("read " + CONFIG_FILE + " failed", e);
        }
        config = p;
    }

    public static String getValue(String key) {
        // Null both before init and for a key the file lacks.
        return config == null ? null : config.getProperty(key);
    }

    public static String getValue(String key, String defaultValue) {
        String value = getValue(key);
        // An empty value counts as unset: with "k=" in the file, getValue("k", "x") returns "x".
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    public static String getXGAppId() {
        return getValue("xgAppId");
    }

    public static String getXGAppKey() {
        return getValue("xgAppKey");
    }

    public static String getChannelId() {
        return getValue("channelId");
    }

    public static String getXGPlanId() {
        return getValue("xgPlanId");
    }

    public static String getXgProductId() {
        return getValue("xgProductId");
    }

    public static String getXGBuildNumber() {
        return getValue("xgBuildNumber");
    }

    public static String getXGAuthUrl() {
        return getValue("xgAuthUrl");
    }

    public static String getXGRechargeUrl() {
        return getValue("xgRechargeUrl");
    }

    public static String getXgActivityUrl() {
        return getValue("xgActivityUrl");
    }

    public static String getXGPrivacyUrl() {
        return getValue("xgPrivacyUrl");
    }

    public static String getXGReportUrl() {
        return getValue("xgReportUrl");
    }

    /**
     * Class name of the channel the SDK creates.
     */
    public static String getXGChannelClass() {
        return getValue("xgChannelClass");
    }

    public static String getAuthToken() {
        return authToken;
    }

    /**
     * Plain static fields with no synchronization; the last setter call wins.
     */
    public static void setAuthToken(String token) {
        authToken = token;
    }

    public static void setAuthInfo(String info) {
        authInfo = info;
    }

    /**
     * Takes the device id the Whale SDK's environment computed (it must have been started).
     */
    public static void setXGDeviceId(Context context) {
        // Overwrites any cached id, even with an empty one, which getXGDeviceId would then fetch
        // again.
        xgDeviceId = WhaleSDKEnviroment.getXGDeviceId();
    }

    public static String getXGDeviceId() {
        // Re-queries while the cached id is null or empty, so an early empty answer does not
        // stick.
        if (TextUtils.isEmpty(xgDeviceId)) {
            xgDeviceId = WhaleSDKEnviroment.getXGDeviceId();
        }
        return xgDeviceId;
    }

    /**
     * Not cached; each call asks WhaleSDKEnviroment again.
     */
    public static String getPackageName() {
        return WhaleSDKEnviroment.getPackageName();
    }

    public static String getAppVersion() {
        return WhaleSDKEnviroment.getAppVersion();
    }

    public static String getAppVersionCode() {
        return WhaleSDKEnviroment.getAppVersionCode();
    }
}
