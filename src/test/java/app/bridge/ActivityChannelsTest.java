/*
 * Robolectric tests of two method channels on MainActivity: guidance settings, which open system
 * settings screens, and home screen quick actions. Each test starts a fresh activity, sends calls
 * through the engine's messenger and checks either the answer or the intent started. The quick
 * action tests follow the order the channel expects: sync the shortcut menu, deliver a launch
 * intent, pull the pending action, then acknowledge it by its token.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.provider.Settings;

import com.zallebex.niumalog.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Guidance settings (kind 7) and launcher quick actions (kind 10). */
@RunWith(RobolectricTestRunner.class)
public class ActivityChannelsTest {
    /**
     * Channel names shared with the Dart side; they must match the names MainActivity registers.
     */
    private static final String GUIDANCE = "niuma/guidance_settings";
    private static final String QUICK = "niuma/home_screen_quick_actions";

    private ActivityController<MainActivity> controller;
    private BinaryMessenger messenger;
    private Application app;

    @Before
    public void start() {
        // setup() drives the activity through create, start and resume, so its channels are
        // registered before any test sends on them.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        messenger = controller.get().getFlutterEngine().getDartExecutor();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Sends one destination, expects true as the answer, and returns the intent the activity
     * started.
     */
    private Intent open(String destination) {
        BinaryMessenger.Answer answer = messenger.send(GUIDANCE, "openGuidanceSettings",
                Collections.singletonMap("destination", destination));
        assertEquals(true, answer.value);
        return shadowOf(app).getNextStartedActivity();
    }

    /** By id: ShortcutManager's list has no fixed order. */
    private Map<String, ShortcutInfo> shortcuts() {
        // A TreeMap keyed by id lets the tests look up shortcuts without depending on list order.
        Map<String, ShortcutInfo> byId = new TreeMap<>();
        for (ShortcutInfo shortcut : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            byId.put(shortcut.getId(), shortcut);
        }
        return byId;
    }

    /**
     * The pending action map, or null when none is pending.
     */
    private Map<?, ?> pending() {
        return (Map<?, ?>) messenger.send(QUICK, "pullPendingHomeScreenQuickAction", null).value;
    }

    /**
     * Returns the channel's answer: true when the token matches the pending action.
     */
    private Object acknowledge(Object token) {
        return messenger.send(QUICK, "acknowledgeHomeScreenQuickAction",
                Collections.singletonMap("token", token)).value;
    }

    @Test
    public void guidanceSettingsOpenTheScreenForEachDestination() {
        Intent alarm = open("alarm");
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, alarm.getAction());
        // The exact alarm screen is scoped to this app's package through a package: URI.
        assertEquals(Uri.parse("package:com.zallebex.niumalog"), alarm.getData());
        Intent channel = open("alarmChannel");
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        // The channel screen is opened for the planning alarm channel id.
        assertEquals("niuma_planning_alarms_v2", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, open("notification").getAction());
        Intent location = open("location");
        assertEquals(Intent.ACTION_MANAGE_APP_PERMISSION, location.getAction());
        assertEquals("com.zallebex.niumalog", location.getStringExtra(Intent.EXTRA_PACKAGE_NAME));
        // The location destination opens the permission screen for fine location in this package.
        assertEquals("android.permission.ACCESS_FINE_LOCATION", location.getStringExtra(Intent.EXTRA_PERMISSION_NAME));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, open("battery").getAction());
    }

    @Test
    public void blankDestinationIsAnsweredBadArgs() {
        BinaryMessenger.Answer answer = messenger.send(GUIDANCE, "openGuidanceSettings",
                Collections.singletonMap("destination", " "));
        assertEquals("bad_args", answer.code);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void publishedShortcutLaunchesPendingQuickAction() {
        assertEquals(true, messenger.send(QUICK, "synchronizeHomeScreenQuickActionMenu",
                Collections.singletonMap("salaryModeCode", "daily")).value);
        Map<String, ShortcutInfo> published = shortcuts();
        // The daily mode publishes exactly three dynamic shortcuts.
        assertEquals(3, published.size());
        assertEquals("填写日薪", published.get("fill_salary").getShortLabel().toString());
        assertEquals("记一笔额外收入", published.get("add_additional_income").getShortLabel().toString());
        ShortcutInfo bookkeeping = published.get("quick_bookkeeping");
        assertEquals("快速记账", bookkeeping.getLongLabel().toString());
        // Delivering the shortcut's intent makes the activity announce, through its first outgoing
        // message, that an action is available.
        controller.newIntent(bookkeeping.getIntent());
        assertEquals("homeScreenQuickActionAvailable", messenger.sent(QUICK).get(0).method);
        Map<?, ?> action = pending();
        assertEquals("home_screen.quick_bookkeeping", action.get("actionId"));
        // After the shortcut is handled, the activity's intent reads as a plain ACTION_MAIN
        // launch.
        assertEquals(Intent.ACTION_MAIN, controller.get().getIntent().getAction());
        assertEquals(true, acknowledge(action.get("token")));
        // Acknowledging clears the pending action, so a second pull gives null.
        assertNull(pending());
    }

    @Test
    public void repeatedActionKeepsItsTokenAndOnlyThatTokenAcknowledges() {
        Intent fill = new Intent(app, MainActivity.class).setAction("com.zallebex.niumalog.action.FILL_SALARY");
        // Fresh copies of the intent are delivered twice; the second delivery keeps the same
        // pending map and token.
        controller.newIntent(new Intent(fill));
        Map<?, ?> first = pending();
        controller.newIntent(new Intent(fill));
        assertEquals(first, pending());
        // Each delivery still sends one availability notice, so two messages have gone out.
        assertEquals(2, messenger.sent(QUICK).size());
        controller.newIntent(new Intent(app, MainActivity.class)
                .setAction("com.zallebex.niumalog.action.ADD_ADDITIONAL_INCOME"));
        Map<?, ?> other = pending();
        assertEquals("home_screen.add_additional_income", other.get("actionId"));
        // A newer action replaces the first, so only the newer token is accepted.
        assertEquals(false, acknowledge(first.get("token")));
        assertEquals(true, acknowledge(other.get("token")));
    }

    @Test
    public void unknownSalaryModeIsAnsweredBadArgsAndKeepsTheMenu() {
        // An hourly menu is synced first, so that the failed weekly sync can be seen leaving it
        // untouched.
        messenger.send(QUICK, "synchronizeHomeScreenQuickActionMenu", Collections.singletonMap("salaryModeCode", "hourly"));
        BinaryMessenger.Answer answer = messenger.send(QUICK, "synchronizeHomeScreenQuickActionMenu",
                Collections.singletonMap("salaryModeCode", "weekly"));
        assertEquals("bad_args", answer.code);
        // The fill_salary label still shows the hourly text, so the rejected call changed nothing.
        assertEquals("填写时薪", shortcuts().get("fill_salary").getShortLabel().toString());
    }
}
