/*
 * Collects device and app identifiers into static fields when init is called, and serves them
 * through static getters and a JSON bundle. Most values are read synchronously inside init. The
 * OAID comes through a callback and the advertising id from a background thread, so right after
 * init their getters may still return empty or null. Locale and time zone are read on every call,
 * and the ocean channel id is looked up lazily. init must run first, and it keeps the given
 * context in a static field for network-type lookups.
 */
package com.fenredor.data.client.whalesdk.impl.enviroment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import com.fenredor.data.client.utils.Logger;
import com.fenredor.data.client.whalesdk.impl.WhaleSDKConfig;
import com.fenredor.data.client.whalesdk.impl.WhaleSDKRemoteConfig;
import com.fenredor.data.client.whalesdk.impl.utils.DeviceIdUtil;
import com.fenredor.data.client.whalesdk.impl.utils.HumeSDKReflectUtil;
import com.fenredor.data.client.whalesdk.impl.utils.MSAReflectUtil;
import com.velberia.kgqctools.KGDeviceInfo;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WhaleSDKEnviroment {
    private static final Logger logger = new Logger(WhaleSDKEnviroment.class.getSimpleName());

    private final static String INIT_ADVERTISINGID_THREAD = "initAdvertisingIdThread";

    /**
     * Filled in by init; _getImei also assigns imei directly before init stores its return value.
     */
    private static String imei, uuid, deviceId, screenSize,
    appVersion = null, appVersionCode = null, packageName = null;
    private static String oaid;
    private static String androidId;
    private static String advertisingId;
    private static String userAgent;
    private static String oceanChannelId;
    /**
     * Whatever context init receives; getNetworkTypeName reads it, so it is null until init runs.
     */
    private static Context context = null;


    /**
     * _getDeviceId reads the Android ID and the stored UUID again, so deviceId matches either
     * androidId or uuid. _getOceanChannelId only prepares the helper that getOceanChannelId
     * queries later.
     */
    public static void init(Context appContext) {
        context = appContext;
        imei = _getImei(appContext);
        uuid = _getUUID(appContext);
        deviceId = _getDeviceId(appContext);
        packageName = _getPackageName(appContext);
        appVersion = _getAppVersion(appContext);
        appVersionCode = _getAppVersionCode(appContext);
        androidId = _getAndroidId(appContext);
        screenSize = _getScreenSize(appContext);
        _getOaidAsync(appContext);
        _getAdvertisingIdAsync(appContext);
        _getOceanChannelId(appContext);
        userAgent = _getUserAgent(appContext);
    }

    private static String _getScreenSize(Context appContext) {
        String screenSize = null;
        try {
            DisplayMetrics dm = new DisplayMetrics();
            dm = appContext.getResources().getDisplayMetrics();

            // Formats the display as width*height in pixels, for example 1080*2340; returns null
            // if reading the resources throws.
            screenSize = dm.widthPixels + "*" + dm.heightPixels;
        } catch (Exception e) {
            logger.w(e.getMessage());
        }
        return screenSize;
    }

    private static String _getAndroidId(Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            logger.w(e.getMessage());
        }
        return androidId;
    }

    private static String _getAppVersion(Context c) {
        String version = null;
        try {
            PackageManager manager = c.getPackageManager();
            PackageInfo info = manager.getPackageInfo(c.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            logger.w(e.getMessage());
        }
        return version;
    }

    private static String _getAppVersionCode(Context c) {
        String appVersionCode = null;
        try {
            PackageManager manager = c.getPackageManager();
            PackageInfo info = manager.getPackageInfo(c.getPackageName(), 0);
            // The integer versionCode as a decimal string, for example "42"; null if the package
            // lookup fails.
            appVersionCode = String.valueOf(info.versionCode);
        } catch (Exception e) {
            logger.w(e.getMessage());
        }
        return appVersionCode;
    }

    private static String _getPackageName(Context c) {
        String packageName = null;
        try {
            packageName = c.getPackageName();
        } catch (Exception e) {
            logger.w(e.getMessage());
        }
        return packageName;
    }

    /**
     * Runs the lookup on a named background thread and returns at once; advertisingId stays null
     * until that thread finishes, and failures, including Errors, are only logged.
     */
    private static void _getAdvertisingIdAsync(final Context context) {
        try {
            Thread initAdvertisingIdThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdvertisingIdUtil.AdInfo adInfo = AdvertisingIdUtil.getAdvertisingIdInfo(context);
                        if (adInfo != null) {
                            advertisingId = adInfo.getId();
                        }
                    }catch (Throwable e) {
                        logger.w(e.getMessage());
                    }
                }
            }, INIT_ADVERTISINGID_THREAD);
            initAdvertisingIdThread.start();
        }catch (Throwable e) {
            logger.w(e.getMessage());
        }
    }

    /**
     * Uses the Android ID when it is non-empty, otherwise the UUID stored in preferences, which
     * stays stable across launches.
     */
    private static String _getDeviceId(Context context) {
        try {
            String androidId = _getAndroidId(context);
            if (!TextUtils.isEmpty(androidId)) {
                return androidId;
            } else {
                return _getUUID(context);
            }
        } catch (Exception e) {
            logger.e("error when _getDeviceId()", e);
            return null;
        }
    }

    /**
     * Uses the same "UUID" preference entry as init's uuid field, so the fallback deviceId and
     * uuid are the same string.
     */
    private static String _getUUID(Context context) {
        String uuid = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
            uuid = prefs.getString("UUID", null);
            // Generated once and stored under "syverio" with commit(), so the same value comes back
            // across launches until app data is cleared.
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("UUID", uuid);
                editor.commit();
            }
        } catch (Exception e){
            logger.w(e.getMessage());
        }
        return uuid;
    }

    /**
     * Reads a hardware id only on API 28 and below: getImei on API 26 and up, getDeviceId below
     * that. On newer releases the value is left unchanged, so it is null on a normal start. Empty
     * values and two fixed strings are returned as null.
     */
    private static String _getImei(Context appContext) {
        if (null == appContext) {
            return null;
        }
        try {
            TelephonyManager tm = (TelephonyManager) appContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // sdk版本不高于28(android 9.0)时
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O) {
                        imei = tm.getImei();
                    } else {
                        imei = tm.getDeviceId();
                    }
                }
                if ("012345678912345".equals(imei)) {
                    return null;
                }
                if ("000000000000000".equals(imei)) {
                    return null;
                }
                return (!TextUtils.isEmpty(imei)) ? imei : null;
            }
        } catch (Exception e) {
            logger.w(e.getMessage());
        }
        return null;
    }

    /**
     * Stores the id only when the callback reports it as valid; errors are logged with their code
     * and leave oaid unchanged.
     */
    private static void _getOaidAsync(Context context) {
        try {
            MSAReflectUtil msaHelper = MSAReflectUtil.getInstance(new MSAReflectUtil.AppIdsUpdater() {
                @Override
                public void OnIdsAvalid(boolean isValid, String id) {
                    if (isValid) {
                        oaid = id;
                    }
                }
                @Override
                public void onError(int errorCode) {
                    logger.w("oaid errorCode " + errorCode);
                }
            });
            msaHelper.getOaid(context);
        } catch (Exception e) {
            logger.w(e.getMessage());
        }
    }

    /**
     * Prefers the WebView default user agent when that method can be resolved on API 17 and up,
     * and falls back to the http.agent system property when the result is empty; any outer failure
     * yields "".
     */
    private static String _getUserAgent(Context appContext) {
        String userAgent = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    if (Class.forName("android.webkit.WebSettings")
                            .getMethod("getDefaultUserAgent",
                                    Context.class) != null) {
                        userAgent = WebSettings.getDefaultUserAgent(appContext);
                    }
                } catch (Exception e) {
                    logger.w(e.getMessage());
                }
            }
            return (TextUtils.isEmpty(userAgent)) ? System
                    .getProperty("http.agent") : userAgent;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static void _getOceanChannelId(Context context) {
      //海盟SDK通过反射调用
        HumeSDKReflectUtil.getInstance().init(context);
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getImei() {
        // Replaces null with "" and keeps it, so request fields get an empty string rather than
        // null.
        if (imei == null)
            imei = "";
        return imei;
    }

    public static String getUUID() {
        return uuid;
    }

    public static String getScreenSize() { return screenSize; }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getAppVersionCode() {
        return appVersionCode;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static String getOaid() {
        if (oaid == null) {
            oaid = "";
        }
        return oaid;
    }

    public static String getUserAgent() { return userAgent; }

    public static String getClientCountry() {
        // Returns the current default locale's toString form, for example "en_US", so locale
        // changes made after init are picked up.
        Locale locale = Locale.getDefault();
        return  locale.toString();
    }

    public static String getTimeZone() {
        // Returns the current default zone's ID, for example "Europe/Berlin".
        TimeZone aDefault = TimeZone.getDefault();
        return aDefault.getID();
    }

    public static String getAdvertisingId() {
        return advertisingId;
    }

    public static String getAndroidId() {
        return androidId;
    }

    /**
     * Returns the same value as getDeviceId.
     */
    public static String getXGDeviceId() {
        return deviceId;
    }

    public static String getNetworkTypeName() {
        // Uses the context stored by init and passes null if init has not run.
        return KGDeviceInfo.getKGNetWorkType(context);
    }

    public static String getOceanChannelId() {
        // Asks the helper again on each call while the value is empty, and caches the first
        // non-empty result.
        if (TextUtils.isEmpty(oceanChannelId)) {
            oceanChannelId = HumeSDKReflectUtil.getInstance().getChannel();
        }
        return oceanChannelId;
    }

    //获取设备数据，json格式
    public static JSONObject getDeviceParams(Context context){
        // Builds a flat JSON object of identifiers, writing "" in place of null for the guarded
        // fields so those keys are always present. moBtDeviceId uses the current oaid, which may
        // still be null if the OAID callback has not arrived. A JSONException stops the later
        // puts, but the partly filled object is still returned.
        JSONObject deviceParams = new JSONObject();
        try {
            deviceParams.put("moBtDeviceId", DeviceIdUtil.getInstance().getDeviceId(context, oaid));
            deviceParams.put("moDeviceId",deviceId == null? "":deviceId);
            deviceParams.put("moPackageName",packageName== null? "":packageName);
            deviceParams.put("moXgAdChannelId",WhaleSDKRemoteConfig.getInstance().getXgAdChannelId());
            deviceParams.put("moOceanChannelId",getOceanChannelId());
            deviceParams.put("moUserAgent",userAgent == null? "":userAgent);
            deviceParams.put("moImei",imei == null? "":imei);
            deviceParams.put("moOaid",oaid == null? "":oaid);
            deviceParams.put("moAppid", WhaleSDKConfig.getXGAppId());
            deviceParams.put("moChannel", WhaleSDKConfig.getChannelId());
            deviceParams.put("fromSystem", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return deviceParams;
    }
}
