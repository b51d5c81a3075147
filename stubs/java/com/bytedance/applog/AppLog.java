// Stand-in for the AppLog (Ocean Engine attribution) library's AppLog, reached by reflection from
// OceanReflectUtil. It takes the calls and keeps them; init gives this install a device id.
package com.bytedance.applog;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class AppLog {
    /** Every call taken after init, in order: {method name, arguments...}; GameReportHelper adds here too. */
    public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

    static volatile InitConfig config;
    private static volatile String did;

    public static void init(Context context, InitConfig initConfig) {
        if (context == null || initConfig == null) {
            throw new IllegalArgumentException("context and config are required");
        }
        config = initConfig;
        if (did == null) {
            did = UUID.randomUUID().toString();
        }
        calls.add(new Object[]{"init", initConfig.getAid(), initConfig.getChannel()});
    }

    public static String getDid() {
        return did;
    }

    public static void onResume(Context context) {
        keep("onResume");
    }

    public static void onPause(Context context) {
        keep("onPause");
    }

    static void keep(String method, Object... args) {
        if (config == null) {
            return;
        }
        Object[] call = new Object[args.length + 1];
        call[0] = method;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
    }
}
