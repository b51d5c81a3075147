package com.syverio.client.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.syverio.client.api.callback.UserCallBack;
import com.syverio.client.api.utils.XGHelpUtils;
import com.syverio.client.core.utils.RUtil;
import com.telvinex.gfsdk.BridgeActivity;
import com.tencent.tmgp.jx3m.MGameActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import io.flutter.embedding.engine.dart.DartExecutor;
import stubserver.StubServer;

/** Helpers the tests share: the game activity, its gf screens with their Dart side, waiting, the game's callback. */
public final class GameRun {

    /** Starts the game activity (created, started, resumed); on a first start, agrees to the privacy terms. */
    public static MGameActivity startGame() {
        // Read before starting, because a fresh start shows the privacy dialog and agreeing
        // records the consent.
        boolean fresh = !XGHelpUtils.isHadBeenAgree(RuntimeEnvironment.getApplication());
        MGameActivity game = Robolectric.buildActivity(MGameActivity.class).setup().get();
        if (fresh) {
            // On a first start the latest dialog is the privacy dialog; without agreeing the game
            // doesn't go on.
            ShadowDialog.getLatestDialog().findViewById(RUtil.getId(game, "bt_agree")).performClick();
        }
        return game;
    }

    /** The stub server, with no requests kept and no paths failing. */
    public static StubServer cleanServer() {
        StubServer server = StubServer.start();
        // Stub state persists between tests; clear kept requests and failing paths.
        server.clear();
        server.failPaths.clear();
        return server;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 tries 20 ms apart give about 10 s, plus the time each idle takes.
        for (int i = 0; i < 500; i++) {
            // Robolectric's main looper runs posted tasks only when idled; without this, callbacks
            // posted to it never run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in 10 s");
    }

    /** Whether the stub server got a request under path whose body (JSON's "\/" read as "/") holds all the texts. */
    public static boolean received(StubServer server, String path, String... texts) {
        for (StubServer.Request r : server.received(path)) {
            boolean all = true;
            for (String t : texts) {
                // JSON may escape "/" as "\/"; unescaping lets paths and URLs in the texts match.
                all &= r.body.replace("\\/", "/").contains(t);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** The gf screen the game last asked for, created, after checking it runs on the route. */
    public static BridgeActivity screen(Activity game, String route) {
        // Takes the intent off the queue, so a later call sees the next started activity.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(BridgeActivity.class.getName(), intent.getComponent().getClassName());
        BridgeActivity screen = Robolectric.buildActivity(BridgeActivity.class, intent).setup().get();
        // The route of the screen just created.
        assertEquals(route, DartExecutor.route());
        return screen;
    }

    /** Dart calling the gf screen's Java side with these argument names and values. */
    public static DartExecutor.Reply dart(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        // Arguments come as name, value pairs; an odd count throws when its last value is read.
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put((String) keyValues[i], keyValues[i + 1]);
        }
        return DartExecutor.invokeMethod("flutter.bridge.call_platform", method, args);
    }

    /** The game's user callback: keeps each result in events as "name code" (a login failure also with message and channel). */
    public static class Player implements UserCallBack {
        /**
         * Synchronized because callbacks can arrive from threads other than the test's.
         */
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        public void onInitSuccess(int code, String msg, String channelCode) { events.add("initSuccess " + code); }
        public void onInitFail(int code, String msg, String channelCode) { events.add("initFail " + code); }
        public void onLoginSuccess(int code, String authInfo) { events.add("loginSuccess " + code); }
        public void onLoginFail(int code, String msg, String channelCode) { events.add("loginFail " + code + " " + msg + " " + channelCode); }
        public void onLoginCancel(int code, String msg) { events.add("loginCancel " + code); }
        public void onLogoutFinish(int code, String msg) { events.add("logout " + code); }
        public void onActivationSuccess(int code, String authInfo) { }
        public void onActivationFail(int code, String msg, String channelCode) { }
    }
}
