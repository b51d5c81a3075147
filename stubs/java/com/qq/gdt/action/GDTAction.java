// Stand-in for the GDT (Tencent ads) action-reporting library's GDTAction, reached by reflection
// from GDTReflectUtil. It takes the calls and keeps them; nothing leaves the device.
package com.qq.gdt.action;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class GDTAction {
    /** Every call taken, in order: {method name, arguments...}. */
    public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

    static volatile String actionSetId;

    public static void init(Context context, String userActionSetId, String appSecretKey) {
        if (context == null || userActionSetId == null || appSecretKey == null) {
            throw new IllegalArgumentException("context, action set id and secret key are required");
        }
        actionSetId = userActionSetId;
        calls.add(new Object[]{"init", userActionSetId, appSecretKey});
    }

    public static void logAction(String actionType) {
        logAction(actionType, null);
    }

    public static void logAction(String actionType, JSONObject actionParam) {
        if (actionSetId == null) {
            return;
        }
        calls.add(new Object[]{"logAction", actionType, actionParam});
    }
}
