/*
 * Keeps one process-wide instance whose appContext also serves as the initialized flag: init sets
 * it last, and sendEvent drops every event while it is null. Each on* method passes its fields to
 * sendEvent as alternating key/value arguments. sendEvent checks the remote switches, builds the
 * JSON on the caller's thread and queues the POST on one daemon thread, so posts go out one at a
 * time in call order. onLoginSuccess and onPaySuccess also call the GDT and Ocean helpers when
 * their switches are on, whether or not the event itself was sent.
 */
package com.fenredor.data.client.whalesdk.impl;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.fenredor.data.client.utils.HttpUtil;
import com.fenredor.data.client.utils.Logger;
import com.fenredor.data.client.whalesdk.PayInfo;
import com.fenredor.data.client.whalesdk.PayResult;
import com.fenredor.data.client.whalesdk.PushInfo;
import com.fenredor.data.client.whalesdk.impl.enviroment.WhaleSDKEnviroment;
import com.fenredor.data.client.whalesdk.impl.utils.GDTReflectUtil;
import com.fenredor.data.client.whalesdk.impl.utils.JSONUtil;
import com.fenredor.data.client.whalesdk.impl.utils.OceanReflectUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Entry of the Whale data SDK. init collects the device facts, starts the remote switches and the
 * attribution libraries they turn on; every on* call then builds one event (device params plus its
 * own fields) and, while sending is allowed and BT is on, posts it to the data URL of
 * sdk_config.properties on a background thread. Calls before init are dropped.
 */
public class WhaleSDK {
    private static final Logger logger = new Logger(WhaleSDK.class.getSimpleName());

    /**
     * volatile so the double-checked locking in instance() never hands out a partly built object.
     */
    private static volatile WhaleSDK sInstance;

    /**
     * volatile so sendEvent on any thread sees the context as soon as init has stored it.
     */
    private volatile Context appContext;

