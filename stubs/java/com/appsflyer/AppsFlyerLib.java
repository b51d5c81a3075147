// Stand-in for the AppsFlyer attribution library (not served): takes the in-app events the gf SDK
// logs and keeps them, in order, in loggedEvents (each {name, values}), printing each one.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static final List<Object[]> loggedEvents = Collections.synchronizedList(new ArrayList<Object[]>());

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        loggedEvents.add(new Object[]{eventName, eventValues});
        System.out.println("AppsFlyerLib.logEvent: " + eventName + " " + eventValues);
    }
}
