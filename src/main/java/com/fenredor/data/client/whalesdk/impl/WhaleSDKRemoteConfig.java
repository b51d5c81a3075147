/*
 * Holds SDK settings in one lazily created instance. On start it reads fixed keys from a bundled
 * properties asset and restores the saved switches, then polls a remote endpoint on its own
 * handler thread. Each poll requests the config URL with the BT app id appended. It pairs the
 * server's stime with the device's elapsed-realtime clock, then overwrites the BT, GDT and Ocean
 * switches, saving each and telling the listener. Any poll that gets past the app-id check
 * schedules the next one five minutes later, so startFetchRemoteConfig must run before any polling
 * or listener callbacks happen.
 */
package com.fenredor.data.client.whalesdk.impl;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fenredor.data.client.utils.HttpUtil;
import com.fenredor.data.client.utils.Logger;
import com.fenredor.data.client.whalesdk.impl.utils.PreferenceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Properties;

import org.json.JSONObject;

public class WhaleSDKRemoteConfig {

    /**
     * Success and failure use the same 300000 ms interval; both go straight to
     * Handler.postDelayed, so they must stay in milliseconds.
     */
    private static final int FETCH_SUCCESS_DELAY_TIME = 5*60*1000; // 5 min
    private static final int FETCH_FAIL_DELAY_TIME = 5*60*1000; // 5 min

    /**
     * Cleared and reloaded by each initBTConfig; a key missing from the asset leaves the matching
     * field at its earlier value.
     */
    private Properties configProperties = new Properties();

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance to other
     * threads.
     */
    private static volatile WhaleSDKRemoteConfig sWhaleSDKRemoteConfig;

    /**
     * Set true only when a response carries stime and never set back to false, so it tells whether
     * getCalculateTime has a server base.
     */
    private boolean isRemoteConfigSuccess = false;

    private boolean isStarted = false;
    /**
     * These defaults are replaced by initBTConfig from preferences; the three switches are
     * volatile because the fetch thread writes them while callers read them on other threads.
     */
    private boolean isAllowSend = true;
    private volatile boolean isBTEnable;
    private volatile boolean isOceanEnable;
    private volatile boolean isGDTEnable;

    /**
     * Captured together with serverTime: the device's elapsedRealtime at the moment stime was
     * parsed, so the two form one reference point.
     */
    private long elapsedRealTime;
    private long serverTime;

    private String btAppId;
    private String oceanAppId;
    private String oceanChannel;
    private String gdtActionSetId;
    private String gdtSecretKey;
    private String xgChannelId;
    private String xgAdChannelId;
    /**
     * May be replaced by ConfigUrl from the asset; the app id is appended with no separator, so
     * any base must end with the path delimiter.
     */
    private String configUrl = DEFAULT_CONFIG_URL;
    private String dataUrl;

    /**
     * Bound to fetchThread's looper and null until startFetchRemoteConfig runs, which
     * sendFetchRemoteConfigMessage checks before posting.
     */
    private Handler handler;
    private HandlerThread fetchThread;

    private OnRemoteConfigListener onRemoteConfigListener;
    /**
     * Weak, so the singleton does not keep the Context alive; fetchRemoteConfig passes its get()
     * result to the preference writes.
     */
    private WeakReference<Context> contextWeakReference;

    private static final Logger logger  = new Logger(WhaleSDKRemoteConfig.class.getSimpleName());

    private static final String SDK_CONFIG_FILE = "sdk_config.properties";
    private static final String REMOTE_CONFIG_THREAD = "RemoteConfig_Thread";
    private static final String DEFAULT_CONFIG_URL = "https://config.example/api/conf/";
    public static final String KEY_ENABLE_BT = "enable_bt";
    public static final String KEY_ENABLE_GDT = "enable_gdt";
    public static final String KEY_ENABLE_OCEAN = "enable_ocean";
    private static final String KEY_ALLOW_SEND = "allow_send";
    private static final String KEY_BT_APP_ID = "BtAppId";
    private static final String KEY_OCEAN_CHANNEL = "OceanChannel";
    private static final String KEY_OCEAN_APP_ID = "OceanAppId";
    private static final String KEY_GDT_ACTION_SET_ID = "GdtActionSetId";
    private static final String KEY_GDT_SecretKey = "GdtSecretKey";
    private static final String KEY_XG_CHANNEL_ID = "XgChannelId";
    private static final String KEY_XG_AD_CHANNEL_ID = "XgAdChannelId";
    private static final String KEY_CONFIG_URL = "ConfigUrl";
    private static final String KEY_DATA_URL = "DataUrl";
    /**
     * A remote switch counts as on only when its string is exactly "1"; any other value, such as
     * "0" or "true", turns it off.
     */
    private static final String VALUE_ENABLE = "1";


