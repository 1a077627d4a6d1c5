/*
 * Robolectric tests follow work-shift reminders from configuration to notification. A
 * configuration arrives over the planning-reminders channel or is written straight into the
 * niuma_work_reminders_v1 preferences, whose keys are config, pending and consumed.
 * ReminderScheduler keeps one work alarm armed, and NiumaPlanningReminderReceiver posts the due
 * reminder once and records its token as consumed. Before each test the default zone is moved so
 * that a whole second just ahead of the real clock reads 10:00:00 locally, which puts a 10:00
 * shift start in the near future without faking the clock; @After restores the zone.
 */
package com.zallebex.niumalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.reminder.ReminderCodec;
import app.reminder.ReminderScheduler;
import app.reminder.WorkReminderOccurrence;

import io.flutter.plugin.common.BinaryMessenger;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class WorkReminderTest {
    private static final String CHANNEL = "com.niuma.log/planning_reminders";
    private static final long DAY = 86_400_000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The tests count what the receiver posted through this shadow.
     */
    private final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
    /**
     * Holds the JVM default zone from before the test; every test replaces it, so restoreZone must
     * put it back for later tests.
     */
    private TimeZone savedZone;
    /** 10:00:00 in the zone set: far from midnight and from the lunch window. */
    private long tenOClock;
    private LocalDate today;

    @Before
    public void zoneWhereItIsTenSoon() {
        savedZone = TimeZone.getDefault();
        tenOClockSoon();
    }

    /** Picks the whole second 1-2 s ahead and a zone in which it is 10:00:00 today. */
    private void tenOClockSoon() {
        // Floors the current time to a second and adds two, so the target is 1 to 2 s ahead: now =
        // 1_000_000_500 ms gives 1_000_002_000 ms, 1.5 s later.
        tenOClock = (System.currentTimeMillis() / 1000 + 2) * 1000;
        // Finds the offset in seconds that turns the UTC second of day s into 36000 (10:00),
        // folded into [-43200, 43200). For example, s = 3600 (01:00 UTC) gives 32400, which is
        // +09:00, and s = 79200 (22:00 UTC) gives -43200, which is -12:00.
        int offset = Math.floorMod(36000 - (int) (tenOClock / 1000 % 86400) + 43200, 86400) - 43200;
        useZone(offset);
        // Taken in the new zone, because an offset of up to twelve hours can put local 10:00 on a
        // different date than UTC.
        today = Instant.ofEpochMilli(tenOClock).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static void useZone(int offsetSeconds) {
        // Builds a fixed offset with no daylight saving, with an ID in the GMT+hh:mm form, so
        // ZoneId.systemDefault() resolves to the same offset.
        TimeZone.setDefault(new SimpleTimeZone(offsetSeconds * 1000, ZoneId.ofOffset("GMT", ZoneOffset.ofTotalSeconds(offsetSeconds)).getId()));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void configurationOverTheChannelArmsPostsOnceAndArmsTheNext() throws Exception {
        // setup() runs onCreate, where the channel handler must be registered for the sends below
        // to find it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor();
        // Picks the time and zone again after the activity is built, so 10:00 is still ahead when
        // the configuration is synced.
        tenOClockSoon();
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("enabled", true);
        config.put("anchor", today.toString());
        // Sets up a two-step rotation from today: 早班 starts at minute 600 (10:00) on days 0, 2, 4
        // and so on, while 休息 has no start and gives no reminder.
        config.put("steps", List.of(step("早班", 600), step("休息", null)));
        config.put("excludedDates", List.of(today.plusDays(4).toString()));
        config.put("lunchWindows", List.of(Map.of("startMinutes", 720, "endMinutes", 780)));
        assertEquals("success", messenger.send(CHANNEL, "syncWorkReminderConfiguration", config).kind);
        // Syncing arms today's 10:00 at once; tokens read work-<date>:<trigger millis>.
        Intent alarm = armedWork(tenOClock, "work-" + today + ":" + tenOClock);

        // Waits on the real clock until the trigger second, at most about 2 s, so the receiver
        // finds the occurrence due rather than early.
        while (System.currentTimeMillis() < tenOClock) {
            Thread.sleep(20);
        }
        new NiumaPlanningReminderReceiver().onReceive(context, alarm);
        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("早班 10:00 上班", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Clears the notifications and delivers the same alarm again; its token is now consumed,
        // so the repeated delivery posts nothing.
        context.getSystemService(NotificationManager.class).cancelAll();
        new NiumaPlanningReminderReceiver().onReceive(context, alarm);
        assertEquals(0, notifications.size());

        // The next 早班 is two days on; with a fixed offset and no daylight saving, that is exactly
        // 2 * DAY later.
        String next = "work-" + today.plusDays(2) + ":" + (tenOClock + 2 * DAY);
        armedWork(tenOClock + 2 * DAY, next);
        Map<?, ?> health = (Map<?, ?>) messenger.send(CHANNEL, "readWorkReminderHealth", null).value;
        assertEquals(next, health.get("nextToken"));
        assertEquals(tenOClock + 2 * DAY, health.get("nextTriggerAtMillis"));
        assertEquals(5, health.get("pendingCount")); // days 2, 6, 8, 10, 12; 4 is excluded
        // Still 1 after the repeated delivery, which was not counted again.
        assertEquals(1, health.get("consumedCount"));
    }

    @Test
    public void timeZoneChangeArmsTheShiftStartInTheNewZone() {
        // Written straight to the preferences, skipping the channel: one step starting at minute
        // 720 makes today's start 12:00 local, two hours after tenOClock.
        prefs().edit().putString("config", "{\"enabled\":true,\"anchor\":\"" + today + "\",\"steps\":[{\"name\":\"早班\",\"startMinutes\":720}]}").commit();
        ReminderScheduler.scheduleWorkReminders$default(ReminderScheduler.WORK, context, true, 4);
        long noon = tenOClock + 2 * 3_600_000L;
        armedWork(noon, "work-" + today + ":" + noon);

        // Moves the zone one hour east, so local 12:00 comes an hour sooner in UTC and the
        // re-armed alarm must be at noon - 1 h.
        useZone(TimeZone.getDefault().getRawOffset() / 1000 + 3600);
        new NiumaPlanningReminderReceiver().onReceive(context, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // Exactly one work alarm remains, so the zone change replaced the old alarm rather than
        // adding one beside it.
        armedWork(noon - 3_600_000L, "work-" + today + ":" + (noon - 3_600_000L));
    }

    @Test
    public void consumedTokenPostsNothing() {
        String token = storeDue(new HashSet<>());
        // Overwrites the empty set that storeDue wrote, marking the due token as already
        // presented.
        prefs().edit().putStringSet("consumed", Set.of(token)).commit();
        new NiumaPlanningReminderReceiver().onReceive(context, trigger(token));
        assertEquals(0, notifications.size());
        assertEquals(1, ReminderScheduler.loadWorkQueue(context).size());
    }

    @Test
    public void consumedTokensKeepTheNewest64() {
        Set<String> consumed = new HashSet<>();
        // Tokens for the 64 days before today, each at 10:00, fill the set to its limit.
        for (int i = 1; i <= 64; i++) {
            consumed.add("work-" + today.minusDays(i) + ":" + (tenOClock - i * DAY));
        }
        String token = storeDue(consumed);
        // Receiving the due token brings the set to 65; trimming back to 64 drops the token from
        // 64 days back and keeps the new one.
        new NiumaPlanningReminderReceiver().onReceive(context, trigger(token));
        assertEquals(1, notifications.size());
        Set<String> kept = prefs().getStringSet("consumed", null);
        assertEquals(64, kept.size());
        assertTrue(kept.contains(token));
        assertFalse(kept.contains("work-" + today.minusDays(64) + ":" + (tenOClock - 64 * DAY)));
    }

    @Test
    public void missingOrMalformedConfigurationIsInvalidManifest() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor();
        Map<String, Object> badAnchor = new LinkedHashMap<>();
        badAnchor.put("enabled", true);
        // Month 13 cannot be parsed; like a null argument map, it must fail as invalid_manifest.
        badAnchor.put("anchor", "2025-13-01");
        badAnchor.put("steps", List.of(step("早班", 480)));
        for (Object arguments : new Object[]{null, badAnchor}) {
            BinaryMessenger.Answer answer = messenger.send(CHANNEL, "syncWorkReminderConfiguration", arguments);
            assertEquals("error", answer.kind);
            assertEquals("invalid_manifest", answer.code);
        }
        // The failed syncs stored no configuration.
        assertEquals(false, ((Map<?, ?>) messenger.send(CHANNEL, "readWorkReminderHealth", null).value).get("configured"));
    }

    private static Map<String, Object> step(String name, Integer startMinutes) {
        // Uses a LinkedHashMap because startMinutes may be null, which Map.of rejects.
        Map<String, Object> step = new LinkedHashMap<>();
        step.put("name", name);
        step.put("startMinutes", startMinutes);
        return step;
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences("niuma_work_reminders_v1", 0);
    }

    /** Stores a configuration and a queue whose one occurrence fell due a minute ago; returns its token. */
    private String storeDue(Set<String> consumed) {
        WorkReminderOccurrence due = new WorkReminderOccurrence("work-" + today, today, tenOClock - 60_000, "上班提醒", "早班 09:59 上班");
        List<WorkReminderOccurrence> queue = new ArrayList<>(List.of(due));
        // commit() writes synchronously, so the receiver reads these values at once; the
        // 599-minute start (09:59) matches the occurrence's text.
        prefs().edit().putString("config", "{\"enabled\":true,\"anchor\":\"" + today + "\",\"steps\":[{\"name\":\"早班\",\"startMinutes\":599}]}")
                .putString("pending", ReminderCodec.encode(queue)).putStringSet("consumed", consumed).commit();
        return due.key();
    }

    private Intent trigger(String token) {
        return new Intent(context, NiumaPlanningReminderReceiver.class)
                .setAction("com.zallebex.niumalog.TRIGGER_WORK_REMINDER").putExtra("workReminderToken", token);
    }

    /** Asserts the one work alarm's time and token; returns a copy of the intent it will deliver. */
    private Intent armedWork(long at, String token) {
        List<Intent> work = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("com.zallebex.niumalog.TRIGGER_WORK_REMINDER".equals(intent.getAction())) {
                assertEquals(at, alarm.triggerAtTime);
                assertEquals(token, intent.getStringExtra("workReminderToken"));
                work.add(new Intent(intent));
            }
        }
        assertEquals(1, work.size());
        return work.get(0);
    }
}
