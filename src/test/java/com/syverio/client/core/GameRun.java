package com.syverio.client.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Waiting helpers for the SDK tests of this package (HTTP answers arrive off the main thread). */
final class GameRun {

    /** Runs the main looper until the condition holds; fails after 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in 10 s");
    }

    /** Whether the stub server got a request under path whose body holds all the texts. */
    static boolean received(StubServer server, String path, String... texts) {
        for (StubServer.Request r : server.received(path)) {
            boolean all = true;
            for (String t : texts) {
                all &= r.body.contains(t);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
