// Stand-in for the push service's client library (com.tencent.android.tpush), which is not served:
// registration (a device token kept per install, handed to the callback; it fails without a
// network), unregistration and the device's tags, each followed by the library's feedback
// broadcast to the app's receiver. Callbacks run on the main thread, as posted work.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

public class XGPushManager {

    private static final String KEY_REGISTERED = "registered";
    private static final String KEY_TAGS = "tags";
    /** Error code the callback gets when there is no network to reach the push service. */
    public static final int ERROR_NETWORK = 10008;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void registerPush(Context context, final XGIOperateCallback callback) {
        final Context app = context.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFail(null, ERROR_NETWORK, "network unavailable");
                    }
                }
            });
            feedback(app, XGPushBaseReceiver.FEEDBACK_REGISTER, ERROR_NETWORK, null);
            return;
        }
        String token = XGPushConfig.getToken(app);
        if (token.isEmpty()) {
            byte[] bytes = new byte[20];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            token = sb.toString();
        }
        XGPushConfig.prefs(app).edit().putString(XGPushConfig.KEY_TOKEN, token).putBoolean(KEY_REGISTERED, true).apply();
        final String registered = token;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(registered, 0);
                }
            }
        });
        feedback(app, XGPushBaseReceiver.FEEDBACK_REGISTER, 0, token);
    }

    public static void unregisterPush(Context context, final XGIOperateCallback callback) {
        final Context app = context.getApplicationContext();
        XGPushConfig.prefs(app).edit().putBoolean(KEY_REGISTERED, false).apply();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(null, 0);
                }
            }
        });
        feedback(app, XGPushBaseReceiver.FEEDBACK_UNREGISTER, 0, null);
    }

    public static void appendTags(Context context, String operateName, Set<String> tags) {
        Set<String> all = getTags(context);
        all.addAll(tags);
        saveTags(context, all);
        feedback(context, XGPushBaseReceiver.FEEDBACK_SET_TAG, 0, operateName);
    }

    public static void delTags(Context context, String operateName, Set<String> tags) {
        Set<String> all = getTags(context);
        all.removeAll(tags);
        saveTags(context, all);
        feedback(context, XGPushBaseReceiver.FEEDBACK_DELETE_TAG, 0, operateName);
    }

    public static void clearAndAppendTags(Context context, String operateName, Set<String> tags) {
        saveTags(context, new HashSet<>(tags));
        feedback(context, XGPushBaseReceiver.FEEDBACK_SET_TAG, 0, operateName);
    }

    /** The tags the push service holds for this device. */
    public static Set<String> getTags(Context context) {
        return new HashSet<>(XGPushConfig.prefs(context).getStringSet(KEY_TAGS, new HashSet<String>()));
    }

    /** Whether this device is registered with the push service (false after unregisterPush). */
    public static boolean isRegistered(Context context) {
        return XGPushConfig.prefs(context).getBoolean(KEY_REGISTERED, false);
    }

    private static void saveTags(Context context, Set<String> tags) {
        XGPushConfig.prefs(context).edit().putStringSet(KEY_TAGS, tags).apply();
    }

    private static void feedback(Context context, String type, int errorCode, String data) {
        Intent intent = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK);
        intent.setPackage(context.getPackageName());
        intent.putExtra(XGPushBaseReceiver.EXTRA_FEEDBACK_TYPE, type);
        intent.putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, errorCode);
        intent.putExtra(XGPushBaseReceiver.EXTRA_DATA, data);
        context.sendBroadcast(intent);
    }
}
