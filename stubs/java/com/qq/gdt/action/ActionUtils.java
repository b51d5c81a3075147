// Stand-in for the GDT (Tencent ads) action-reporting library's ActionUtils, reached by reflection
// from GDTReflectUtil. Each report is kept in GDTAction.calls once GDTAction.init has run.
package com.qq.gdt.action;

public class ActionUtils {

    public static void onLogin(String method, boolean success) {
        keep("onLogin", method, success);
    }

    public static void onPurchase(String type, String name, String id, int number, String channel,
                                  String currency, int value, boolean success) {
        keep("onPurchase", type, name, id, number, channel, currency, value, success);
    }

    private static void keep(String method, Object... args) {
        if (GDTAction.actionSetId == null) {
            return;
        }
        Object[] call = new Object[args.length + 1];
        call[0] = method;
        System.arraycopy(args, 0, call, 1, args.length);
        GDTAction.calls.add(call);
    }
}
