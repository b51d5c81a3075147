package com.fenredor.data.client.utils;

import android.util.Log;

/**
 * Logcat writer for the Whale SDK classes; every message goes out under "WhaleSDK" with the
 * owner's name in front of it.
 */
public class Logger {
    /**
     * All instances share this one tag, so filtering logcat on "WhaleSDK" shows every owner.
     */
    private static final String TAG = "WhaleSDK";

    private final String name;

    public Logger(String name) {
        this.name = name;
    }

    public void d(String msg) {
        // With name "WhaleSDK", d("init") writes "WhaleSDK: init" at debug level.
        Log.d(TAG, name + ": " + msg);
    }

    public void i(String msg) {
        Log.i(TAG, name + ": " + msg);
    }

    public void w(String msg) {
        Log.w(TAG, name + ": " + msg);
    }

    public void e(String msg) {
        Log.e(TAG, name + ": " + msg);
    }

    public void e(String msg, Throwable t) {
        Log.e(TAG, name + ": " + msg, t);
    }
}
