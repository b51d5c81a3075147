package com.syverio.client.api;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.fenredor.data.client.whalesdk.impl.WhaleSDK;
import com.syverio.client.api.callback.PayCallBack;
import com.syverio.client.api.callback.UserCallBack;
import com.syverio.client.api.callback.XGGenericCallBack;
import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.RoleInfo;
import com.syverio.client.api.utils.XGHelpUtils;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.core.dialog.PrivacyDialogView;
import com.syverio.client.core.service.AuthService;
import com.syverio.client.core.service.InitService;
import com.syverio.client.inner.XGChannel;
import com.syverio.client.inner.XGWatchDog;
import com.syverio.client.inner.XGWatchDog.XGAPI;
import com.syverio.client.inner.callback.PayCallBackWrapper;
import com.syverio.client.inner.callback.UserCallBackWrapper;
import com.syverio.client.inner.event.XGEventBus;
import com.syverio.client.inner.event.type.player.XGPlayerLoginEvent;
import com.syverio.client.message.api.MessageHandler;
import com.syverio.client.message.callback.IMessageMonitor;

/**
 * The SDK's entry: the game activity starts it with onCreate; the game's calls go to the channel
 * the settings name, its results come back through UserCallBackWrapper and PayCallBackWrapper.
 */
public class SYVERIO {

    /** Tag under which a push message's custom content reaches the game's generic callback. */
    public static final String TAG_CUSTOM_MESSAGE = "customMessage";

    /**
     * volatile is needed for the double-checked lock in getInstance().
     */
    private static volatile SYVERIO instance;

    private final UserCallBackWrapper userCallBackWrapper = new UserCallBackWrapper();
    private Activity gameActivity;
    private XGChannel channel;
    private XGGenericCallBack gameGenericCallBack;
    private String deviceToken;
    private String notificationMessage;

    /** Hands each generic result to the game's generic callback, once the game has set one. */
    private final XGGenericCallBack genericCallBack = new XGGenericCallBack() {
        @Override
        public void onXGGenericCallBack(int code, String tag, String data) {
            XGLog.i("generic callback, code = " + code + ", tag = " + tag + ", data = " + data);
            // Results that arrive before setXgGenericCallBack are only logged.
            if (gameGenericCallBack != null) {
                gameGenericCallBack.onXGGenericCallBack(code, tag, data);
            }
        }
    };

    private SYVERIO() {
        // The token and the login can arrive in either order, so both a login event and
        // dealWithDeviceToken try to start the push report.
        XGEventBus.instance().register(new XGEventBus.Subscriber() {
            @Override
            public void onEvent(Object event) {
                if (event instanceof XGPlayerLoginEvent) {
                    startMsgPush();
                }
            }
        });
    }

    public static SYVERIO getInstance() {
        if (instance == null) {
            synchronized (SYVERIO.class) {
                if (instance == null) {
                    instance = new SYVERIO();
                }
            }
        }
        return instance;
    }

