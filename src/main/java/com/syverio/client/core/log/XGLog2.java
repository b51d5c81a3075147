package com.syverio.client.core.log;

import com.syverio.client.api.utils.XGLog;

/**
 * The SDK's log with the module name in front of each line.
 */
public class XGLog2 {

    public static void i(String module, String msg) {
        // For example, module "pay" and msg "start" log "[pay] start".
        XGLog.i("[" + module + "] " + msg);
    }

    public static void e(String module, String msg) {
        XGLog.e("[" + module + "] " + msg);
    }
}