    /**
     * A single thread means posts never overlap and leave in submission order; as a daemon it does
     * not keep the process alive.
     */
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "WhaleSDK_Send");
        thread.setDaemon(true);
        return thread;
    });

    private WhaleSDK() {
    }

    public static WhaleSDK instance() {
        // The first check skips the lock once the instance exists; the second, inside the lock,
        // stops two threads from each creating one.
        if (sInstance == null) {
            synchronized (WhaleSDK.class) {
                if (sInstance == null) {
                    sInstance = new WhaleSDK();
                }
            }
        }
        return sInstance;
    }

    /**
     * Only the first call takes effect.
     */
    public synchronized void init(Context context, String xgAppId, String channelId) {
        // init is synchronized, so two concurrent first calls cannot both get past this check.
        if (appContext != null) {
            logger.d("init: already init");
            return;
        }
        // Prefers the application context so no Activity is held; falls back to the given context
        // when getApplicationContext returns null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        WhaleSDKConfig.set(xgAppId, channelId);
        WhaleSDKEnviroment.init(app);
        WhaleSDKRemoteConfig remoteConfig = WhaleSDKRemoteConfig.getInstance();
        remoteConfig.startFetchRemoteConfig(app, new WhaleSDKRemoteConfig.OnRemoteConfigListener() {
            @Override
            public void onNeedInit(String channel, boolean init) {
                if (init) {
                    startLibrary(app, channel);
                }
            }
        });
        // Switches stored by an earlier run start their libraries without waiting for the fetch.
        if (remoteConfig.isGDTEnable()) {
            startLibrary(app, WhaleSDKRemoteConfig.KEY_ENABLE_GDT);
        }
        if (remoteConfig.isOceanEnable()) {
            startLibrary(app, WhaleSDKRemoteConfig.KEY_ENABLE_OCEAN);
        }
        // Set last, so events from other threads during setup are dropped instead of sent against
        // a half-prepared environment.
        appContext = app;
    }

    /**
     * Only the GDT and Ocean keys start anything; any other key does nothing.
     */
    private void startLibrary(Context context, String channel) {
        if (WhaleSDKRemoteConfig.KEY_ENABLE_GDT.equals(channel)) {
            GDTReflectUtil.getInstance().init(context);
        } else if (WhaleSDKRemoteConfig.KEY_ENABLE_OCEAN.equals(channel)) {
            OceanReflectUtil.getInstance().init(context);
        }
    }

    public void onDeviceConnect() {
        // networkType is read only after init; before init a null is passed, and sendEvent drops
        // the event anyway.
        sendEvent("device_connect",
                "networkType", appContext == null ? null : WhaleSDKEnviroment.getNetworkTypeName(),
                "screenSize", WhaleSDKEnviroment.getScreenSize(),
                "appVersion", WhaleSDKEnviroment.getAppVersion(),
                "appVersionCode", WhaleSDKEnviroment.getAppVersionCode(),
                "androidId", WhaleSDKEnviroment.getAndroidId(),
                "uuid", WhaleSDKEnviroment.getUUID(),
                "advertisingId", WhaleSDKEnviroment.getAdvertisingId(),
                "osVersion", Build.VERSION.RELEASE,
                "brand", Build.BRAND,
                "model", Build.MODEL,
                "country", WhaleSDKEnviroment.getClientCountry(),
                "timeZone", WhaleSDKEnviroment.getTimeZone());
    }

    public void onInitSuccess(int code, String msg, String channelCode) {
        // The int code is boxed into the varargs and sent beside msg and channelCode.
        sendEvent("init_success", "code", code, "msg", msg, "channelCode", channelCode);
    }

    public void onInitFail(int code, String msg, String channelCode) {
        sendEvent("init_fail", "code", code, "msg", msg, "channelCode", channelCode);
    }

    public void onLoginSuccess(int code, String authInfo) {
        sendEvent("login_success", "code", code);
        // Null until init has stored the channel id.
        String channel = WhaleSDKConfig.getChannelId();
        if (WhaleSDKRemoteConfig.getInstance().isGDTEnable()) {
            // Runs whenever the switch is on, even if sendEvent above dropped the event.
            GDTReflectUtil.getInstance().onLogin(channel, true);
        }
        if (WhaleSDKRemoteConfig.getInstance().isOceanEnable()) {
            OceanReflectUtil.getInstance().onEventRegister(channel, true);
        }
    }

    public void onLoginCancel(int code, String msg) {
        sendEvent("login_cancel", "code", code, "msg", msg);
    }

    public void onLoginFail(int code, String msg, String channelCode) {
        sendEvent("login_fail", "code", code, "msg", msg, "channelCode", channelCode);
    }

    public void onLogoutFinish(int code, String msg) {
        sendEvent("logout_finish", "code", code, "msg", msg);
    }

    public void onAccountLogin(String uid, String authToken) {
        sendEvent("account_login", "accountId", uid, "authToken", authToken);
    }

    public void onPaySuccess(PayInfo payInfo, PayResult payResult) {
        // The event goes out first, even with a null payInfo; only the forwarding below needs its
        // fields.
        sendEvent("pay_success", "payInfo", payInfo, "payResult", payResult);
        if (payInfo == null) {
            return;
        }
        String channel = WhaleSDKConfig.getChannelId();
        if (WhaleSDKRemoteConfig.getInstance().isGDTEnable()) {
            // GDT takes the amount before the boolean, while Ocean below takes the boolean before
            // the amount; each order follows its helper's parameter list.
            GDTReflectUtil.getInstance().onPurchase(payInfo.getProductUnit(), payInfo.getProductName(), payInfo.getProductId(),
                    payInfo.getProductQuantity(), channel, payInfo.getCurrencyName(), payInfo.getPayAmount(), true);
        }
        if (WhaleSDKRemoteConfig.getInstance().isOceanEnable()) {
            OceanReflectUtil.getInstance().onEventPurchase(payInfo.getProductUnit(), payInfo.getProductName(), payInfo.getProductId(),
                    payInfo.getProductQuantity(), channel, payInfo.getCurrencyName(), true, payInfo.getPayAmount());
        }
    }

    public void onPayFail(PayInfo payInfo, PayResult payResult) {
        sendEvent("pay_fail", "payInfo", payInfo, "payResult", payResult);
    }

    public void onPayCancel(PayInfo payInfo, PayResult payResult) {
        sendEvent("pay_cancel", "payInfo", payInfo, "payResult", payResult);
    }

    public void onPayOthers(PayInfo payInfo, PayResult payResult) {
        sendEvent("pay_others", "payInfo", payInfo, "payResult", payResult);
    }

    public void onPayProgress(PayInfo payInfo, PayResult payResult) {
        sendEvent("pay_progress", "payInfo", payInfo, "payResult", payResult);
    }

    public void onPushMessage(PushInfo pushInfo) {
        sendEvent("push_message", "pushInfo", pushInfo);
    }

    public void onBtPayOrderCancel(String gameTradeNo, String channelCode) {
        sendEvent("bt_pay_order_cancel", "gameTradeNo", gameTradeNo, "channelCode", channelCode);
    }

    public void onBtPayFail(String gameTradeNo, String channelCode) {
        sendEvent("bt_pay_fail", "gameTradeNo", gameTradeNo, "channelCode", channelCode);
    }

    public void onBtPayOther(String gameTradeNo, String channelCode) {
        sendEvent("bt_pay_other", "gameTradeNo", gameTradeNo, "channelCode", channelCode);
    }

    /**
     * A custom event named eventId with one value under key and the extra fields under "ext".
     */
    public void onEvent(String eventId, String key, int value, JSONObject ext) {
        // sendEvent receives key, value, "ext", ext as two key/value pairs, so the custom key sits
        // beside "ext" in the event.
        sendEvent(eventId, key, value, "ext", ext);
    }

    private void sendEvent(String event, Object... params) {
        // A local copy, so the null check and the later use see the same value.
        Context context = appContext;
        if (context == null) {
            logger.w("sendEvent: not init, drop " + event);
            return;
        }
        WhaleSDKRemoteConfig remoteConfig = WhaleSDKRemoteConfig.getInstance();
        // Both switches are read for every event, so turning one off takes effect from the next
        // call.
        if (!remoteConfig.isAllowSend() || !remoteConfig.isBTEnable()) {
            logger.d("sendEvent: sending is off, drop " + event);
            return;
        }
        final String dataUrl = remoteConfig.getDataUrl();
        if (TextUtils.isEmpty(dataUrl)) {
            logger.w("sendEvent: no data url, drop " + event);
            return;
        }
        final JSONObject json;
        try {
            // Uses the remote config's time when its fetch succeeded, and the device clock
            // otherwise.
            long eventTime = remoteConfig.isRemoteConfigSuccess() ? remoteConfig.getCalculateTime() : System.currentTimeMillis();
            json = JSONUtil.buildJSONObject(WhaleSDKEnviroment.getDeviceParams(context),
                    "event", event, "btAppId", remoteConfig.getBtAppId(), "eventTime", eventTime);
            JSONUtil.buildJSONObject(json, params);
        } catch (Exception e) {
            logger.e("sendEvent: failed to build " + event, e);
            return;
        }
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The response body is ignored; a non-2xx status or a network error is only
                    // logged as a warning and is not retried.
                    HttpUtil.httpPostJson(dataUrl, json.toString());
                } catch (Exception e) {
                    logger.w("sendEvent: failed to post " + event + ", " + e.getMessage());
                }
            }
        });
    }
}
