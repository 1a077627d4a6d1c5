// Stand-in for the Flutter engine (io.flutter.embedding.engine), the host of every channel. It
// runs no Dart: its messenger is where the app's channels register.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();

    /**
     * Ignores context; Flutter's constructor starts the native engine.
     */
    public FlutterEngine(Context context) {
    }

    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }
}
