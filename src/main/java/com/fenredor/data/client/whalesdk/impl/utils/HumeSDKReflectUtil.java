/*
 * Reads the channel and version strings once from the HumeSDK class through reflection and keeps
 * them for getChannel and getVersion. init posts the lookup to the main thread, so the getters
 * return the empty string until that task has run or if the lookups fail.
 */
package com.fenredor.data.client.whalesdk.impl.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;

public class HumeSDKReflectUtil {
    private final static String TAG = "HumeSDKReflectUtil";

    private static HumeSDKReflectUtil instance = null;

    private HumeSDKReflectUtil() {

    }

    public static HumeSDKReflectUtil getInstance() {
        if (instance == null) {
            synchronized (HumeSDKReflectUtil.class) {
                if (instance == null) {
                    instance = new HumeSDKReflectUtil();
                }
            }
        }

        return instance;
    }

    /**
     * Set after both lookups finish without throwing, even if they returned null; from then on
     * init does nothing.
     */
    private boolean isInitSuccess = false;

    private Handler handler;

    public void init(final Context context) {
        if (isInitSuccess) {
            Log.d(TAG, "init: already init");
            return;
        }

        if (null == context) {
            return;
        }

        Log.d(TAG, "init");

        handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                initHumeSDK(context);
            }
        });
    }

    private String channel;
    private String version;

    /**
     * A null channel becomes "", so this getter and getVersion never return null.
     */
    public String getChannel() {
        return channel == null ? "" : channel;
    }

    public String getVersion() {
        return version == null ? "" : version;
    }

    private void initHumeSDK(Context context) {
        try {
            Class<?> humeSDKClass = Class.forName("com.bytedance.hume.readapk.HumeSDK");
            if (null == humeSDKClass) {
                Log.w(TAG, "initHumeSDK: humeSDKClass is null");
                return;
            }

            // getDeclaredMethod throws if getChannel(Context) is absent, which skips the version
            // lookup and leaves the flag false. A null result leaves channel unchanged.
            Method getChannelMethod = humeSDKClass.getDeclaredMethod("getChannel", Context.class);
            if (null == getChannelMethod) {
                Log.w(TAG, "initHumeSDK: getChannelMethod is null");
            } else {
                Object channelObject = getChannelMethod.invoke(null, context);
                if (null != channelObject) {
                    channel = channelObject.toString();
                }
            }

            // A static method with no parameters, so both the receiver and the argument list are
            // empty.
            Method getVersionMethod = humeSDKClass.getDeclaredMethod("getVersion");
            if (null == getVersionMethod) {
                Log.w(TAG, "initHumeSDK: getVersionMethod is null");
            } else {
                Object versionObject = getVersionMethod.invoke(null);
                if (null != versionObject) {
                    version = versionObject.toString();
                }

                Log.d(TAG, "initHumeSDK: version " + version);
            }

            // Not reached when a lookup throws, so a later init call retries both lookups.
            isInitSuccess = true;
        } catch (Throwable throwable) {
            Log.w(TAG, "initHumeSDK: " + throwable.toString());
        }
    }
}
