package com.sydarex.androiddownload;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Started by AndroidApiSuppoort.RestartAPP just before the app's process ends: waits the delay
 * given in the intent ("Delayed", ms) and starts the launch activity of the package named in the
 * intent ("PackageName") again.
 */
public class RestartSelfService extends Service {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String packageName = intent.getStringExtra("PackageName");
        // Without a "Delayed" extra the wait is 2000 ms.
        long delayed = intent.getLongExtra("Delayed", 2000);
        // Posted to the main looper, so the launch runs in this service's process after the
        // calling process has gone.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
                if (launch != null) {
                    // NEW_TASK is required to start an activity from a service context.
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launch);
                } else {
                    Log.e("RestartSelfService", "no launch activity for " + packageName);
                }
                // stopSelf(startId) stops the service only if no newer start arrived in the
                // meantime.
                stopSelf(startId);
            }
        }, delayed);
        // Not restarted after being killed, so a null intent never reaches the code above.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
