/*
 * Runs the app's main activity under Robolectric as a command-line entry point. After launch it
 * lists the channel names the engine's messenger holds handlers for. When the channel system
 * property is set, it converts the args JSON into plain Java values, dispatches one method call
 * through the messenger and prints the result. plain recurses, so nested objects and arrays arrive
 * as maps and lists.
 */
package com.zallebex.niumalog;

import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches MainActivity with the launcher intent in the stand-in
 * Flutter host, prints the channels it registered and, given -Dchannel, -Dmethod and -Dargs
 * (JSON), sends that one call as the Dart side would and prints the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor();
        System.out.println("channels: " + messenger.handlers.keySet());
        String channel = System.getProperty("channel");
        if (channel != null) {
            // args defaults to the text null, which the tokener reads as JSONObject.NULL and plain
            // turns into a Java null; the method property is passed as read and is null when
            // unset.
            Object arguments = plain(new JSONTokener(System.getProperty("args", "null")).nextValue());
            System.out.println("answer: " + messenger.send(channel, System.getProperty("method"), arguments));
        }
    }

    /** JSON as the Dart side's codec hands it over: maps, lists, strings, numbers, null. */
    static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        // Strings, numbers and booleans pass through as the tokener produced them; only the JSON
        // null sentinel is replaced.
        return json == JSONObject.NULL ? null : json;
    }
}
