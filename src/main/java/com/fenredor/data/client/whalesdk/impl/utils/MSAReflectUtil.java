/*
 * Reads the device's oaid from an identifier library that is found only by class name at run time,
 * and hands the result to one shared AppIdsUpdater listener. getOaid posts two tasks to the main
 * looper. The first builds a dynamic proxy for the library's listener interface and calls InitSdk
 * with it. The second checks 14 seconds later whether any outcome has been recorded. The proxy's
 * OnSupport callback reaches setOaid, which stores the static oaid and isSupport, marks the
 * singleton successful and notifies the listener, so the singleton must already exist before that
 * callback arrives.
 */
package com.fenredor.data.client.whalesdk.impl.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class MSAReflectUtil {
    private static final String TAG = "MSAReflectUtil";
    /**
     * Written both by the proxy handler and by setOaid. It is empty when the library reports no
     * support, and null before any callback.
     */
    public static String oaid;
    public static boolean isSupport;
    /**
     * These three codes and INIT_HELPER_CALL_ERROR are the InitSdk return values that getOaid
     * forwards straight to onError. Any other return value waits for the OnSupport callback.
     */
    public static final int INIT_ERROR_MANUFACTURER_NOSUPPORT = 1008611;
    public static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;
    public static final int INIT_ERROR_LOAD_CONFIGFILE = 1008613;
    public static final int INIT_HELPER_CALL_ERROR = 1008615;             // 反射调用出错
    public static final int INIT_HELPER_TIMEOUT_ERROR = 2000001;          // 调用mdid超时
    public static final int INIT_HELPER_FILE_FAIL_SDK = 2000002;          // 反射sdk找不到对应类
    public static final int INIT_HELPER_NULL_ERROR = 2000005;             // mdid调用失败结果返回null
    public static final int INIT_HELPER_FAIL_CONTEXT = 2000004;           // 传入的上下文不是Context

    private AppIdsUpdater listener = null;
    /**
     * Tells the delayed task whether getOaid reached an outcome. True stops the timeout error from
     * being reported.
     */
    private boolean isSuccess = false;
    public static MSAReflectUtil instance = null;

    public static MSAReflectUtil getInstance() {
        if (instance == null) {
            synchronized (MSAReflectUtil.class) {
                if (instance == null) {
                    instance = new MSAReflectUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the listener on the one shared instance, so the most recent caller receives every
     * later callback.
     */
    public static MSAReflectUtil getInstance(AppIdsUpdater lis) {
        instance = getInstance();
        instance.listener = lis;
        return instance;
    }

    private MSAReflectUtil() {

    }

    public void setListener(AppIdsUpdater lis) {
        listener = lis;
    }

    /**
     * The listener is always passed true as its first argument, even when isSupport_ is false, so
     * callers must read isSupport to learn whether the device is supported.
     */
    private static void setOaid(boolean isSupport_, String oaid_) {
        oaid = oaid_;
        isSupport = isSupport_;
        instance.isSuccess = true;
        if (instance.listener != null) {
            instance.listener.OnIdsAvalid(true, oaid_);
        }
    }


    public void getOaid(Context context) {
        Handler hd = new Handler(Looper.getMainLooper());
        hd.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The parameter is typed Context, so this test is true only when context is
                    // null.
                    if (!(context instanceof Context)) {
                        // Setting the flag here keeps the delayed task from also reporting a
                        // timeout for the same call.
                        isSuccess = true;
                        listener.onError(INIT_HELPER_FAIL_CONTEXT);
                        return;
                    }

                    // Clears any success left by an earlier call, so this call's timeout check
                    // starts fresh.
                    isSuccess = false;
                    Class idListenerClazz = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
                    if (idListenerClazz == null) {
                        isSuccess = true;
                        listener.onError(INIT_HELPER_FILE_FAIL_SDK);
                        return;
                    }

                    InvocationHandler invocationHandler = new IdentifyListenerHandler();
                    // The proxy implements the library's listener interface, and every call on it
                    // is routed to IdentifyListenerHandler.invoke.
                    Object identifyListener = Proxy.newProxyInstance(context.getClassLoader(),
                            new Class[]{idListenerClazz}, invocationHandler);

                    Class mdidSdkHelperClazz = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
                    if (mdidSdkHelperClazz == null) {
                        isSuccess = true;
                        listener.onError(INIT_HELPER_FILE_FAIL_SDK);
                        return;
                    }

                    Method initSdk = mdidSdkHelperClazz.getDeclaredMethod("InitSdk", Context.class, boolean.class, idListenerClazz);
                    if (initSdk == null) {
                        isSuccess = true;
                        listener.onError(INIT_HELPER_FILE_FAIL_SDK);
                        return;
                    }

                    // The class object is passed as the receiver, which Method.invoke ignores when
                    // the target method is static.
                    Object initResult = initSdk.invoke(mdidSdkHelperClazz, context, true, identifyListener);
                    Log.d(TAG, "InitSdk invoke result = " + initResult);
                    if (initResult == null) {
                        if (listener != null) {
                            listener.onError(INIT_HELPER_NULL_ERROR);
                        }
                        return;
                    }
                    // Unboxes an Integer result. A result of any other type throws
                    // ClassCastException, which the catch below only prints.
                    int result = (int) initResult;
                    if (result == INIT_ERROR_DEVICE_NOSUPPORT || result == INIT_ERROR_LOAD_CONFIGFILE
                            || result == INIT_ERROR_MANUFACTURER_NOSUPPORT || result == INIT_HELPER_CALL_ERROR) {
                        if (listener != null) listener.onError(result);
                        return;
                    }

                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });

        // 如果调用超过一定时间没回调，走监听的错误回调
        hd.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 14000 ms after getOaid on the main thread, and reports a timeout only if no
                // path has set isSuccess since the reset above.
                if (!isSuccess && listener != null) {
                    if (!isSuccess) listener.onError(INIT_HELPER_TIMEOUT_ERROR);
                }
            }
        }, 14000);
    }

    /**
     * Static, so it reaches shared state only through the static fields and the singleton instance
     * used by setOaid. Every call returns null.
     */
    static class IdentifyListenerHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                if ("OnSupport".equals(method.getName())) {
                    // The first argument of OnSupport is treated as a boxed Boolean for the
                    // support flag. The second, when present, is the supplier object that getOAID
                    // is called on.
                    if ((boolean) args[0]) {
                        Class idSupplierClass = null;
                        try {
                            idSupplierClass = Class.forName("com.bun.miitmdid.interfaces.IdSupplier");
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                        if (idSupplierClass == null) {
                            return null;
                        }
                        Method getOAID = idSupplierClass.getDeclaredMethod("getOAID");
                        // When true is reported with no supplier argument, nothing is stored and
                        // the listener is not called.
                        if (args.length > 1) {
                            oaid = (String) getOAID.invoke(args[1]);
                            Log.i(TAG, "oaid = " + oaid);
                            setOaid(true, oaid);
                        }
                    } else {
                        setOaid(false, "");
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return null;
        }
    }

    /**
     * OnIdsAvalid is called from setOaid. onError receives either an InitSdk result code or one of
     * the INIT_HELPER codes defined above.
     */
    public interface AppIdsUpdater {
        void OnIdsAvalid(boolean isVal, String id);

        void onError(int errorCode);
    }
}
