/*
 * Application-side push setup. It stores the Application in a static field that the other handlers
 * read, then starts registration through PushHelper at once if the user has accepted the privacy
 * policy, or else polls on the main thread until they do.
 */
package com.syverio.message.impl;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.syverio.client.api.utils.XGHelpUtils;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.message.api.IMessageApplicationHandler;
import com.syverio.client.message.unity3d.IMessageReceiveListener;

public class MessageApplicationHandler implements IMessageApplicationHandler {
    /**
     * Wait in milliseconds between consent checks.
     */
    private static final long DELAY_DURATION = 2000;
    /**
     * Bound to the main looper, so each consent check and any delayed PushHelper.init run on the
     * main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until configApplication receives a non-null Application.
     */
    public static Application mApplication;

    @Override
    public void configApplication(Application app) {
        // A null app returns early without changing the stored Application or starting
        // registration.
        if (app == null) {
            XGLog.e("configApplication app object is null");
            return;
        }
        mApplication = app;
        XGLog.d("message handler config application start");

        try {
            if (XGHelpUtils.isHadBeenAgree(app)) { //如果已经同意隐私政策了，立即初始化
                XGLog.i("已经同意隐私协议，立即初始化");
                PushHelper.init(app);
            } else { // 如果没有同意，则延后初始化
                delayInit(app);
            }
        } catch (Exception e) {
            e.printStackTrace();
            XGLog.e("init push error, msg = " + e.getMessage());
        }

        XGLog.d("message handler config application end");
    }

    /**
     * 延后初始化sdk，定时检查用户是否已同意隐私协议
     *
     * @param app application
     */
    private void delayInit(final Application app) {
        XGLog.i("没有同意隐私协议，延后初始化");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (XGHelpUtils.isHadBeenAgree(app)) {
                    XGLog.i("用户最终同意了隐私条款，开始初始化");
                    try {
                        PushHelper.init(app);
                    } catch (Exception e) {
                        e.printStackTrace();
                        XGLog.e("init push error, msg = " + e.getMessage());
                    }
                } else {
                    XGLog.i("用户还没有同意，再次延时");
                    // Re-posts this same Runnable, so checks repeat every 2000 ms with no limit
                    // until consent is given; nothing cancels the chain.
                    mHandler.postDelayed(this, DELAY_DURATION);
                }
            }
        }, DELAY_DURATION);
    }

    @Override
    public void setMessageListener(IMessageReceiveListener iMessageListener) {
        //NO-OP
    }

}
