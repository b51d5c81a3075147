/*
 * Reads the display cutout's safe insets for an activity's window, and can end the app after
 * starting a service. The cutout is looked up lazily by the first inset query and cached in a
 * field that both inset getters share. A null lookup is not cached, so later queries try again.
 * The restart path starts RestartSelfService with the package name and a delay, then kills the
 * current process.
 */
package com.sydarex.androiddownload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

public class AndroidApiSuppoort {

    /**
     * Cached cutout. It stays null below API 28, when the decor view reports no insets, or when
     * the window has no cutout.
     */
    DisplayCutout m_displayCutout = null;

    /**
     * The context must be an Activity, because it is cast to reach the window; any other Context
     * throws ClassCastException. When no insets are reported, the field is left unchanged.
     */
    private void  GetDisPlayCutout(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            View controlView =((Activity)context).getWindow().getDecorView();
            WindowInsets windowInset = controlView.getRootWindowInsets();// 挖孔屏需要找到控制挖孔区域的view
            if(windowInset != null) {
                m_displayCutout = windowInset.getDisplayCutout();
                if (m_displayCutout != null) {
                    Log.d("AndroidApiSuppoort", "**controlView**" + m_displayCutout.getBoundingRects());
                    Log.d("AndroidApiSuppoort", "**controlViewBottom**" + m_displayCutout.getSafeInsetBottom());
                    Log.d("AndroidApiSuppoort", "**controlViewLeft**" + m_displayCutout.getSafeInsetLeft());
                    Log.d("AndroidApiSuppoort", "**controlViewRight**" + m_displayCutout.getSafeInsetRight());
                    Log.d("AndroidApiSuppoort", "**controlViewTop**" + m_displayCutout.getSafeInsetTop());
                }
            }
        }
    }

    /**
     * Returns 0 below API 28 or when no cutout is found; otherwise returns the cached cutout's
     * left safe inset.
     */
    public int GetSafeInsetLeft(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (m_displayCutout == null) GetDisPlayCutout(context);
            if (m_displayCutout == null) return  0;
            return m_displayCutout.getSafeInsetLeft();
        }
        return 0;
    }

    /**
     * Works the same way as GetSafeInsetLeft for the right edge and shares the same cached cutout.
     */
    public int getSafeInsetRight(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (m_displayCutout == null) GetDisPlayCutout(context);
            if (m_displayCutout == null) return  0;
            return m_displayCutout.getSafeInsetRight();
        }
        return 0;
    }

    //重启应用
    public static void RestartAPP(Context cxt) {
        // The default delay of 2000 is passed unchanged as the Delayed extra.
        RestartAPP(cxt, 2000);
    }

    //重启应用
    public static void RestartAPP(Context cxt, long delayed) {
        // 启动一个服务，用于重启应用
        Intent intent = new Intent(cxt, RestartSelfService.class);
        intent.putExtra("PackageName", cxt.getPackageName());
        intent.putExtra("Delayed", delayed);

        // The service must be started before the kill below, while the process can still issue the
        // request.
        cxt.startService(intent);

        // 退出
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
