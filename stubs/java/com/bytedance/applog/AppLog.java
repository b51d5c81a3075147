// Stand-in for the AppLog (Ocean Engine attribution) library's AppLog, reached by reflection from
// OceanReflectUtil. It takes the calls and keeps them.
package com.bytedance.applog;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppLog {
    /** Every call taken after init, in order: {method name, arguments...}; GameReportHelper adds here too. */
    public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

    static volatile InitConfig config;

    public static void init(Context context, InitConfig initConfig) {
        config = initConfig;
        calls.add(new Object[]{"init", initConfig.getAid(), initConfig.getChannel()});
    }

    public static void onResume(Context context) {
        keep("onResume");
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
