// Stand-in for the Flutter embedding's FlutterEngine (Flutter is not served): holds the Dart
// executor whose messenger carries the method channels between Java and the Dart side.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor;

    /**
     * The context goes unused here.
     */
    public FlutterEngine(Context context) {
        dartExecutor = new DartExecutor();
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public void destroy() {
        dartExecutor.stop();
    }
}
