// Stand-in for Flutter's MethodChannel (io.flutter.plugin.common): registers its handler on the
// stand-in messenger under its name, and records what invokeMethod sends toward Dart.
package io.flutter.plugin.common;

public class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        // Only records the call; the callback never runs here, unlike Flutter, which answers it
        // from Dart.
        messenger.sent(name).add(new MethodCall(method, arguments));
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
