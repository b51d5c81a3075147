/*
 * Configures the push SDK and starts device registration; it is called from
 * MessageApplicationHandler once privacy consent exists and from MessageActivityHandler.enable.
 * The registration result arrives asynchronously and is written into the activity handler's flags,
 * and on success the token is passed on to SYVERIO.
 */
package com.syverio.message.impl;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.syverio.client.api.SYVERIO;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.message.api.MessageHandler;

public class PushHelper {

    /**
     * Names of config values read through XGInfo.getValue for the two vendor push channels.
     */
    private static final String KEY_MI_PUSH_APP_ID = "MI_APPID";
    private static final String KEY_MI_PUSH_APP_KEY = "MI_APPKEY";
    private static final String KEY_OPPO_APP_KEY = "OPPO_APPKEY";
    private static final String KEY_OPPO_APP_SECRET = "OPPO_SECRETKEY";

    public static void init(Context context) {
        XGPushConfig.enableDebug(context, true);
        XGPushConfig.enablePullUpOtherApp(context, false);
        XGPushConfig.enableOtherPush(context, true);
        // Each vendor channel is configured only when both of its values are non-empty; a missing
        // one skips that channel without error.
        if (!TextUtils.isEmpty(XGInfo.getValue(KEY_MI_PUSH_APP_ID)) && !TextUtils.isEmpty(XGInfo.getValue(KEY_MI_PUSH_APP_KEY))) {
            XGPushConfig.setMiPushAppId(context, XGInfo.getValue(KEY_MI_PUSH_APP_ID));
            XGPushConfig.setMiPushAppKey(context, XGInfo.getValue(KEY_MI_PUSH_APP_KEY));
            XGLog.i("init mi push");
        }
        if (!TextUtils.isEmpty(XGInfo.getValue(KEY_OPPO_APP_KEY)) && !TextUtils.isEmpty(XGInfo.getValue(KEY_OPPO_APP_SECRET))) {
            XGPushConfig.setOppoPushAppId(context, XGInfo.getValue(KEY_OPPO_APP_KEY));
            XGPushConfig.setOppoPushAppKey(context, XGInfo.getValue(KEY_OPPO_APP_SECRET));
            XGLog.i("init oppo push");
        }
        XGLog.i("registerPush start");
        XGPushManager.registerPush(context, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                XGLog.d("注册成功，设备token为：" + data);
                // The cast requires the activity handler held by MessageHandler to be this
                // package's MessageActivityHandler; any other type throws ClassCastException
                // inside the callback.
                MessageActivityHandler activityHandler = (MessageActivityHandler) MessageHandler.getInstance().getActivityHandler();
                activityHandler.setEnabled(true);
                activityHandler.setRegistered(true);
                // The token object from the SDK is turned into text with toString before it is
                // forwarded.
                SYVERIO.getInstance().dealWithDeviceToken(data.toString());
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                XGLog.d("注册失败，错误码：" + errCode + ",错误信息：" + msg);
                MessageActivityHandler activityHandler = (MessageActivityHandler) MessageHandler.getInstance().getActivityHandler();
                activityHandler.setEnabled(false);
                activityHandler.setRegistered(false);
            }
        });
        XGLog.i("registerPush end");
    }
}
