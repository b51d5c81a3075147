/*
 * Declares the JNI entry points into the native_media library, which is loaded once when the class
 * is first used. NanoXPlayer calls the create, destroy, texture-lookup and frame-available
 * methods, the last two keyed by media ID.
 */
package com.fenredor.nanoxplayer;

import android.graphics.SurfaceTexture;

public class NativeMediaWrapper {
    static {
        System.loadLibrary("native_media");
    }

    public static native void nativeOnCreate();
    public static native void nativeOnDestroy();
    public static native void nativeDrawFrame(int mediaID);
    public static native void nativeSurfaceCreated();
    public static native void nativeSurfaceChanged(int width, int height);
    public static native SurfaceTexture nativeGetSurfaceTexture(int mediaID);
    public static native void nativeFrameAailable(int mediaID);
}
