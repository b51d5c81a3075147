/*
 * Sends app events to the GDTAction and ActionUtils classes through reflection, so this class
 * compiles and runs whether or not those classes are present. init posts a start-up task to the
 * main thread, which reads the action set id and secret key from WhaleSDKRemoteConfig and calls
 * GDTAction.init; when that call returns, isInitSuccess is set and a START_APP action is posted at
 * once. onRegister, onLogin, onPurchase and onResume each check the flag and the handler, then
 * post a reflective call to the main looper, so the library is only called on the main thread and
 * in posting order. Events sent before initialisation finishes are dropped rather than queued.
 * Failures inside a posted task are caught there and only logged or printed.
 */
package com.fenredor.data.client.whalesdk.impl.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.fenredor.data.client.whalesdk.impl.WhaleSDKRemoteConfig;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class GDTReflectUtil {
    private final static String TAG = "GDTReflectUtil";

    /**
     * Created lazily by getInstance, which is the only way to get an instance because the
     * constructor is private.
     */
    private static GDTReflectUtil instance = null;

    private GDTReflectUtil() {

    }

    /**
     * Written by initGDT on the main thread and read by callers on any thread; volatile makes the
     * write visible to those callers.
     */
    private volatile boolean isInitSuccess = false;

    /**
     * Double-checked: the class lock is taken only while instance is still null, so later calls
     * return without locking.
     */
    public static GDTReflectUtil getInstance() {
        if (instance == null) {
            synchronized (GDTReflectUtil.class) {
                if (instance == null) {
                    instance = new GDTReflectUtil();
                }
            }
        }

        return instance;
    }

    /**
     * Null until init passes its checks, which is why every event method also tests it before
     * posting.
     */
    private Handler handler;

    /**
     * Returns at once if already initialised or if context is null. The id and key are read inside
     * the posted task, so their values at run time are used, not their values when init is called.
     */
    public void init(final Context context) {
        if (isInitSuccess) {
            Log.d(TAG, "init: already init");
            return;
        }

        if (null == context) {
            return;
        }

        Log.d(TAG, "init");

        // Each init call that passes the checks replaces the handler, but every handler targets
        // the same main looper, so posted tasks keep their order.
        handler = new Handler(Looper.getMainLooper());
        handler.post(() -> initGDT(context, WhaleSDKRemoteConfig.getInstance().getGDTActionSetId(), WhaleSDKRemoteConfig.getInstance().getGDTSecretKey()));
    }

    /**
     * Runs on the main thread. Any early return leaves isInitSuccess false, so a later init call
     * can try again.
     */
    private void initGDT(Context context, String gdtActionSetId, String gdtSecretKey) {
        // A second init posted before the first task ran finds the library initialised.
        if (isInitSuccess) {
            return;
        }

        // An empty id or key means there is nothing to initialise with; the flag stays false and
        // every event method keeps dropping calls.
        if (TextUtils.isEmpty(gdtActionSetId)) {
            Log.w(TAG, "initGDT: gdtActionSetId is null");
            return;
        }

        if (TextUtils.isEmpty(gdtSecretKey)) {
            Log.w(TAG, "initGDT: gdtSecretKey is null");
            return;
        }

        try {
            Class<?> gdtActionClass = Class.forName("com.qq.gdt.action.GDTAction");
            if (null == gdtActionClass) {
                Log.w(TAG, "initGDT: gdtActionClass is null");
                return;
            }

            // getDeclaredMethod looks only at methods declared on GDTAction itself, with exactly
            // the parameters (Context, String, String).
            Method initMethod = gdtActionClass.getDeclaredMethod("init", Context.class, String.class, String.class);
            if (null == initMethod) {
                Log.w(TAG, "initGDT: initMethod is null");
                return;
            }

            // A static method, so the receiver is null. The flag is set only if this call returns
            // normally; a thrown exception goes to the catch and leaves it false.
            initMethod.invoke(null, context, gdtActionSetId, gdtSecretKey);
            isInitSuccess = true;

            // The flag is now true, so the START_APP check passes. The action is posted and runs
            // after the current task.
            onResume();
        } catch (Throwable throwable) {
            Log.w(TAG, "initGDT: " + throwable.toString());
        }
    }

    /**
     * Public, so callers can log START_APP again after start-up; it is dropped if initialisation
     * has not succeeded.
     */
    public void onResume() {
        logAction("START_APP");
    }

    /**
     * method and success go unchanged to the static ActionUtils.onRegister(String, boolean).
     */
    public void onRegister(String method, boolean success) {
        if (!isInitSuccess) {
            Log.w(TAG, "onRegister: isInitSuccess is false");
            return;
        }

        if (null == handler) {
            Log.w(TAG, "onRegister: handler is null");
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> actionUtilsClass = Class.forName("com.qq.gdt.action.ActionUtils");
                    if (null == actionUtilsClass) {
                        Log.w(TAG, "onRegister: actionUtilsClass is null");
                        return;
                    }

                    // getMethod finds only public methods, including inherited ones. boolean.class
                    // matches the primitive parameter, and invoke unboxes the captured value.
                    Method onRegisterMethod = actionUtilsClass.getMethod("onRegister", String.class, boolean.class);
                    if (null == onRegisterMethod)
                        return;

                    onRegisterMethod.invoke(null, method, success);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
    }

    public void onLogin(String method, boolean success) {
        if (!isInitSuccess) {
            Log.w(TAG, "onLogin: isInitSuccess is false");
            return;
        }

        if (null == handler) {
            Log.w(TAG, "onLogin: handler is null");
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> actionUtilsClass = Class.forName("com.qq.gdt.action.ActionUtils");
                    if (null == actionUtilsClass) {
                        Log.w(TAG, "onLogin: actionUtilsClass is null");
                        return;
                    }

                    Method onLoginMethod = actionUtilsClass.getMethod("onLogin", String.class, boolean.class);
                    if (null == onLoginMethod)
                        return;

                    onLoginMethod.invoke(null, method, success);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
    }

    /**
     * The eight arguments are passed in this order to ActionUtils.onPurchase. number and value
     * stay ints, so the signature looked up below must match exactly.
     */
    public void onPurchase(String type, String name, String id, int number, String channel, String currency, int value, boolean success) {
        if (!isInitSuccess) {
            Log.w(TAG, "onPurchase: isInitSuccess is false");
            return;
        }

        if (null == handler) {
            Log.w(TAG, "onPurchase: handler is null");
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> actionUtilsClass = Class.forName("com.qq.gdt.action.ActionUtils");
                    if (null == actionUtilsClass) {
                        Log.w(TAG, "onPurchase: actionUtilsClass is null");
                        return;
                    }

                    Method onPurchaseMethod = actionUtilsClass.getMethod("onPurchase", String.class, String.class, String.class,int.class, String.class, String.class, int.class, boolean.class);
                    if (null == onPurchaseMethod)
                        return;

                    onPurchaseMethod.invoke(null, type, name, id, number, channel, currency, value, success);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
    }

    /**
     * Passing null selects the one-argument logAction overload in the posted task.
     */
    private void logAction(String actionName) {
        logAction(actionName, null);
    }

    private void logAction(String actionName, JSONObject actionParam) {
        if (!isInitSuccess) {
            Log.w(TAG, "logAction: isInitSuccess is false");
            return;
        }

        if (null == handler) {
            Log.w(TAG, "logAction: handler is null");
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> gdtActionClass = Class.forName("com.qq.gdt.action.GDTAction");
                    if (null == gdtActionClass) {
                        Log.w(TAG, "logAction: gdtActionClass is null");
                        return;
                    }

                    // A null actionParam calls logAction(String). Otherwise logAction(String,
                    // JSONObject) is called, and the JSONObject is passed as is.
                    if (null == actionParam) {
                        Method logActionMethod = gdtActionClass.getMethod("logAction", String.class);
                        if (null == logActionMethod) {
                            Log.w(TAG, "logAction: logActionMethod is null");
                            return;
                        }

                        logActionMethod.invoke(null, actionName);
                    } else {
                        Method logActionMethod = gdtActionClass.getMethod("logAction", String.class, JSONObject.class);
                        if (null == logActionMethod) {
                            Log.w(TAG, "logAction: logActionMethod is null");
                            return;
                        }

                        logActionMethod.invoke(null, actionName, actionParam);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
    }
}
