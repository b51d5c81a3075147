/*
 * Handles callbacks from the Tencent push SDK by extending XGPushBaseReceiver, which calls the
 * overridden methods as events arrive. Custom text messages with non-empty custom content go to
 * the SYVERIO singleton and, if the static listener is set, are also forwarded as a JSON string
 * built by toMessageJson. Shown and dismissed notifications are passed to the MessageHandler
 * monitor, and shown ones also go to SYVERIO. The registration, tag, account and query callbacks
 * only log their outcome.
 */
package com.syverio.message.impl.receiver;

import android.content.Context;

import com.tencent.android.tpush.NotificationAction;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.syverio.client.api.SYVERIO;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.message.api.MessageConstants;
import com.syverio.client.message.api.MessageHandler;
import com.syverio.client.message.unity3d.IMessageReceiveListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends XGPushBaseReceiver {

    /**
     * Static, so one listener is shared by every receiver instance the system creates; while null,
     * custom messages reach only SYVERIO.
     */
    private static IMessageReceiveListener listener;

    // 在这里接收消息
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {

        // This prefixed toString of the message is both logged and sent as the JSON "text" field,
        // so the listener gets this string rather than the bare message body.
        String msgInfo = "收到消息:" + message.toString();

        String content = message.getCustomContent();
        String title = message.getTitle();

        // A message with null or empty custom content is only logged; neither SYVERIO nor the
        // listener sees it.
        if (content != null && content.length() != 0) {
            SYVERIO.getInstance().dealWithCustomMessage(content);

            if (listener != null) {
                // The extras map is always empty here, so the JSON always carries "extra": {}.
                listener.onReceiveCustomMessage(toMessageJson(title, msgInfo, content, new HashMap<String, String>()));
            }
        }

        XGLog.i(msgInfo);
    }

    @Override
    public void onNotificationShowedResult(Context context, XGPushShowedResult notifiShowedRlt) {

        // Either argument being null makes the callback a no-op, with no log and no monitor
        // update.
        if (context == null || notifiShowedRlt == null) {

            return;
        }

        XGLog.i("您有1条新消息, 通知被展示 ， " + notifiShowedRlt.toString() + ", PushChannel:" + notifiShowedRlt.getPushChannel());

        //非静默消息处理
        String content = notifiShowedRlt.getCustomContent();
        // Unlike onTextMessage, the custom content is passed on without an emptiness check.
        SYVERIO.getInstance().dealWithNotificationMessage(content);

        MessageHandler.getInstance().getMonitor().onReceiveMessage(MessageConstants.MessageType.NOTIFICATION);
    }

    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult registerResult) {

        if (context == null || registerResult == null) {

            return;
        }

        String text = "";
        // Error code 0 means success; any other value is logged together with the result object.
        if (errorCode == 0) {
            text = "注册成功1. token：" + registerResult.getToken();
        } else {
            text = registerResult + "注册失败，错误码：" + errorCode;
        }

        XGLog.i(text);
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {

        if (context == null) {
            return;
        }

        String text = "反注册成功";
        if (errorCode != 0) {
            text = "反注册失败" + errorCode;
        }

        XGLog.i(text);
    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {

        if (context == null) {
            return;
        }

        String text = "\"" + tagName + "\"设置成功";
        if (errorCode != 0) {
            text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
        }

        XGLog.i("onSetTagResult " + text);
    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {

        if (context == null) {
            return;
        }

        String text = "\"" + tagName + "\"删除成功";
        if (errorCode != 0) {
            text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
        }

        XGLog.i("onDeleteTagResult = " + text);
    }

    @Override
    public void onSetAccountResult(Context context, int errorCode, String accountName) {
        XGLog.i("onSetAccountResult errorCode = " + errorCode + " account = " + accountName);

    }

    /**
     * Account deletion and attribute callbacks are accepted but ignored.
     */
    @Override
    public void onDeleteAccountResult(Context context, int errorCode, String accountName) {


    }

    @Override
    public void onSetAttributeResult(Context context, int errorCode, String attributeName) {

    }

    @Override
    public void onDeleteAttributeResult(Context context, int errorCode, String attributeName) {


    }

    @Override
    public void onQueryTagsResult(Context context, int errorCode,
                                  String data, String operateName) {

        // 获取标签、属性、别名的反馈
        XGLog.i("action - onQueryTagsResult, errorCode:" + errorCode + ", operateName:" + operateName + ", data: " + data);
    }

    @Override
    public void onNotificationClickedResult(Context context,
                                            XGPushClickedResult message) {
        if (context == null || message == null) {
            return;
        }

        String text = "";
        // Only the delete action reaches the monitor; a click is just logged, and any other action
        // type logs an empty string.
        if (message.getActionType() == NotificationAction.clicked.getType()) {
            // 通知在通知栏被点击啦。。。。。
            text = "通知被打开 :" + message;

        } else if (message.getActionType() == NotificationAction.delete.getType()) {
            // 通知被清除啦。。。。
            text = "通知被清除 :" + message;

            MessageHandler.getInstance().getMonitor().onDismissMessage(MessageConstants.MessageType.NOTIFICATION);
        }

        XGLog.i(text);
    }

    /**
     * Builds a JSON object with the keys title, text, custom and extra and returns it as a string.
     * org.json drops a key put with a null value, so a null title leaves out "title". Custom
     * content that is blank after trimming, such as "  ", becomes "". On a JSONException the error
     * is logged and whatever was already added is still returned.
     */
    private static String toMessageJson(String title, String msg, String custom, Map<String, String> extras) {

        JSONObject result = new JSONObject();
        try {
            result.put("title", title);
            result.put("text", msg);
            if (custom == null || custom.trim().length() == 0) {

                custom = "";
            }
            result.put("custom", custom);

            // A null extras map is replaced with an empty one, so "extra" is always an object.
            if (extras == null) {

                extras = new HashMap<String, String>();
            }
            result.put("extra", new JSONObject(extras));
        } catch (JSONException e) {
            XGLog.e("toResultJson error.", e);
        }

        return result.toString();
    }
}
