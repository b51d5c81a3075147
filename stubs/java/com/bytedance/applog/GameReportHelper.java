// Stand-in for the AppLog (Ocean Engine attribution) library's GameReportHelper, reached by
// reflection from OceanReflectUtil. Each report is kept in AppLog.calls once AppLog.init has run.
package com.bytedance.applog;

public class GameReportHelper {

    public static void onEventRegister(String method, boolean isSuccess) {
        AppLog.keep("onEventRegister", method, isSuccess);
    }

    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean isSuccess, int amount) {
        AppLog.keep("onEventPurchase", type, name, id, num, channel, currency, isSuccess, amount);
    }
}
