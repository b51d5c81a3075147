// Stand-in for the GDT (Tencent ads) action-reporting library's GDTAction, reached by reflection
// from GDTReflectUtil. It takes the calls and keeps them; nothing leaves the device.
package com.qq.gdt.action;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GDTAction {
    /** Every call taken, in order: {method name, arguments...}. */
    public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

    static volatile String actionSetId;

    public static void init(Context context, String userActionSetId, String appSecretKey) {
        actionSetId = userActionSetId;
        calls.add(new Object[]{"init", userActionSetId, appSecretKey});
    }

    public static void logAction(String actionType) {
        if (actionSetId == null) {
            return;
        }
        calls.add(new Object[]{"logAction", actionType});
    }
}
