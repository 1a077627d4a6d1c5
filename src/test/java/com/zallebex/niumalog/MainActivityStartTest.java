/*
 * Launches MainActivity as the launcher does and checks which channel handlers the engine's
 * messenger holds, then sends one known and one unknown method call.
 */
package com.zallebex.niumalog;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Test
    public void launchRegistersEveryChannelAndAnswersACall() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor();
        // The key set is copied to a list and compared with a list, so the registration order is
        // asserted as well as the names.
        assertEquals(List.of("niuma/guidance_settings", "com.niuma.log/planning_reminders", "niuma/widget_scheduler",
                "niuma/external_backup_import", "niuma/home_screen_quick_actions", "niuma/planning_widget",
                "niuma/public_resources"), List.copyOf(messenger.handlers.keySet()));
        BinaryMessenger.Answer answer = messenger.send("niuma/public_resources", "readHolidayState", null);
        assertEquals("success", answer.kind);
        assertEquals(Collections.emptyList(), answer.value);
        // An unknown method gets the notImplemented kind of answer rather than an error.
        assertEquals("notImplemented", messenger.send("niuma/planning_widget", "unknown", null).kind);
    }
}
