// Stand-in for the push service's client library (com.tencent.android.tpush), which is not served:
// the base of the app's push receiver. The push service reaches the app with broadcasts:
// ACTION_PUSH_MESSAGE carries a message (a notification, which the library shows and reports,
// or a pass-through text message); ACTION_FEEDBACK carries the outcome of the library's
// operations and what the user did with a shown notification (its content and delete intents).
package com.tencent.android.tpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.xg.vip.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.xg.vip.action.FEEDBACK";

    /** Message extras: "notification" or "text" (pass-through), id, title, content, custom content. */
    public static final String EXTRA_MESSAGE_TYPE = "messageType";
    public static final String MESSAGE_TYPE_NOTIFICATION = "notification";
    public static final String MESSAGE_TYPE_TEXT = "text";
    public static final String EXTRA_MSG_ID = "msgId";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_CUSTOM_CONTENT = "customContent";

    /** Feedback extras. */
    public static final String EXTRA_FEEDBACK_TYPE = "feedbackType";
    public static final String EXTRA_ERROR_CODE = "errorCode";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_ACTION_TYPE = "actionType";
    public static final String FEEDBACK_REGISTER = "register";
    public static final String FEEDBACK_UNREGISTER = "unregister";
    public static final String FEEDBACK_SET_TAG = "setTag";
    public static final String FEEDBACK_DELETE_TAG = "deleteTag";
    public static final String FEEDBACK_NOTIFICATION_ACTION = "notificationAction";

    /** Channel of messages that came through the push service itself (not a vendor channel). */
    public static final int PUSH_CHANNEL_OWN = 100;
    private static final String NOTIFICATION_CHANNEL = "tpush";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            long msgId = intent.getLongExtra(EXTRA_MSG_ID, 0);
            String title = intent.getStringExtra(EXTRA_TITLE);
            String content = intent.getStringExtra(EXTRA_CONTENT);
            String custom = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
            if (MESSAGE_TYPE_NOTIFICATION.equals(intent.getStringExtra(EXTRA_MESSAGE_TYPE))) {
                int id = showNotification(context, msgId, title, content, custom);
                onNotificationShowedResult(context, new XGPushShowedResult(msgId, title, content, custom, id, PUSH_CHANNEL_OWN));
            } else {
                onTextMessage(context, new XGPushTextMessage(title, content, custom));
            }
        } else if (ACTION_FEEDBACK.equals(intent.getAction())) {
            String type = intent.getStringExtra(EXTRA_FEEDBACK_TYPE);
            int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
            String data = intent.getStringExtra(EXTRA_DATA);
            if (FEEDBACK_REGISTER.equals(type)) {
                onRegisterResult(context, errorCode, new XGPushRegisterResult(data));
            } else if (FEEDBACK_UNREGISTER.equals(type)) {
                onUnregisterResult(context, errorCode);
            } else if (FEEDBACK_SET_TAG.equals(type)) {
                onSetTagResult(context, errorCode, data);
            } else if (FEEDBACK_DELETE_TAG.equals(type)) {
                onDeleteTagResult(context, errorCode, data);
            } else if (FEEDBACK_NOTIFICATION_ACTION.equals(type)) {
                onNotificationClickedResult(context, new XGPushClickedResult(intent.getLongExtra(EXTRA_MSG_ID, 0),
                        intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_CUSTOM_CONTENT),
                        intent.getIntExtra(EXTRA_ACTION_TYPE, -1)));
            }
        }
    }

    private int showNotification(Context context, long msgId, String title, String content, String custom) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = (int) (msgId & 0x7fffffff);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, "push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(actionIntent(context, id * 2, msgId, title, custom, NotificationAction.clicked))
                .setDeleteIntent(actionIntent(context, id * 2 + 1, msgId, title, custom, NotificationAction.delete));
        nm.notify(id, builder.build());
        return id;
    }

    private PendingIntent actionIntent(Context context, int requestCode, long msgId, String title, String custom, NotificationAction action) {
        Intent intent = new Intent(ACTION_FEEDBACK);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_FEEDBACK_TYPE, FEEDBACK_NOTIFICATION_ACTION);
        intent.putExtra(EXTRA_MSG_ID, msgId);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_CUSTOM_CONTENT, custom);
        intent.putExtra(EXTRA_ACTION_TYPE, action.getType());
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotificationShowedResult(Context context, XGPushShowedResult showedResult);

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult registerResult);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onSetAccountResult(Context context, int errorCode, String accountName);

    public abstract void onDeleteAccountResult(Context context, int errorCode, String accountName);

    public abstract void onSetAttributeResult(Context context, int errorCode, String attributeName);

    public abstract void onDeleteAttributeResult(Context context, int errorCode, String attributeName);

    public abstract void onQueryTagsResult(Context context, int errorCode, String data, String operateName);

    public abstract void onNotificationClickedResult(Context context, XGPushClickedResult message);
}
