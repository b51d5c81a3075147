/*
 * Drives an analytics library through reflection, without any compile-time link to it. init posts
 * a setup task to the main looper that builds a config object, applies three settings and calls
 * the library's static init. It then posts onResume to run 3 seconds later. Once isInitSuccess is
 * true, getDeviceId, onEventRegister, onEventPurchase, onResume and onPause each post a task to
 * the same handler that looks up one static method by name and invokes it. Calls made before setup
 * succeeds are logged and dropped, not queued, and reflection failures are only logged or printed.
 */
package com.fenredor.data.client.whalesdk.impl.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.fenredor.data.client.whalesdk.impl.WhaleSDKRemoteConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class OceanReflectUtil {
    private static final String TAG = "OceanReflectUtil";
    /**
     * Set only after the library's init returns without throwing. It is volatile because callers
     * may read it from threads other than the main thread, where it is written.
     */
    private volatile boolean isInitSuccess = false;
    private String appId = "";
    private String channel = "";

    private OceanReflectUtil() {
    }

    private static volatile OceanReflectUtil sInstance;

    /**
     * Created by init on the main looper. It stays null until init passes its guards, and every
     * event method returns early while it is null.
     */
    private Handler handler;

    public static OceanReflectUtil getInstance() {
        if (sInstance == null) {
            synchronized (OceanReflectUtil.class) {
                if (sInstance == null) {
                    sInstance = new OceanReflectUtil();
                }
            }
        }
        return sInstance;
    }

    public void init(Context context) {
        if (isInitSuccess) {
            Log.d(TAG, "init: already init");
            return;
        }
        if (context == null) {
            return;
        }
        Log.d(TAG, "init");

        // Each call that gets past the guards makes a new handler and replaces the previous one.
        // All of them post to the main looper, so tasks still run in posting order.
        handler = new Handler(Looper.getMainLooper());
        // The app id and channel are read from remote config when the task runs, not when init is
        // called.
        handler.post(() -> initOcean(context, WhaleSDKRemoteConfig.getInstance().getOceanAppId(), WhaleSDKRemoteConfig.getInstance().getOceanChannel()));
        // onResume checks the flag when this delayed task runs. Because setup was posted first on
        // the same looper, it has already finished by then, so the resume goes through only if
        // setup succeeded.
        handler.postDelayed(() -> onResume(context), 3000);
    }

    private void initOcean(Context context, String appId, String channel) {
        // A second init posted before the first task ran finds the library initialised.
        if (isInitSuccess) {
            return;
        }
        // TextUtils.isEmpty is true for both null and "". The flag stays false, so a later init
        // call can try again.
        if (TextUtils.isEmpty(appId)) {
            Log.w(TAG, "initOcean: appId is null");
            return;
        }
        try {
            Class initConfigClass = Class.forName("com.bytedance.applog.InitConfig");
            if (initConfigClass == null) {
                Log.w(TAG, "initOcean: initConfigClass is null");
                return;
            }
            Constructor constructor = initConfigClass.getDeclaredConstructor(String.class, String.class);
            if (constructor == null) {
                Log.w(TAG, "initOcean: constructor is null");
                return;
            }
            Object initConfigObject = constructor.newInstance(appId, channel);
            if (initConfigObject == null) {
                Log.w(TAG, "initOcean: initConfigObject is null");
                return;
            }

            // getDeclaredMethod throws NoSuchMethodException rather than returning null, so a
            // missing setter ends setup in the catch below with the flag still false.
            Method setUriConfigMethod = initConfigClass.getDeclaredMethod("setUriConfig", int.class);
            if (setUriConfigMethod == null) {
                Log.w(TAG, "initOcean: setUriConfigMethod is null");
            } else {
                setUriConfigMethod.invoke(initConfigObject, 0);
            }

            Method setEnablePlayMethod = initConfigClass.getDeclaredMethod("setEnablePlay", boolean.class);
            if (setEnablePlayMethod == null) {
                Log.w(TAG, "initOcean: setEnablePlayMethod is null");
            } else {
                setEnablePlayMethod.invoke(initConfigObject, true);
            }

            Method setAutoStartMethod = initConfigClass.getDeclaredMethod("setAutoStart", boolean.class);
            if (setAutoStartMethod == null) {
                Log.w(TAG, "initOcean: setAutoStartMethod is null");
            } else {
                setAutoStartMethod.invoke(initConfigObject, true);
            }

            final Class appLogClass = Class.forName("com.bytedance.applog.AppLog");
            if (appLogClass == null) {
                Log.w(TAG, "initOcean: appLogClass is null");
                return;
            }
            Method initMethod = appLogClass.getDeclaredMethod("init", Context.class, initConfigClass);
            if (initMethod == null) {
                Log.w(TAG, "initOcean: initMethod is null");
                return;
            }
            // The null receiver works because Method.invoke ignores the receiver for static
            // methods.
            initMethod.invoke(null, context, initConfigObject);

            isInitSuccess = true;

        } catch (Throwable throwable) {
            // Any reflection or library failure lands here with the flag left false, so a later
            // init call retries the whole setup.
            Log.w(TAG, "initOcean: " + throwable.toString());
        }
    }

    /**
     * The listener is called on the main thread and only if the lookup succeeds. It is never
     * called when the early checks or the reflection fail.
     */
    public void getDeviceId(OnDeviceIdListener listener) {
        if (!isInitSuccess) {
            Log.d(TAG, "getDeviceId: isInitSuccess is false");
            return;
        }
        if (handler == null) {
            Log.d(TAG, "getDeviceId: handler is null");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final Class appLogClass = Class.forName("com.bytedance.applog.AppLog");
                    if (appLogClass == null) {
                        Log.d(TAG, "getDeviceId: appLogClass is null");
                        return;
                    }
                    Method getDidMethod = appLogClass.getDeclaredMethod("getDid");
                    if (getDidMethod == null) {
                        Log.d(TAG, "getDeviceId: getDidMethod is null");
                        return;
                    }
                    Object did = getDidMethod.invoke(null);
                    Log.d(TAG, "getDeviceId: " + did);
                    if (listener != null) {
                        // The library's return value is cast to String. A value of any other type
                        // throws, and the catch below only prints it.
                        listener.onDeviceId((String) did);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
    }

    // 注册
    public void onEventRegister(String registerChannel, boolean success) {
        // The channel and flag are captured now, but they are passed to the library only when the
        // posted task runs.
        if (!isInitSuccess) {
            Log.w(TAG, "onEventRegister: isInitSuccess is false");
            return;
        }
        if (handler == null) {
            Log.w(TAG, "onEventRegister: handler is null");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final Class gameReportHelperClass = Class.forName("com.bytedance.applog.GameReportHelper");
                    if (gameReportHelperClass == null) {
                        Log.w(TAG, "onEventRegister: gameReportHelperClass is null");
                        return;
                    }
                    // Looked up again on each call. The parameter types must match a static
                    // onEventRegister(String, boolean) exactly.
                    Method registerMethod = gameReportHelperClass.getDeclaredMethod("onEventRegister", String.class, boolean.class);
                    if (registerMethod == null) {
                        Log.w(TAG, "onEventRegister: registerMethod is null");
                        return;
                    }
                    registerMethod.invoke(null, registerChannel, success);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
    }

    // 付费
    public void onEventPurchase(String type, String name, String id, int count, String payChannel, String moneyType, boolean success, int price) {
        // The eight arguments are forwarded in the same order to a static method with an identical
        // signature. count and price are boxed as Integer and success as Boolean, then unboxed by
        // Method.invoke.
        if (!isInitSuccess) {
            Log.w(TAG, "onEventPurchase: isInitSuccess is false");
            return;
        }
        if (handler == null) {
            Log.w(TAG, "onEventPurchase: handler is null");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final Class gameReportHelperClass = Class.forName("com.bytedance.applog.GameReportHelper");
                    if (gameReportHelperClass == null) {
                        Log.w(TAG, "onEventPurchase: gameReportHelperClass is null");
                        return;
                    }
                    Method purchaseMethod = gameReportHelperClass.getDeclaredMethod("onEventPurchase", String.class, String.class, String.class,
                            int.class, String.class, String.class, boolean.class, int.class);
                    if (purchaseMethod == null) {
                        Log.w(TAG, "onEventPurchase: purchaseMethod is null");
                        return;
                    }
                    purchaseMethod.invoke(null, type, name, id, count, payChannel, moneyType, success, price);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
    }

    /**
     * Also scheduled by init 3 seconds after setup. Callers may call it again on each resume of
     * their own screens.
     */
    public void onResume(Context context) {
        if (!isInitSuccess) {
            Log.w(TAG, "onResume: isInitSuccess is false");
            return;
        }
        if (handler == null) {
            Log.w(TAG, "onResume: handler is null");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final Class appLogClass = Class.forName("com.bytedance.applog.AppLog");
                    if (appLogClass == null) {
                        Log.w(TAG, "onResume: appLogClass is null");
                        return;
                    }
                    // getMethod finds only public methods, but it also searches superclasses,
                    // unlike the getDeclaredMethod lookups used elsewhere in this class.
                    Method onResumeMethod = appLogClass.getMethod("onResume", Context.class);
                    if (onResumeMethod == null) {
                        Log.w(TAG, "onResume: onResumeMethod is null");
                    } else {
                        onResumeMethod.invoke(null, context);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
    }

    /**
     * Mirrors onResume and has the same guards. It is dropped entirely if it is called before
     * setup succeeds.
     */
    public void onPause(Context context) {
        if (!isInitSuccess) {
            Log.w(TAG, "onPause: isInitSuccess is false");
            return;
        }
        if (handler == null) {
            Log.w(TAG, "onPause: handler is null");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final Class appLogClass = Class.forName("com.bytedance.applog.AppLog");
                    if (appLogClass == null) {
                        Log.w(TAG, "onPause: appLogClass is null");
                        return;
                    }
                    Method onPauseMethod = appLogClass.getMethod("onPause", Context.class);
                    if (onPauseMethod == null) {
                        Log.w(TAG, "onPause: onPauseMethod is null");
                    } else {
                        onPauseMethod.invoke(null, context);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
    }


    private class ILoggerHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                if ("log".equals(method.getName())) {
                    Log.d(TAG, "log: " + (String) args[0]);
                    Throwable throwable = (Throwable) args[1];
                    if (throwable != null) {
                        throwable.printStackTrace();
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return null;
        }
    }


    /**
     * Receives the id returned by the library's getDid on the main thread, and possibly null if
     * the library returns null.
     */
    public interface OnDeviceIdListener {
        public void onDeviceId(String deviceId);
    }

}
