// Stand-in for the Flutter embedding's DartExecutor (Flutter is not served). There is no Dart VM:
// whoever plays the Dart side in a run (the host, a test) uses the statics below. route() tells
// which screen the newest running engine was started on; invokeMethod(channel, method, arguments)
// sends a method call, as Dart would, to the handler set on that channel of the newest running
// engine that has one, and returns the Reply the Java side gave.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Unlike Flutter's, this class is no BinaryMessenger itself; it hands out a separate one.
 */
public class DartExecutor {
    private static final List<DartExecutor> running = new ArrayList<>();

    private final BinaryMessenger binaryMessenger = new BinaryMessenger();
    private String route;

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    /**
     * Flutter's DartExecutor has no start(); it runs Dart through executeDartEntrypoint.
     */
    public void start(String initialRoute) {
        route = initialRoute;
        synchronized (running) {
            running.add(this);
        }
    }

    public void stop() {
        synchronized (running) {
            running.remove(this);
        }
    }

    /** The route the newest running engine was started on, or null when none runs. */
    public static String route() {
        synchronized (running) {
            return running.isEmpty() ? null : running.get(running.size() - 1).route;
        }
    }

    /**
     * Dart's side of a method call: delivers it to the newest running engine's handler on the
     * channel. Returns null when no running engine has a handler there.
     */
    public static Reply invokeMethod(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = null;
        synchronized (running) {
            for (int i = running.size() - 1; i >= 0 && handler == null; i--) {
                handler = running.get(i).binaryMessenger.getMethodCallHandler(channel);
            }
        }
        if (handler == null) {
            return null;
        }
        Reply reply = new Reply();
        handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** What the Java side answered a call from Dart with; replied stays false when it gave none. */
    public static class Reply implements MethodChannel.Result {
        public boolean replied;
        public boolean notImplemented;
        public Object result;
        public String errorCode;
        public String errorMessage;
        public Object errorDetails;

        @Override
        public void success(Object result) {
            replied = true;
            this.result = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            replied = true;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
        }

        @Override
        public void notImplemented() {
            replied = true;
            notImplemented = true;
        }
    }
}