    /**
     * The start: reads the settings, creates the channel they name, starts push and, when the
     * privacy terms were agreed before, Whale and the game config; then the channel's onCreate,
     * whose init result reaches the game through UserCallBackWrapper. On a first start the channel's
     * onCreate waits for Agree in the privacy dialog.
     */
    public void onCreate(final Activity activity) {
        XGWatchDog.onStart(XGAPI.XG_OnCreate);
        gameActivity = activity;
        XGInfo.init(activity);
        try {
            // The class name comes from settings read by XGInfo.init just above. The class needs a
            // public no-argument constructor. On failure onCreate ends here.
            channel = (XGChannel) Class.forName(XGInfo.getXGChannelClass()).newInstance();
        } catch (Exception e) {
            XGLog.e("can not create channel " + XGInfo.getXGChannelClass(), e);
            return;
        }
        // Set before channel.onCreate so the channel's init result already reaches the wrapper.
        channel.setUserCallBack(userCallBackWrapper);
        MessageHandler.getInstance().init(activity);
        // With the terms agreed earlier, Whale, the device id and the game config all start before
        // the channel's onCreate.
        if (XGHelpUtils.isHadBeenAgree(activity)) {
            initWhaleSdk(activity);
            XGInfo.setXGDeviceId(activity);
            initXGOtherService(activity);
            channel.onCreate(activity);
        } else {
            // On a first start the channel's onCreate waits until Agree is pressed.
            showPrivacyDialog(activity, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    channel.onCreate(activity);
                }
            });
        }
        XGWatchDog.onEnd(XGAPI.XG_OnCreate);
    }

    public Activity getGameActivity() {
        return gameActivity;
    }

    public XGChannel getChannel() {
        return channel;
    }

    public void setUserCallBack(UserCallBack callBack) {
        userCallBackWrapper.setUserCallBack(callBack);
    }

    public void setXgGenericCallBack(XGGenericCallBack callBack) {
        gameGenericCallBack = callBack;
    }

    public XGGenericCallBack getXgGenericCallBack() {
        return genericCallBack;
    }

    public void login(Activity activity, String params) {
        XGWatchDog.onStart(XGAPI.XG_LOGIN);
        channel.login(activity, params);
        XGWatchDog.onEnd(XGAPI.XG_LOGIN);
    }

    public void logout(Activity activity, String params) {
        channel.logout(activity, params);
    }

    public void pay(Activity activity, PayInfo payInfo, PayCallBack callBack) {
        XGWatchDog.onStart(XGAPI.XG_PAY);
        // Each pay wraps the game's callback anew, so each result goes to the callback given with
        // that pay.
        channel.pay(activity, payInfo, new PayCallBackWrapper(callBack));
        XGWatchDog.onEnd(XGAPI.XG_PAY);
    }

    public void bindAccount(Activity activity, String params) {
        channel.bindAccount(activity, params);
    }

    public void deleteAccount() {
        channel.deleteAccount();
    }

    public void resetPassword() {
        channel.resetPassword();
    }

    public void onlineService() {
        channel.onlineService();
    }

    public void onEnterGame(RoleInfo roleInfo) {
        channel.onEnterGame(roleInfo);
    }

    public boolean isMethodSupported(String method) {
        return channel.isMethodSupported(method);
    }

    public Object handleOpenCall(String method, Object param, XGGenericCallBack callBack, String callBackParam) {
        return channel.handleOpenCall(method, param, callBack, callBackParam);
    }

    public void initWhaleSdk(Context context) {
        // Only the first call has an effect; later ones are ignored by WhaleSDK.init.
        WhaleSDK.instance().init(context, XGInfo.getXGAppId(), XGInfo.getChannelId());
    }

    public void initXGOtherService(Activity activity) {
        InitService.initSyveRioConfig(activity);
    }

    /**
     * Shows the privacy terms page (must run on the UI thread); listener runs after Agree.
     */
    public void showPrivacyDialog(Activity activity, View.OnClickListener listener) {
        PrivacyDialogView dialog = new PrivacyDialogView(activity);
        dialog.show();
        dialog.setAgreeButtonListener(listener);
    }

    /** The push registration's device token; with a logged-in player the push report starts. */
    public void dealWithDeviceToken(String token) {
        XGLog.i("push device token : " + token);
        deviceToken = token;
        startMsgPush();
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    /** A push message's custom content goes to the game's generic callback. */
    public void dealWithCustomMessage(String content) {
        XGLog.i("push custom message : " + content);
        // Sent through genericCallBack, so it is logged and reaches the game only once a callback
        // is set.
        genericCallBack.onXGGenericCallBack(XGErrorCode.SUCCESS, TAG_CUSTOM_MESSAGE, content);
    }

    /** A shown notification's custom content is kept (and logged). */
    public void dealWithNotificationMessage(String content) {
        XGLog.i("push notification message : " + content);
        notificationMessage = content;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    /** Reports the player and the device token to the push-data service once both are known. */
    private void startMsgPush() {
        String uid = AuthService.getUid();
        IMessageMonitor monitor = MessageHandler.getInstance().getMonitor();
        // A missing uid, token or monitor returns silently; the next login or token tries again.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(deviceToken) || monitor == null) {
            return;
        }
        // This can run more than once, on each login and each new token.
        monitor.onStartMsgPush(uid, deviceToken);
    }
}