    private WhaleSDKRemoteConfig() {}
    /**
     * Double-checked locking: the lock is taken only while the instance is still null, and the
     * second check stops two racing threads from building two instances.
     */
    public static WhaleSDKRemoteConfig getInstance() {
        if (sWhaleSDKRemoteConfig == null) {
            synchronized(WhaleSDKRemoteConfig.class) {
                if (sWhaleSDKRemoteConfig == null) {
                    sWhaleSDKRemoteConfig = new WhaleSDKRemoteConfig();
                }
            }
        }
        return sWhaleSDKRemoteConfig;
    }

    /**
     * Loads the local config synchronously on the caller's thread, then starts the fetch thread
     * and posts the first fetch with no delay. A second call returns at once, so its context and
     * listener are ignored.
     */
    public void startFetchRemoteConfig(Context context, OnRemoteConfigListener onRemoteConfigListener) {
        if (isStarted) {
            return;
        }

        // Must run before the first fetch, because fetchRemoteConfig gives up without rescheduling
        // when btAppId is empty.
        initBTConfig(context);
        this.onRemoteConfigListener = onRemoteConfigListener;
        this.contextWeakReference = new WeakReference<>(context);
        fetchThread = new HandlerThread(REMOTE_CONFIG_THREAD);
        fetchThread.start();
        isStarted = true;
        // getLooper is only usable after start(); it waits until the new thread has prepared its
        // looper.
        handler = new Handler(fetchThread.getLooper());
        sendFetchRemoteConfigMessage(0);
    }

