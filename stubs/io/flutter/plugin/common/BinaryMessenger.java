// Stand-in for the Flutter engine's BinaryMessenger (io.flutter.plugin.common), which no registry
// serves here. It keeps each channel's handler by name and what the app sent toward Dart, so the
// start command and the tests can play the Dart side.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    public final Map<String, MethodChannel.MethodCallHandler> handlers = new LinkedHashMap<>();
    public final Map<String, List<MethodCall>> sentToDart = new LinkedHashMap<>();

    /** Sends one call to the named channel as the Dart side would and returns the answer. */
    public Answer send(String channel, String method, Object arguments) {
        // Runs the handler at once with unencoded Java arguments; Flutter's messenger carries
        // encoded bytes and replies through a callback.
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            // Flutter answers a channel that has no handler with an empty reply, not an exception.
            throw new IllegalStateException("No handler on channel " + channel);
        }
        Answer answer = new Answer();
        handler.onMethodCall(new MethodCall(method, arguments), answer);
        return answer;
    }

    public List<MethodCall> sent(String channel) {
        return sentToDart.computeIfAbsent(channel, name -> new ArrayList<>());
    }

    /** What a handler answered: success (value), error (code, message) or notImplemented. */
    public static final class Answer implements MethodChannel.Result {
        public String kind;
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            code = errorCode;
            message = errorMessage;
            value = errorDetails;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            return "error".equals(kind) ? "error " + code + ": " + message : kind + " " + value;
        }
    }
}
