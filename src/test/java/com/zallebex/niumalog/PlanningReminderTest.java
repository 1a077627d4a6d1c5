package com.zallebex.niumalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import app.reminder.PlanningStore;
import app.reminder.ReminderScheduler;
import io.flutter.plugin.common.BinaryMessenger;

import java.time.Duration;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PlanningReminderTest {
    /**
     * Extra key under which every reminder intent carries its entry id.
     */
    private static final String ID = "planning_reminder_entry_id";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured once per test instance, and JUnit makes a new instance per test, so entry times are
     * offsets from the start of each test.
     */
    private final long now = System.currentTimeMillis();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private ActivityController<MainActivity> activity;
    private BinaryMessenger messenger;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        messenger = activity.get().getFlutterEngine().getDartExecutor();
    }

    private static Map<String, Object> entry(String id, long at, String mode) {
        // Copied into a HashMap because Map.of is immutable and one test overwrites
        // triggerAtMillis.
        return new HashMap<>(Map.of("id", id, "message", "do " + id, "triggerAtMillis", at, "deliveryMode", mode, "source", "todo"));
    }

    private Map<?, ?> call(String method, Object arguments) {
        BinaryMessenger.Answer answer = messenger.send("com.niuma.log/planning_reminders", method, arguments);
        // answer.toString() is the failure message, so a rejected call shows its error code.
        assertEquals(answer.toString(), "success", answer.kind);
        return (Map<?, ?>) answer.value;
    }

    @SafeVarargs
    private Map<?, ?> sync(Map<String, Object>... entries) {
        return call("syncTodoReminderManifest", Map.of("entries", List.of(entries)));
    }

    private Map<?, ?> health() {
        return call("readTodoReminderConfigHealth", null);
    }

    /** The armed planning alarms, entry id to time. */
    private Map<String, Long> armed() {
        Map<String, Long> armed = new HashMap<>();
        // One map entry per alarm, keyed by the id extra of its saved broadcast; entries that are
        // not armed are simply absent.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            armed.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra(ID), alarm.triggerAtTime);
        }
        return armed;
    }

    /** The next planning alarm is for this entry at this time. */
    private void assertArmed(String id, long atMillis) {
        // peekNextScheduledAlarm is the earliest alarm, so this checks the action, id and time of
        // whatever fires first.
        Intent intent = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("com.zallebex.niumalog.action.TRIGGER_PLANNING_REMINDER", intent.getAction());
        assertEquals(id, intent.getStringExtra(ID));
        assertEquals(atMillis, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    private void importance(int importance) {
        app.getSystemService(NotificationManager.class).getNotificationChannel(ReminderScheduler.CHANNEL_ID).setImportance(importance);
    }

    private static int code(String id) {
        // Posted notifications use this request code as their id with a null tag, which is how
        // posted() finds them.
        return ReminderScheduler.requestCodeFor(id);
    }

    private Notification posted(String id) {
        return notifications.getNotification(null, code(id));
    }

    private void deliver(Intent intent) {
        new NiumaPlanningReminderReceiver().onReceive(app, intent);
    }

    /** Fires the armed alarm as the system would; what was then posted for the entry. */
    private Notification fire(String id) {
        // The alarm's saved intent is handed straight to the receiver instead of waiting for its
        // time.
        deliver(shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
        return posted(id);
    }

    private static Intent action(Notification notification, int index) {
        return shadowOf(notification.actions[index].actionIntent).getSavedIntent();
    }

    private static NiumaTodoAlarmRingingService ring(Intent intent) {
        // startCommand passes flags 0 and start id 1; create followed by startCommand is what
        // makes onStartCommand run.
        return Robolectric.buildService(NiumaTodoAlarmRingingService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void manifestArmsTheEarlierEntryAtItsTime() {
        // z is already past, so it is counted but not armed; a and c share a time, and a is the
        // entry reported next.
        Map<?, ?> health = sync(entry("b", now + 7_200_000, "notification"), entry("a", now + 3_600_000, "alarm"),
                entry("c", now + 3_600_000, "notification"), entry("z", now - 1_000, "notification"));
        assertArmed("a", now + 3_600_000);
        assertEquals(Map.of("a", now + 3_600_000, "c", now + 3_600_000, "b", now + 7_200_000), armed());
        assertEquals(4, health.get("entryCount"));
        assertEquals("a", health.get("nextEntryId"));
    }

    @Test
    public void alarmModeRingsUnderAWakeLockForTwoMinutesThenPosts() {
        sync(entry("a", now + 600_000, "alarm"));
        // In alarm mode the receiver posts nothing itself and starts the ringing service instead.
        assertNull(fire("a"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NiumaTodoAlarmRingingService.class.getName(), started.getComponent().getClassName());
        NiumaTodoAlarmRingingService service = ring(started);
        assertEquals(code("a"), shadowOf(service).getLastForegroundNotificationId());
        Notification ringing = shadowOf(service).getLastForegroundNotification();
        // The ringing notification is insistent, so its sound repeats, and it carries two actions;
        // the next test taps index 1 to dismiss.
        assertTrue((ringing.flags & Notification.FLAG_INSISTENT) != 0 && ringing.actions.length == 2);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // At 119 seconds the ring is still going. One more second reaches the two-minute limit:
        // the wake lock is released, the service leaves the foreground and stops, and a plain
        // non-insistent notification stays under the same id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertTrue(wakeLock.isHeld() && !shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(wakeLock.isHeld());
        assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).isStoppedBySelf());
        assertEquals(0, posted("a").flags & Notification.FLAG_INSISTENT);
        assertEquals("", health().get("lastDeliveryFailure"));
    }

    @Test
    public void dismissWhileRingingStopsTheRing() {
        sync(entry("a", now + 600_000, "alarm"));
        fire("a");
        NiumaTodoAlarmRingingService service = ring(shadowOf(app).getNextStartedService());
        // Index 1 is dismiss; it stops the ringing service, drops its wake lock and leaves no
        // notification.
        deliver(action(shadowOf(service).getLastForegroundNotification(), 1));
        assertTrue(shadowOf(service).isStoppedBySelf() && !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, notifications.size());
    }

    @Test
    public void firingPostsTheReminderWhoseSnoozeMovesItFiveMinutesOnAndWhoseDismissCancelsAndDropsIt() {
        sync(entry("a", now + 200_000, "notification"), entry("b", now + 250_000, "notification"));
        Notification posted = fire("a");
        assertEquals("do a", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Notification mode never starts the ringing service.
        assertNull(shadowOf(app).getNextStartedService());
        long before = System.currentTimeMillis();
        // Snooze at index 0 clears the notification and re-arms a 300000 ms (five minutes) on,
        // which is later than b, so b is still next.
        deliver(action(posted, 0));
        assertEquals(0, notifications.size());
        assertArmed("b", now + 250_000);
        // Removing b exposes a's snooze alarm, whose time lies within 300000 ms of the instants
        // just before and just after the snooze.
        call("applyTodoReminderDelta", Map.of("removals", List.of("b")));
        long snoozedTo = alarms.peekNextScheduledAlarm().triggerAtTime;
        assertTrue(snoozedTo >= before + 300_000 && snoozedTo <= System.currentTimeMillis() + 300_000);
        assertArmed("a", snoozedTo);
        // Dismissing cancels the snooze, and since a's own time is still ahead it is armed there
        // again; the actions of the first posted notification are reused.
        deliver(action(posted, 1));
        assertArmed("a", now + 200_000);
        fire("a");
        // After the second firing, dismiss leaves no notification posted.
        deliver(action(posted, 1));
        assertEquals(0, notifications.size());
    }

    @Test
    public void deltaUpsertsAndRemoves() {
        sync(entry("a", now + 600_000, "notification"), entry("b", now + 1_200_000, "notification"));
        // The upsert moves a and changes its mode, and the removal drops b, leaving one entry.
        Map<?, ?> health = call("applyTodoReminderDelta",
                Map.of("upserts", List.of(entry("a", now + 1_800_000, "alarm")), "removals", List.of("b")));
        assertArmed("a", now + 1_800_000);
        assertEquals(1, health.get("entryCount"));
    }

    @Test
    public void healthReportsTheChannelAndTheNextEntry() {
        // b's time of 1000 ms after the epoch is past, so it is counted but a is next.
        sync(entry("a", now + 600_000, "notification"), entry("b", 1_000, "notification"));
        // Low importance makes the channel report channel_silent.
        importance(NotificationManager.IMPORTANCE_LOW);
        assertEquals(Map.of("channelState", "channel_silent", "lastDeliveryFailure", "", "entryCount", 2,
                "nextEntryId", "a", "nextTriggerAtMillis", now + 600_000), health());
        // With notifications disabled as well, notifications_disabled is reported in place of
        // channel_silent.
        notifications.setNotificationsEnabled(false);
        assertEquals("notifications_disabled", health().get("channelState"));
    }

    @Test
    public void systemBroadcastsAndAppStartReArm() {
        sync(entry("a", now + 600_000, "notification"));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        for (String broadcast : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED, "start"}) {
            // Each round cancels the armed alarm first, so the assertion proves that the
            // broadcast, or a fresh launch, armed it again from the stored manifest.
            app.getSystemService(AlarmManager.class).cancel(alarms.peekNextScheduledAlarm().operation);
            if (broadcast.equals("start")) {
                Robolectric.buildActivity(MainActivity.class).setup();
            } else {
                deliver(new Intent(broadcast));
            }
            assertArmed("a", now + 600_000);
        }
    }

    /** Publishes a widget dataset "ds" of 119 days from a Monday, todos a to d on the first. */
    private void publishWidget() throws Exception {
        LocalDate monday = LocalDate.of(2026, 1, 5);
        JSONArray days = new JSONArray();
        for (int i = 0; i < 119; i++) {
            JSONArray todos = new JSONArray();
            for (String id : i == 0 ? new String[]{"a", "b", "c", "d"} : new String[0]) {
                todos.put(new JSONObject(Map.of("id", id, "revision", 1, "title", id, "color", "blue")));
            }
            days.put(new JSONObject(Map.of("date", monday.plusDays(i).toString(), "todos", todos, "count", todos.length())));
        }
        String snapshot = new JSONObject(Map.of("version", 1, "datasetId", "ds", "contextId", "cx", "sequence", 1,
                "generatedAtMs", now, "displayStart", monday.toString(), "displayEnd", monday.plusDays(89).toString(),
                "coverageStart", monday.toString(), "coverageEnd", monday.plusDays(118).toString(), "scheduleEnabled", true))
                .put("days", days).toString();
        // The snapshot is sent as a JSON string beside a minimal visual map.
        assertEquals("success", messenger.send("niuma/planning_widget", "publish",
                Map.of("snapshot", snapshot, "visual", Map.of("version", 1))).kind);
    }

    @Test
    public void widgetCompletedTodosAreNeitherArmedNorRungOnceTheWindowIsRefreshed() throws Exception {
        publishWidget();
        sync(entry("a", now + 600_000, "notification"), entry("b", now + 1_200_000, "notification"),
                entry("c", now + 1_800_000, "notification"), entry("d", now + 2_400_000, "alarm"));
        PlanningStore.INSTANCE.completeTodo(1, app, "a", "ds");
        assertArmed("a", now + 600_000);
        // The explicit refresh call drops the completed a and arms b.
        call("refreshTodoReminderExecutionWindow", null);
        assertArmed("b", now + 1_200_000);
        PlanningStore.INSTANCE.completeTodo(1, app, "b", "ds");
        // An acknowledge on the widget channel also refreshes the window, and so does pausing and
        // resuming the activity.
        assertEquals("success", messenger.send("niuma/planning_widget", "acknowledge", List.of()).kind);
        assertArmed("c", now + 1_800_000);
        PlanningStore.INSTANCE.completeTodo(1, app, "c", "ds");
        activity.pause().resume();
        assertArmed("d", now + 2_400_000);
        // The widget's own complete action refreshes at once, leaving nothing armed.
        new NiumaPlanningWidgetActionReceiver().onReceive(app,
                new Intent().putExtra("todoId", "d").putExtra("datasetId", "ds").putExtra("revision", 1));
        assertEquals(0, alarms.getScheduledAlarms().size());
        NiumaTodoAlarmRingingService service = ring(new Intent().putExtra(ID, "d"));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void ringingServiceRingsOnlyOnAReadyOrQuietChannel() {
        sync(entry("a", now + 600_000, "alarm"));
        Intent start = new Intent().putExtra(ID, "a");
        // At low importance the service declines to ring, stops and records channel_silent; at
        // default importance the same start intent rings and clears the failure.
        importance(NotificationManager.IMPORTANCE_LOW);
        NiumaTodoAlarmRingingService silent = ring(start);
        assertNull(shadowOf(silent).getLastForegroundNotification());
        assertTrue(shadowOf(silent).isStoppedBySelf());
        assertEquals("channel_silent", health().get("lastDeliveryFailure"));
        importance(NotificationManager.IMPORTANCE_DEFAULT);
        assertEquals(code("a"), shadowOf(ring(start)).getLastForegroundNotificationId());
        assertEquals("", health().get("lastDeliveryFailure"));
    }

    @Test
    public void aRingingFailureIsRecordedAndPostedPlainUntilADeliveryClearsIt() {
        sync(entry("a", now + 600_000, "alarm"), entry("b", now + 1_200_000, "notification"));
        var controller = Robolectric.buildService(NiumaTodoAlarmRingingService.class, new Intent().putExtra(ID, "a")).create();
        // When startForeground throws, the failure is recorded as ringing_execution_failed plus
        // the exception's simple class name, and a plain notification is posted. No wake lock was
        // ever created, so none is left held.
        shadowOf(controller.get()).setThrowInStartForeground(new IllegalStateException());
        controller.startCommand(0, 1);
        assertEquals("ringing_execution_failed:IllegalStateException", health().get("lastDeliveryFailure"));
        assertEquals(0, posted("a").flags & Notification.FLAG_INSISTENT);
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // A later successful delivery of b through the receiver clears the recorded failure.
        deliver(new Intent("com.zallebex.niumalog.action.TRIGGER_PLANNING_REMINDER").putExtra(ID, "b"));
        assertEquals("", health().get("lastDeliveryFailure"));
    }

    @Test
    public void aBadManifestOrDeltaIsAnsweredWithInvalidManifestAndChangesNothing() {
        sync(entry("a", now + 600_000, "notification"));
        Map<String, Object> badMode = entry("b", now, "ring"), badTime = entry("b", now, "alarm");
        badTime.put("triggerAtMillis", 1.5);
        // Each call is malformed in one way: a list instead of a map, a map without entries, an
        // unknown mode, a non-integral time, a repeated id, or removals given as a string rather
        // than a list.
        Object[][] calls = {
                {"syncTodoReminderManifest", List.of()},
                {"syncTodoReminderManifest", Map.of()},
                {"syncTodoReminderManifest", Map.of("entries", List.of(badMode))},
                {"syncTodoReminderManifest", Map.of("entries", List.of(badTime))},
                {"syncTodoReminderManifest", Map.of("entries", List.of(entry("b", now, "alarm"), entry("b", now, "alarm")))},
                {"applyTodoReminderDelta", Map.of("removals", "a")}
        };
        for (Object[] bad : calls) {
            BinaryMessenger.Answer answer = messenger.send("com.niuma.log/planning_reminders", (String) bad[0], bad[1]);
            // Every one is answered with the invalid_manifest error code, and the entry count and
            // armed alarm show the earlier sync is untouched.
            assertEquals(bad[1].toString(), "invalid_manifest", answer.code);
        }
        assertEquals(1, health().get("entryCount"));
        assertArmed("a", now + 600_000);
    }
}
