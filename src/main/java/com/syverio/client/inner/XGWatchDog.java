/*
 * Times named API phases within one process and reports each finished duration to WhaleSDK. Every
 * event id maps to a JSONObject holding the shared sessionId plus start and end timestamps.
 * onStart stamps a start and onEnd stamps an end, then sends and removes every entry that holds
 * both, so a flushed id gets a fresh object on its next onStart.
 */
package com.syverio.client.inner;

import android.text.TextUtils;

import com.fenredor.data.client.whalesdk.impl.WhaleSDK;
import com.syverio.client.api.utils.XGLog;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class XGWatchDog {

    /**
     * Keyed by event id and seeded in the static block with every XGAPI id, but onStart and onEnd
     * also accept ids outside the enum.
     */
    private static final Map<String, JSONObject> EVENT_MAP = new ConcurrentHashMap<>();
    /**
     * Generated once when the class loads, so every event from this process carries the same
     * session id.
     */
    private static final String SESSION_ID = UUID.randomUUID().toString();

    static {
        try {
            for (XGAPI api : XGAPI.values()) {
                String eventId = api.eventId;
                JSONObject event = new JSONObject().put("sessionId", SESSION_ID);
                EVENT_MAP.put(eventId, event);
            }
        } catch (JSONException e) {
            XGLog.e("error in init xg watch dog", e);
        }
    }

    private XGWatchDog() {
    }

    /**
     * Returns 0 for null, empty or non-numeric text instead of throwing.
     */
    private static long convertTs(String val) {
        if (TextUtils.isEmpty(val)) return 0;
        try {
            return Long.parseLong(val);
        } catch (Exception e) {
            XGLog.e("xg api watch parse ts", e);
        }
        return 0;
    }

    public static void onEnd(XGAPI event) {
        XGLog.i("xg api watch end:" + event.toString());
        onEnd(event.eventId);
    }

    /**
     * Flushes every completed entry, not only eventId: for each entry with both end and start, the
     * duration is end minus start in milliseconds, cast to int, so start 1000 and end 1350 give
     * 350. An entry missing either field makes getString throw, is skipped by the catch and stays
     * in the map.
     */
    public static void onEnd(String eventId) {
        try {
            JSONObject event = EVENT_MAP.get(eventId);
            if (event == null) {
                event = new JSONObject().put("sessionId", SESSION_ID);
                EVENT_MAP.put(eventId, event);
            }
            event.put("end", System.currentTimeMillis());
            List<String> needRemove = new LinkedList<>();
            for (Map.Entry<String, JSONObject> entry : EVENT_MAP.entrySet()) {
                try {
                    JSONObject val = entry.getValue();
                    if (val == null) continue;
                    String end = val.getString("end");
                    if (end == null) continue;
                    XGLog.i("xg api watch send:" + eventId);
                    int duration = (int) (convertTs(end) - convertTs(val.getString("start")));
                    WhaleSDK.instance().onEvent(entry.getKey(), "time", duration, val);
                    needRemove.add(entry.getKey());
                } catch (Throwable pe) {
                    continue;
                }
            }
            // Sent entries are removed, so each start and end pair is reported only once.
            for (String key : needRemove) {
                EVENT_MAP.remove(key);
            }
        } catch (Exception e) {
            XGLog.e("error in xg api watch over", e);
        }
        XGLog.i("xg api watch cache map size:" + EVENT_MAP.size());
    }

    public static void onStart(XGAPI event) {
        XGLog.i("xg api watch start:" + event.toString());
        onStart(event.eventId);
    }

    public static void onStart(String eventId) {
        try {
            JSONObject event = EVENT_MAP.get(eventId);
            if (event == null) {
                event = new JSONObject().put("sessionId", SESSION_ID);
                EVENT_MAP.put(eventId, event);
            }
            // Calling it again before onEnd overwrites the start, so only the last start is timed.
            // An end left from before this start is dropped, so it is not timed against it.
            event.put("start", System.currentTimeMillis());
            event.remove("end");
        } catch (Exception e) {
            XGLog.e("error in xg api watch start", e);
        }
    }

    /**
     * Fixed ids for the timed phases; each eventId text is both the EVENT_MAP key and the event
     * name sent to WhaleSDK.
     */
    public enum XGAPI {
        XG_Splash("xg_api/splash"),
        XG_LOAD("xg_api/load"),
        XG_ApplicationAttachBaseContext("xg_api/appattach"),
        XG_ApplicationCreate("xg_api/appcreate"),
        XG_ApplicationTerminate("xg_api/appterminate"),
        XG_OnCreate("xg_api/oncreate"),
        XG_OnStart("xg_api/onstart"),
        XG_OnResume("xg_api/onresume"),
        XG_LOGIN("xg_api/login"),
        XG_PAY("xg_api/pay");

        private String eventId;

        XGAPI(String eventId) {
            this.eventId = eventId;
        }
    }
}
