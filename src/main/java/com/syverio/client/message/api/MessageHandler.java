package com.syverio.client.message.api;

import android.app.Activity;

import com.fenredor.data.client.whalesdk.impl.WhaleSDK;
import com.syverio.client.api.entity.PushInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.api.utils.XGWhaleUtils;
import com.syverio.client.message.callback.IMessageMonitor;

/**
 * The SDK's registry of the push module: the application handler, the activity handler and the
 * monitor. The module's classes are found by name, so this package does not depend on them.
 */
public class MessageHandler {

    private static final String APPLICATION_HANDLER_CLASS = "com.syverio.message.impl.MessageApplicationHandler";
    private static final String ACTIVITY_HANDLER_CLASS = "com.syverio.message.impl.MessageActivityHandler";
    private static final String MONITOR_CLASS = "com.syverio.message.impl.MessageMonitor";

    /**
     * volatile so the double-checked getInstance never hands another thread a partly built
     * instance.
     */
    private static volatile MessageHandler instance;

    private IMessageApplicationHandler applicationHandler;
    private IMessageActivityHandler activityHandler;
    private IMessageMonitor monitor;

    private MessageHandler() {
    }

    public static MessageHandler getInstance() {
        if (instance == null) {
            synchronized (MessageHandler.class) {
                // The second check under the lock makes two threads that passed the first check
                // create only one instance.
                if (instance == null) {
                    instance = new MessageHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Registers the push module's handlers and monitor (once), then configures the application
     * handler with the activity's application and the activity handler with the activity.
     */
    public synchronized void init(Activity activity) {
        XGLog.d("message handler init start");
        // Each piece is created only while still null, so a repeated init reuses it. A class that
        // failed to load stays null and is tried again on the next init.
        if (applicationHandler == null) {
            applicationHandler = (IMessageApplicationHandler) newInstance(APPLICATION_HANDLER_CLASS);
        }
        if (activityHandler == null) {
            activityHandler = (IMessageActivityHandler) newInstance(ACTIVITY_HANDLER_CLASS);
        }
        if (monitor == null) {
            monitor = (IMessageMonitor) newInstance(MONITOR_CLASS);
        }
        // This check runs after creation, so a null activity still registers the handlers and
        // monitor but configures neither handler.
        if (activity == null) {
            XGLog.e("message handler init activity is null");
            return;
        }
        // A handler whose class could not be created is null here and is skipped.
        if (applicationHandler != null) {
            applicationHandler.configApplication(activity.getApplication());
        }
        if (activityHandler != null) {
            activityHandler.configActivity(activity);
        }
        XGLog.d("message handler init end");
    }

    /**
     * Needs a public no-argument constructor. Throwable is caught, so a missing class or a failing
     * constructor only logs and yields null instead of ending init.
     */
    private static Object newInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (Throwable e) {
            XGLog.e("message handler can not create " + className + ", msg = " + e.getMessage());
            return null;
        }
    }

    /**
     * Null until init has run and the class was found.
     */
    public IMessageActivityHandler getActivityHandler() {
        return activityHandler;
    }

    public IMessageMonitor getMonitor() {
        return monitor;
    }

    /** Each push event the monitor sees (received, opened, dismissed) goes on to Whale as one event. */
    public void onPushMessage(PushInfo pushInfo) {
        // A null pushInfo is dropped without a log.
        if (pushInfo == null) {
            return;
        }
        XGLog.i("on push message, msgType : " + pushInfo.getMsgType());
        WhaleSDK.instance().onPushMessage(XGWhaleUtils.getWhalePushInfoFromXGPushInfo(pushInfo));
    }
}