    /**
     * Reads sdk_config.properties from the app's assets; a missing or unreadable file is logged
     * and every field keeps its earlier value. Only keys that are present overwrite fields, so a
     * file without ConfigUrl keeps the default URL. The switches are then restored from the
     * "whalesdk" preferences, with send and BT defaulting to on and GDT and Ocean to off.
     */
    private void initBTConfig(Context context) {
        try {
            configProperties.clear();
            try (InputStream in = context.getAssets().open(SDK_CONFIG_FILE)) {
                configProperties.load(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
            logger.e("failed to load config properties from " + SDK_CONFIG_FILE);
        }

        if (configProperties.containsKey(KEY_BT_APP_ID)) {
            btAppId = configProperties.getProperty(KEY_BT_APP_ID);
        }

        // An empty BtAppId is only logged here, but it also means no remote fetch will ever run.
        if (TextUtils.isEmpty(btAppId)) {
            logger.w("failed to get " + KEY_BT_APP_ID);
        }

        if (configProperties.containsKey(KEY_OCEAN_APP_ID)) {
            oceanAppId = configProperties.getProperty(KEY_OCEAN_APP_ID);
        }

        if (configProperties.containsKey(KEY_OCEAN_CHANNEL)) {
            oceanChannel = configProperties.getProperty(KEY_OCEAN_CHANNEL);
        }

        if (configProperties.containsKey(KEY_GDT_ACTION_SET_ID)) {
            gdtActionSetId = configProperties.getProperty(KEY_GDT_ACTION_SET_ID);
        }

        if (configProperties.containsKey(KEY_GDT_SecretKey)) {
            gdtSecretKey = configProperties.getProperty(KEY_GDT_SecretKey);
        }

        if (configProperties.containsKey(KEY_XG_CHANNEL_ID)) {
            xgChannelId = configProperties.getProperty(KEY_XG_CHANNEL_ID);
        }

        if (configProperties.containsKey(KEY_XG_AD_CHANNEL_ID)) {
            xgAdChannelId = configProperties.getProperty(KEY_XG_AD_CHANNEL_ID);
        }

        if (configProperties.containsKey(KEY_CONFIG_URL)) {
            configUrl = configProperties.getProperty(KEY_CONFIG_URL);
        }

        if (configProperties.containsKey(KEY_DATA_URL)) {
            dataUrl = configProperties.getProperty(KEY_DATA_URL);
        }

        //应用重启时会从文件中取开关并赋值
        isAllowSend = PreferenceUtil.get(context, "whalesdk", KEY_ALLOW_SEND , true);
        isBTEnable = PreferenceUtil.get(context, "whalesdk", KEY_ENABLE_BT, true);
        isGDTEnable = PreferenceUtil.get(context, "whalesdk", KEY_ENABLE_GDT, false);
        isOceanEnable = PreferenceUtil.get(context, "whalesdk", KEY_ENABLE_OCEAN, false);
    }

    /**
     * The in-memory value always changes, but it is stored only when a context is given; with a
     * null context the change lasts until initBTConfig next reads the stored value.
     */
    public void setAllowSend(Context context,boolean allowSend) {
        isAllowSend = allowSend;
        if(context != null) {
            PreferenceUtil.write(context, "whalesdk", KEY_ALLOW_SEND, allowSend);
        }
    }

    public boolean isAllowSend() {
        return isAllowSend;
    }

    /**
     * Each context-taking overload re-reads the stored switch and refreshes the cached field; the
     * no-argument versions only return the cached value.
     */
    public boolean isAllowSend(Context context) {
        isAllowSend = PreferenceUtil.get(context, "whalesdk", KEY_ALLOW_SEND , true);
        return isAllowSend;
    }

    public boolean isBTEnable() {
        return isBTEnable;
    }

    public boolean isBTEnable(Context context) {
        isBTEnable = PreferenceUtil.get(context, "whalesdk", KEY_ENABLE_BT, true);
        return isBTEnable;
    }

    public boolean isGDTEnable() {
        return isGDTEnable;
    }

    public boolean isGDTEnable(Context context) {
        isGDTEnable = PreferenceUtil.get(context, "whalesdk", KEY_ENABLE_GDT, false);
        return isGDTEnable;
    }

    public boolean isOceanEnable() {
        return isOceanEnable;
    }

    public boolean isOceanEnable(Context context) {
        isOceanEnable = PreferenceUtil.get(context, "whalesdk", KEY_ENABLE_OCEAN, false);
        return isOceanEnable;
    }

    public boolean isRemoteConfigSuccess() {
        return isRemoteConfigSuccess;
    }

    /**
     * Adds the time elapsed since the fetch to the server value: fetched at elapsedRealtime 10000
     * with stime 500000, a call at 25000 gives 25000 - 10000 + 500000 = 515000. Before any stime
     * arrives both fields are 0, so the result is just the current elapsedRealtime.
     */
    public long getCalculateTime() {
        return SystemClock.elapsedRealtime() - elapsedRealTime + serverTime;
    }

    public long getElapsedTime() {
        return elapsedRealTime;
    }

    public long getServerTime() {
        return serverTime;
    }

    public String getBtAppId() {
        return btAppId;
    }

    public String getOceanAppId() {
        return oceanAppId;
    }

    public String getOceanChannel() {
        return oceanChannel;
    }

    public String getGDTActionSetId() {
        return gdtActionSetId;
    }

    public String getGDTSecretKey() {
        return gdtSecretKey;
    }

    public String getXgChannelId() {
        // Replaces null with "" and keeps it, so callers never get null.
        if (TextUtils.isEmpty(xgChannelId)) {
            xgChannelId = "";
        }
        return xgChannelId;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public String getXgAdChannelId() {
        if (TextUtils.isEmpty(xgAdChannelId)) {
            xgAdChannelId = "";
        }
        return xgAdChannelId;
    }

    /**
     * Posts onto the fetch thread; if the handler does not exist yet the request is only logged
     * and dropped.
     */
    private void sendFetchRemoteConfigMessage(int delayMillis) {
        if (handler == null) {
            logger.w("sendFetchRemoteConfigMessage: handler is null");
            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchRemoteConfig();
            }
        }, delayMillis);
    }

    /**
     * Runs on the fetch thread and blocks on an HTTP GET. An empty app id stops polling for good.
     * Network exceptions are caught and leave the body null, which is treated as a failure and
     * retried after the failure delay.
     */
    private void fetchRemoteConfig() {
        if (TextUtils.isEmpty(btAppId)) {
            return;
        }
        String configJsonString = null;
        try {
            configJsonString = HttpUtil.httpGet(configUrl + btAppId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        logger.d("fetchRemoteConfig: configJsonString = " + configJsonString);

        if (TextUtils.isEmpty(configJsonString)) {
            sendFetchRemoteConfigMessage(FETCH_FAIL_DELAY_TIME);
            logger.i("fetch remote config fail");
            return;
        }

        try {
            JSONObject configJson = new JSONObject(configJsonString);
            // Starting at -1 means a response with no code field counts as a failure.
            int code = -1;
            String msg = "";
            if (configJson.has("code")) {
                code = configJson.getInt("code");
            }

            if (configJson.has("msg")) {
                msg = configJson.getString("msg");
            }

            if (code != 0) {
                sendFetchRemoteConfigMessage(FETCH_FAIL_DELAY_TIME);
                logger.i("fetchRemoteConfig: msg = " + msg);
                return;
            }

            JSONObject jsonObject = configJson.getJSONObject("data");
            if (jsonObject == null) {
                sendFetchRemoteConfigMessage(FETCH_FAIL_DELAY_TIME);
                logger.i("fetchRemoteConfig: data is null");
                return;
            }

            // Only a response containing stime marks the config as received and resets the time
            // reference.
            if (jsonObject.has("stime")) {
                elapsedRealTime = SystemClock.elapsedRealtime();
                serverTime = jsonObject.getLong("stime");
                isRemoteConfigSuccess = true;
            }

            // Each switch is set, saved and reported on every successful fetch, even if its value
            // has not changed, so the listener can be called every five minutes.
            if (jsonObject.has(KEY_ENABLE_BT)) {
                isBTEnable = jsonObject.getString(KEY_ENABLE_BT).equals(VALUE_ENABLE);
                PreferenceUtil.write(contextWeakReference.get(), "whalesdk", KEY_ENABLE_BT, isBTEnable);
                if (onRemoteConfigListener != null) {
                    onRemoteConfigListener.onNeedInit(KEY_ENABLE_BT, isBTEnable);
                }
            }

            if (jsonObject.has(KEY_ENABLE_GDT)) {
                isGDTEnable = jsonObject.getString(KEY_ENABLE_GDT).equals(VALUE_ENABLE);
                PreferenceUtil.write(contextWeakReference.get(), "whalesdk", KEY_ENABLE_GDT, isGDTEnable);
                if (onRemoteConfigListener != null) {
                    onRemoteConfigListener.onNeedInit(KEY_ENABLE_GDT, isGDTEnable);
                }
            }

            if (jsonObject.has(KEY_ENABLE_OCEAN)) {
                isOceanEnable = jsonObject.getString(KEY_ENABLE_OCEAN).equals(VALUE_ENABLE);
                PreferenceUtil.write(contextWeakReference.get(), "whalesdk", KEY_ENABLE_OCEAN, isOceanEnable);
                if (onRemoteConfigListener != null) {
                    onRemoteConfigListener.onNeedInit(KEY_ENABLE_OCEAN, isOceanEnable);
                }
            }

            sendFetchRemoteConfigMessage(FETCH_SUCCESS_DELAY_TIME);
        } catch (Exception e) {
            e.printStackTrace();
            sendFetchRemoteConfigMessage(FETCH_SUCCESS_DELAY_TIME);
        }
    }

    /**
     * The channel is one of the KEY_ENABLE_* constants, and the callback runs on the fetch thread,
     * not the caller's thread.
     */
    public interface OnRemoteConfigListener {
        void onNeedInit(String channel, boolean init);
    }
}
