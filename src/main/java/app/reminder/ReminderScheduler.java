package app.reminder;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.zallebex.niumalog.MainActivity;
import com.zallebex.niumalog.NiumaPlanningReminderReceiver;
import com.zallebex.niumalog.NiumaTodoAlarmRingingService;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import notification.NotificationSender;
import storage.ListHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Arms the todo (planning) and work reminder alarms and builds their notifications. The planning
 * window is the coming entries, each with its own alarm. The work queue is the coming shift starts, the first of
 * them armed. Each instance is also the lock of its part: PLANNING (todo, Companion) for planning
 * entries, WORK (INSTANCE, work) for the work queue.
 */
public final class ReminderScheduler {
    /**
     * Three names point to each of two objects. Synchronized calls through a planning name
     * serialize planning changes, and calls through a work name serialize work changes, without
     * one side blocking the other.
     */
    public static final ReminderScheduler INSTANCE = new ReminderScheduler();
    public static final ReminderScheduler WORK = INSTANCE;
    public static final ReminderScheduler work = INSTANCE;
    public static final ReminderScheduler PLANNING = new ReminderScheduler();
    public static final ReminderScheduler todo = PLANNING;
    public static final ReminderScheduler Companion = PLANNING;
    public static final ReminderScheduler NOTIFICATIONS = new ReminderScheduler();

    public static final String CHANNEL_ID = "niuma_planning_alarms_v2";
    static final String PLANNING_PREFS = "niuma_planning_reminder_execution";
    static final String WORK_PREFS = "niuma_work_reminders_v1";
    static final String FAILURE_KEY = "last_delivery_failure_v1";
    /** How many of the coming planning entries are armed at once. */
    static final int WINDOW = 32;
    /**
     * Arming and cancelling the work alarm both use this fixed code, so each call replaces or
     * clears the same single alarm.
     */
    static final int WORK_ALARM_CODE = 44032;
    /** How many days of shift starts the work queue holds. */
    static final int WORK_QUEUE_DAYS = 14;

    // ---- planning (todo) reminders ----

    /** Replaces every entry with the manifest's {"entries": [...]} and re-arms. */
    public final synchronized Map<String, Object> applyTodoManifest(Context context, Map<String, Object> manifest) {
        // All entries are parsed and all ids checked before any write. A malformed entry or a
        // repeated id throws IllegalArgumentException and leaves stored state untouched.
        List<PlanningReminderEntry> entries = parseEntries(manifest.get("entries"));
        Set<String> ids = new LinkedHashSet<>();
        for (PlanningReminderEntry entry : entries) {
            require(ids.add(entry.id), "Duplicate reminder id " + entry.id);
        }
        SharedPreferences prefs = context.getSharedPreferences(PLANNING_PREFS, 0);
        // Snoozes survive only for ids still present. A kept id keeps its snooze even if its
        // trigger time changed, unlike in applyTodoDelta, which drops the snooze on upsert.
        Map<String, Long> snoozes = new LinkedHashMap<>(loadSnoozes(prefs));
        snoozes.keySet().retainAll(ids);
        saveEntries(prefs, entries);
        saveSnoozes(prefs, snoozes);
        // Runs after both commits, so it reads the new entries and snoozes. With force false,
        // alarms whose time is unchanged are not set again.
        rescheduleAll(context, false, System.currentTimeMillis());
        return diagnostics(context);
    }

    /**
     * Applies {"upserts": [entries], "removals": [ids]} to the stored entries and re-arms. A
     * changed or removed entry loses its snooze.
     */
    public final synchronized Map<String, Object> applyTodoDelta(Context context, Map<String, Object> delta) {
        // Both keys are optional and default to empty lists. A present but non-list upserts value
        // fails in parseEntries, and a non-list removals value fails just below.
        List<PlanningReminderEntry> upserts = parseEntries(delta.containsKey("upserts") ? delta.get("upserts") : Collections.emptyList());
        Object removals = delta.containsKey("removals") ? delta.get("removals") : Collections.emptyList();
        require(removals instanceof List, "removals must be a list");
        LinkedHashMap<String, PlanningReminderEntry> byId = new LinkedHashMap<>();
        // Every check in this method throws before the save, so a non-string removal id leaves
        // storage unchanged.
        for (PlanningReminderEntry entry : loadEntries(context)) {
            byId.put(entry.id, entry);
        }
        SharedPreferences prefs = context.getSharedPreferences(PLANNING_PREFS, 0);
        Map<String, Long> snoozes = new LinkedHashMap<>(loadSnoozes(prefs));
        // Removals run before upserts, so an id listed in both ends up stored with the upserted
        // values and no snooze. Removing an unknown id does nothing.
        for (Object id : (List<?>) removals) {
            require(id instanceof String, "removal ids must be strings");
            byId.remove(id);
            snoozes.remove(id);
        }
        for (PlanningReminderEntry entry : upserts) {
            byId.put(entry.id, entry);
            snoozes.remove(entry.id);
        }
        saveEntries(prefs, new ArrayList<>(byId.values()));
        saveSnoozes(prefs, snoozes);
        rescheduleAll(context, false, System.currentTimeMillis());
        return diagnostics(context);
    }

    public final void refresh(Context context, boolean force) {
        rescheduleAll(context, force, System.currentTimeMillis());
    }

    /**
     * Arms each due entry of the window (the WINDOW earliest) with its own alarm: snoozed entries
     * at their snooze, others at their time; entries completed on the widget and times already
     * past are left out. Alarms of entries that left the window are cancelled, unless their time
     * has come (they are firing). Without force, an alarm already armed at the same time stays.
     */
    public final synchronized void rescheduleAll(Context context, boolean force, long nowMillis) {
        SharedPreferences prefs = context.getSharedPreferences(PLANNING_PREFS, 0);
        // armed_v1 records the time at which each entry was last armed, so this run can tell
        // unchanged, moved and dropped alarms apart.
        Map<String, Long> armed = readTimes(prefs, "armed_v1");
        Map<String, Long> wanted = new LinkedHashMap<>();
        // Stopping at WINDOW keeps the first 32 in dueReminders' order. For example, with 40 due
        // entries the last 8 get no alarm now and enter the window on a later run, once earlier
        // ones are gone.
        for (ExecutablePlanningReminder reminder : dueReminders(context, nowMillis)) {
            if (wanted.size() == WINDOW) {
                break;
            }
            wanted.put(reminder.entry.id, reminder.effectiveTriggerAtMillis);
        }
        for (Map.Entry<String, Long> entry : armed.entrySet()) {
            // An id whose armed time has passed is not cancelled here. It also drops out of
            // armed_v1 when wanted is written, so no later run cancels it either.
            if (!wanted.containsKey(entry.getKey()) && entry.getValue() > nowMillis) {
                // planningAlarm rebuilds an equal PendingIntent (same receiver, action and request
                // code; extras do not count in matching), which is how cancel finds the armed
                // alarm.
                context.getSystemService(AlarmManager.class).cancel(planningAlarm(context, entry.getKey()));
            }
        }
        for (Map.Entry<String, Long> entry : wanted.entrySet()) {
            // An id never armed compares against null and gets armed. An entry armed at 10:00 and
            // snoozed to 10:10 differs and is set again, which replaces the old alarm of the same
            // PendingIntent.
            if (force || !entry.getValue().equals(armed.get(entry.getKey()))) {
                setAlarm(context, entry.getValue(), planningAlarm(context, entry.getKey()));
            }
        }
        // Written after all AlarmManager calls. If one of them throws, armed_v1 keeps the previous
        // times and the next run compares against those.
        writeTimes(prefs, "armed_v1", wanted);
    }

    /**
     * Each entry gets its own alarm slot through requestCodeFor. The id travels as an extra for
     * the receiver, and FLAG_UPDATE_CURRENT refreshes that extra on re-arm.
     */
    private static PendingIntent planningAlarm(Context context, String entryId) {
        Intent intent = new Intent(context, NiumaPlanningReminderReceiver.class)
                .setAction("com.zallebex.niumalog.action.TRIGGER_PLANNING_REMINDER")
                .putExtra("planning_reminder_entry_id", entryId);
        return broadcast(context, requestCodeFor(entryId), intent);
    }

    /** Kotlin's default arguments: mask bit 2 defaults force to false; now is the current time. */
    public static void rescheduleAll$default(ReminderScheduler scheduler, Context context, boolean force, int mask) {
        // The passed flag counts only while mask bit 2 is clear. For example, mask 2 gives force
        // false even if true was passed.
        scheduler.rescheduleAll(context, (mask & 2) == 0 && force, System.currentTimeMillis());
    }

    /** The entries still to come, in the order they fall due. */
    static List<ExecutablePlanningReminder> dueReminders(Context context, long nowMillis) {
        Set<String> completed = PlanningStore.INSTANCE.getTodoIds(context);
        Map<String, Long> snoozes = loadSnoozes(context.getSharedPreferences(PLANNING_PREFS, 0));
        List<ExecutablePlanningReminder> due = new ArrayList<>();
        for (PlanningReminderEntry entry : loadEntries(context)) {
            Long snoozedUntil = snoozes.get(entry.id);
            // A stored snooze replaces the entry's own time entirely, even when the snooze is
            // earlier.
            long at = snoozedUntil != null ? snoozedUntil : entry.triggerAtMillis;
            // The test is strictly after now, so an entry whose time equals nowMillis counts as
            // past and is not armed.
            if (!completed.contains(entry.id) && at > nowMillis) {
                due.add(new ExecutablePlanningReminder(entry, at));
            }
        }
        due.sort(new TieBreakComparator(new ResourceComparator(3), 1));
        return due;
    }

    /** Re-arms the planning window and reports its health. */
    public static Map<String, Object> currentStatus(Context context) {
        // Goes through PLANNING, so this static method still takes the planning lock. diagnostics
        // then runs outside that lock.
        PLANNING.rescheduleAll(context, false, System.currentTimeMillis());
        return diagnostics(context);
    }

    /** The channel state, the last delivery failure ("" when none) and the armed entry. */
    public static Map<String, Object> diagnostics(Context context) {
        // The next entry is recomputed from entries and snoozes rather than read from armed_v1, so
        // it reports what should be armed at this moment.
        List<ExecutablePlanningReminder> due = dueReminders(context, System.currentTimeMillis());
        ExecutablePlanningReminder next = due.isEmpty() ? null : due.get(0);
        Map<String, Object> health = new LinkedHashMap<>();
        health.put("channelState", getChannelState(context).value);
        health.put("lastDeliveryFailure", context.getSharedPreferences(PLANNING_PREFS, 0).getString(FAILURE_KEY, ""));
        health.put("entryCount", loadEntries(context).size());
        // When nothing is due, both next fields are present with null values rather than missing.
        health.put("nextEntryId", next == null ? null : next.entry.id);
        health.put("nextTriggerAtMillis", next == null ? null : next.effectiveTriggerAtMillis);
        return health;
    }

    public static List<PlanningReminderEntry> loadEntries(Context context) {
        List<PlanningReminderEntry> entries = ListHelper.readEntries(context.getSharedPreferences(PLANNING_PREFS, 0));
        return entries == null ? new ArrayList<>() : entries;
    }

    static void saveEntries(SharedPreferences prefs, List<PlanningReminderEntry> entries) {
        // Sorts a copy, so the caller's list keeps its own order. The stored order is the
        // comparator's, not the order of insertion.
        List<PlanningReminderEntry> sorted = new ArrayList<>(entries);
        sorted.sort(new TieBreakComparator(new ResourceComparator(2), 0));
        JSONArray array = new JSONArray();
        try {
            for (PlanningReminderEntry entry : sorted) {
                array.put(new JSONObject().put("id", entry.id).put("message", entry.message)
                        .put("triggerAtMillis", entry.triggerAtMillis).put("deliveryMode", entry.deliveryMode.value)
                        .put("source", entry.source));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // commit blocks until the write is done, unlike the apply used for the failure record.
        prefs.edit().putString("entries_v1", array.toString()).commit();
    }

    /** Entry id to the time its snooze ends. */
    public static Map<String, Long> loadSnoozes(SharedPreferences prefs) {
        return readTimes(prefs, "snoozes_v1");
    }

    public static void saveSnoozes(SharedPreferences prefs, Map<String, Long> snoozes) {
        writeTimes(prefs, "snoozes_v1", snoozes);
    }

    /** An id-to-time map kept as a JSON object under key; empty when absent or unreadable. */
    private static Map<String, Long> readTimes(SharedPreferences prefs, String key) {
        Map<String, Long> times = new LinkedHashMap<>();
        try {
            JSONObject json = new JSONObject(prefs.getString(key, "{}"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String id = keys.next();
                times.put(id, json.getLong(id));
            }
        } catch (JSONException e) {
            // One unreadable value empties the whole map instead of keeping the readable part. For
            // example, {"a":1,"b":"x"} yields no entries.
            times.clear();
        }
        return times;
    }

    private static void writeTimes(SharedPreferences prefs, String key, Map<String, Long> times) {
        // Replaces the stored map as a whole, so ids missing from times disappear.
        prefs.edit().putString(key, new JSONObject(times).toString()).commit();
    }

    /** Alarm-mode entries ring through the ringing service; the others are posted. */
    public static void postPlanningNotification(Context context, PlanningReminderEntry entry) {
        // Alarm-mode entries start the ringing service as a foreground service and return without
        // touching the failure record.
        if (entry.deliveryMode == EntryKind.ALARM) {
            context.startForegroundService(new Intent(context, NiumaTodoAlarmRingingService.class)
                    .putExtra("planning_reminder_entry_id", entry.id));
            return;
        }
        // The entry's request code is passed as the notification id, the same number its alarm and
        // its actions use.
        new NotificationSender(context).post(null, requestCodeFor(entry.id), NOTIFICATIONS.buildNotification(context, entry, false));
        // Reached only after post returns normally, so any earlier failure reason is cleared here.
        context.getSharedPreferences(PLANNING_PREFS, 0).edit().putString(FAILURE_KEY, "").apply();
    }

    /** Kotlin's default arguments: mask 24 is the ringing form, any other the plain one. */
    public static Notification buildNotification$default(ReminderScheduler scheduler, Context context,
            PlanningReminderEntry entry, Object unused, int mask) {
        // Only a mask equal to 24 selects the ringing form. Mask 8 or 16 alone gives the plain
        // form, and the Object argument is ignored.
        return scheduler.buildNotification(context, entry, mask == 24);
    }

    /**
     * The reminder with snooze and dismiss actions. The ringing form is an ongoing, insistent
     * alarm with a full-screen intent; the plain one cancels itself when tapped.
     */
    public final Notification buildNotification(Context context, PlanningReminderEntry entry, boolean ringing) {
        // One request code serves the content intent and both actions. They stay apart because the
        // first is an activity intent and the two actions carry different action strings.
        int code = requestCodeFor(entry.id);
        PendingIntent open = PendingIntent.getActivity(context, code, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context, ensureChannel(context))
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("待办提醒")
                .setContentText(entry.message)
                .setCategory(ringing ? Notification.CATEGORY_ALARM : Notification.CATEGORY_REMINDER)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder((Icon) null, "稍后提醒",
                        entryAction(context, "com.zallebex.niumalog.action.SNOOZE_PLANNING_REMINDER", entry.id, code)).build())
                .addAction(new Notification.Action.Builder((Icon) null, "关闭",
                        entryAction(context, "com.zallebex.niumalog.action.DISMISS_PLANNING_REMINDER", entry.id, code)).build());
        if (ringing) {
            // Ongoing keeps the ringing form from being swiped away. The full-screen intent lets
            // MainActivity open while the alarm rings.
            builder.setOngoing(true).setFullScreenIntent(open, true);
        } else {
            builder.setAutoCancel(true);
        }
        Notification notification = builder.build();
        if (ringing) {
            // FLAG_INSISTENT is set on the built notification and makes its sound repeat until it
            // is cancelled or opened.
            notification.flags |= Notification.FLAG_INSISTENT;
        }
        return notification;
    }

    private static PendingIntent entryAction(Context context, String action, String entryId, int code) {
        Intent intent = new Intent(context, NiumaPlanningReminderReceiver.class).setAction(action)
                .putExtra("planning_reminder_entry_id", entryId);
        return broadcast(context, code, intent);
    }

    /** The FNV-1a hash of "todo:" + id, masked to 30 bits: the entry's notification id. */
    public static int requestCodeFor(String entryId) {
        // This is the FNV-1a 32-bit offset basis written as a signed int. Multiplying by the FNV
        // prime wraps on overflow, as int arithmetic does, and the hash relies on that wrap.
        int hash = -2128831035;
        String key = "todo:" + entryId;
        for (int i = 0; i < key.length(); i++) {
            // Each UTF-16 char is mixed in, not each UTF-8 byte, so ids with non-ASCII text hash
            // differently from a byte-wise FNV-1a.
            hash = (key.charAt(i) ^ hash) * 16777619;
        }
        // Keeping the low 30 bits makes the code non-negative and at most 1073741823; a hash of -1
        // becomes 1073741823. The same id always gives the same code, which is how later cancels
        // find its alarm.
        return hash & 0x3fffffff;
    }

    /** How the reminder channel can deliver: READY and CHANNEL_QUIET may ring. */
    public static ReminderStatus getChannelState(Context context) {
        // Checks run from app-wide settings down to the channel, so with app notifications off the
        // result is NOTIFICATIONS_DISABLED whatever the channel says.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return ReminderStatus.UNAVAILABLE;
        }
        if (!manager.areNotificationsEnabled()) {
            return ReminderStatus.NOTIFICATIONS_DISABLED;
        }
        // The channel is created before the lookup, so a first check reads it at its initial HIGH
        // importance.
        NotificationChannel channel = manager.getNotificationChannel(ensureChannel(context));
        if (channel == null) {
            return ReminderStatus.UNAVAILABLE;
        }
        int importance = channel.getImportance();
        if (importance == NotificationManager.IMPORTANCE_NONE) {
            return ReminderStatus.CHANNEL_DISABLED;
        }
        if (importance < NotificationManager.IMPORTANCE_DEFAULT) {
            return ReminderStatus.CHANNEL_SILENT;
        }
        // DEFAULT importance makes sound but does not pop up, hence CHANNEL_QUIET. HIGH and above
        // give READY, and MIN and LOW fall to CHANNEL_SILENT above.
        return importance == NotificationManager.IMPORTANCE_DEFAULT ? ReminderStatus.CHANNEL_QUIET : ReminderStatus.READY;
    }

    public static void recordDeliveryFailure(Context context, String reason) {
        context.getSharedPreferences(PLANNING_PREFS, 0).edit().putString(FAILURE_KEY, reason).apply();
    }

    /** Creates the reminder channel once; the user's later changes to it are kept. */
    public static String ensureChannel(Context context) {
        // Calling createNotificationChannel with an existing id does not change its importance, so
        // HIGH applies only when the channel is first created.
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "提醒", NotificationManager.IMPORTANCE_HIGH));
        return CHANNEL_ID;
    }

    private static List<PlanningReminderEntry> parseEntries(Object raw) {
        // A non-list throws, including the null that a missing key gives. An empty list is valid,
        // and through applyTodoManifest it clears all entries.
        require(raw instanceof List, "Missing reminder entries.");
        List<PlanningReminderEntry> entries = new ArrayList<>();
        for (Object item : (List<?>) raw) {
            require(item instanceof Map, "A reminder entry must be a map.");
            Map<?, ?> map = (Map<?, ?>) item;
            Object id = map.get("id");
            Object message = map.get("message");
            Object triggerAt = map.get("triggerAtMillis");
            Object mode = map.get("deliveryMode");
            Object source = map.get("source");
            // id must be a non-blank string. triggerAtMillis may be an Integer or a Long and is
            // widened to long, while a Double or a String fails the whole call.
            require(id instanceof String && !((String) id).trim().isEmpty() && message instanceof String
                    && (triggerAt instanceof Integer || triggerAt instanceof Long) && mode instanceof String
                    && source instanceof String, "Malformed reminder entry.");
            entries.add(new PlanningReminderEntry((String) id, (String) message, ((Number) triggerAt).longValue(),
                    EntryKind.fromValue((String) mode), (String) source));
        }
        return entries;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    // ---- work reminders ----

    /** Stores the configuration (README's form), rebuilds the queue and reports its state. */
    public final synchronized Map<String, Object> applyWorkConfig(Context context, Map<String, Object> config) {
        // Builds JSON from the channel map and parses it only as a check. The result is dropped,
        // and the JSON text is what gets stored.
        JSONObject json = new JSONObject(config);
        WorkConfig.parse(json);
        // The commit comes after the parse, so if parsing throws, nothing is stored and the old
        // configuration stays.
        context.getSharedPreferences(WORK_PREFS, 0).edit().putString("config", json.toString()).commit();
        // rebuild is true, so stored occurrences already due are dropped and the queue comes from
        // the new configuration alone.
        scheduleWorkReminders(context, true, System.currentTimeMillis());
        return getSchedulerStatus(context);
    }

    public final synchronized Map<String, Object> getSchedulerStatus(Context context) {
        WorkConfig config = loadWorkConfig(context);
        List<WorkReminderOccurrence> queue = loadWorkQueue(context);
        Map<String, Object> status = new LinkedHashMap<>();
        // configured is false both when nothing is stored and when the stored text no longer
        // parses.
        status.put("configured", config != null);
        status.put("enabled", config != null && config.enabled);
        status.put("channelState", getChannelState(context).value);
        status.put("pendingCount", queue.size());
        // The head of the stored queue is also the occurrence whose key the work alarm carries as
        // workReminderToken.
        status.put("nextToken", queue.isEmpty() ? null : queue.get(0).key());
        status.put("nextTriggerAtMillis", queue.isEmpty() ? null : queue.get(0).triggerAtMillis);
        status.put("consumedCount", context.getSharedPreferences(WORK_PREFS, 0).getStringSet("consumed", Collections.emptySet()).size());
        return status;
    }

    /**
     * Arms the first occurrence of the work queue, or cancels the alarm when there is none. The
     * coming shift starts are computed anew from the configuration in the current zone (consumed
     * tokens left out); without rebuild, the stored occurrences already due stay ahead of them, so
     * one that fell due while the phone was off is still presented.
     */
    public final synchronized void scheduleWorkReminders(Context context, boolean rebuild, long nowMillis) {
        SharedPreferences prefs = context.getSharedPreferences(WORK_PREFS, 0);
        WorkConfig config = loadWorkConfig(context);
        List<WorkReminderOccurrence> queue = new ArrayList<>();
        if (!rebuild) {
            // Keeps only stored occurrences whose time is at or before now. Stored future ones are
            // dropped here because future occurrences are recomputed from the configuration below.
            for (WorkReminderOccurrence stored : loadWorkQueue(context)) {
                if (stored.triggerAtMillis <= nowMillis) {
                    queue.add(stored);
                }
            }
        }
        // A missing or disabled configuration empties the queue, overdue occurrences included, and
        // this leads to the alarm being cancelled below.
        if (config == null || !config.enabled) {
            queue.clear();
        } else {
            // Consumed tokens filter only the newly computed occurrences, not the overdue ones
            // kept above.
            Set<String> consumed = prefs.getStringSet("consumed", Collections.emptySet());
            // Occurrences are computed in the system's current zone, so a zone change shows on the
            // next call.
            for (WorkReminderOccurrence occurrence : config.occurrencesAfter(nowMillis, ZoneId.systemDefault(), WORK_QUEUE_DAYS)) {
                if (!consumed.contains(occurrence.key())) {
                    queue.add(occurrence);
                }
            }
        }
        queue.sort(new ResourceComparator(6));
        // Saved before the alarm is touched, so once this returns, the stored head and the armed
        // token agree.
        prefs.edit().putString("pending", ReminderCodec.encode(queue)).commit();
        // Every arm and cancel builds this same receiver and action with WORK_ALARM_CODE, so they
        // all address one alarm. The token extra plays no part in matching.
        Intent intent = new Intent(context, NiumaPlanningReminderReceiver.class)
                .setAction("com.zallebex.niumalog.TRIGGER_WORK_REMINDER");
        if (queue.isEmpty()) {
            context.getSystemService(AlarmManager.class).cancel(broadcast(context, WORK_ALARM_CODE, intent));
        } else {
            intent.putExtra("workReminderToken", queue.get(0).key());
            // An overdue head carries a past time, and AlarmManager delivers a past time at once.
            // A shift start at 08:00 missed while the phone was off is therefore delivered as soon
            // as this runs.
            setAlarm(context, queue.get(0).triggerAtMillis, broadcast(context, WORK_ALARM_CODE, intent));
        }
    }

    /** Kotlin's default arguments: mask bit 2 defaults rebuild to true; now is the current time. */
    public static void scheduleWorkReminders$default(ReminderScheduler scheduler, Context context, boolean rebuild, int mask) {
        // The default here is the opposite of rescheduleAll$default. Mask bit 2 forces rebuild to
        // true; otherwise the passed flag is used.
        scheduler.scheduleWorkReminders(context, (mask & 2) != 0 || rebuild, System.currentTimeMillis());
    }

    /** The stored configuration; null when none is stored or it no longer parses. */
    public static WorkConfig loadWorkConfig(Context context) {
        String text = context.getSharedPreferences(WORK_PREFS, 0).getString("config", null);
        try {
            // Stored text that is not valid JSON, or that WorkConfig.parse rejects, reads as no
            // configuration. Scheduling then clears the queue instead of failing.
            return text == null ? null : WorkConfig.parse(new JSONObject(text));
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    public static List<WorkReminderOccurrence> loadWorkQueue(Context context) {
        return ReminderCodec.decode(context.getSharedPreferences(WORK_PREFS, 0).getString("pending", null));
    }

    public final void postWorkNotification(Context context, WorkReminderOccurrence occurrence) {
        // A null occurrence title falls back to the fixed work title.
        Notification notification = new Notification.Builder(context, ensureChannel(context))
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(occurrence.title != null ? occurrence.title : "上班提醒")
                .setContentText(occurrence.message)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, WORK_ALARM_CODE, new Intent(context, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        // The notification id is String.hashCode of the token masked to 30 bits, so separate
        // tokens normally get separate ids and do not replace each other's notifications.
        new NotificationSender(context).post(null, occurrence.key().hashCode() & 0x3fffffff, notification);
    }

    // ---- shared helpers ----

    private static PendingIntent broadcast(Context context, int code, Intent intent) {
        // Android 12 and later require the mutability to be stated, hence FLAG_IMMUTABLE.
        // FLAG_UPDATE_CURRENT swaps in the new extras when an equal PendingIntent exists, so a
        // re-arm carries the current id or token.
        return PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Exact while the app may set exact alarms, else as close as the system allows. */
    static void setAlarm(Context context, long atMillis, PendingIntent intent) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // canScheduleExactAlarms exists only from Android 12 (S), so earlier versions always get
        // an exact alarm.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, intent);
        } else {
            // Without exact-alarm permission the system may deliver after atMillis. Both forms
            // still fire while the device is idle.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, intent);
        }
    }

    /** [{"startMinutes": 720, "endMinutes": 780}, ...]: minutes of the day, start before end. */
    static List<LunchWindow> parseLunchWindows(JSONArray rows) throws JSONException {
        List<LunchWindow> windows = new ArrayList<>();
        // A null rows array gives an empty list instead of failing.
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            int start = row.getInt("startMinutes");
            int end = row.getInt("endMinutes");
            // Start must be 0 or more, end at most 1440 (midnight at the end of the day), and
            // start strictly before end. For example, 720 to 780 passes, while 780 to 720 or 1380
            // to 1500 throws and rejects all windows.
            require(start >= 0 && end <= 1440 && start < end, "Break window out of the day.");
            windows.add(new LunchWindow(start, end));
        }
        return windows;
    }

    /** The synced work-break JSON, {"enabled": true, "windows": [...]}, as a break schedule. */
    public static WorkBreakSchedule parseWindows(JSONObject json) {
        try {
            List<Pair<Integer, Integer>> windows = new ArrayList<>();
            // getJSONArray throws for a missing windows key, so rows is never null on this path.
            // The windows become Kotlin Pairs of start and end minutes.
            for (LunchWindow window : parseLunchWindows(json.getJSONArray("windows"))) {
                windows.add(new Pair<>(window.startMinutes, window.endMinutes));
            }
            return new WorkBreakSchedule(null, windows, json.getBoolean("enabled"));
        } catch (JSONException e) {
            // Only JSON errors are wrapped. A window out of range has already thrown
            // IllegalArgumentException from require, and that passes through unwrapped.
            throw new IllegalArgumentException("Malformed work-break settings.", e);
        }
    }

    /**
     * A rounded rectangle of color, with a 2 px stroke of strokeColor unless the stroke is null or
     * defaulted (Kotlin's mask bit 16).
     */
    public static Bitmap createRoundedBitmap(int width, int height, int color, float radius, Integer strokeColor, int mask) {
        // Sizes below 1 are raised to 1 because Bitmap.createBitmap rejects zero or negative
        // dimensions.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        RectF rect = new RectF(0f, 0f, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(rect, radius, radius, paint);
        // The fill is drawn first, so the stroke sits on top of it.
        if (strokeColor != null && (mask & 16) == 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setColor(strokeColor);
            // A stroke is centred on its path, so insetting by half the 2 px width keeps it inside
            // the bitmap. For 100x40, the stroke path runs 1 to 99 and 1 to 39, and the paint
            // covers 0 to 100 and 0 to 40.
            rect.inset(1f, 1f);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        return bitmap;
    }

    /**
     * The bundled calendar table {"startDate": "yyyy-MM-dd", "days": [[lunar], [lunar, festival],
     * ...]}, one row a day from startDate; texts are non-empty, without white space or control
     * characters.
     */
    public static HolidayCalendarState parseCalendarDisplay(String text) {
        try {
            JSONObject json = new JSONObject(text);
            JSONArray rows = json.getJSONArray("days");
            ArrayList<List<String>> days = new ArrayList<>(rows.length());
            for (int i = 0; i < rows.length(); i++) {
                JSONArray row = rows.getJSONArray(i);
                // Each day row must hold one or two texts, so an empty row or a row of three
                // throws.
                require(row.length() == 1 || row.length() == 2, "A calendar day has one or two texts.");
                List<String> texts = new ArrayList<>();
                for (int j = 0; j < row.length(); j++) {
                    String value = row.getString(j);
                    // One empty text, or one that WHITESPACE_PATTERN matches, rejects the whole
                    // table.
                    require(!value.isEmpty() && !HolidayCalendarState.WHITESPACE_PATTERN.containsMatchIn(value), "Bad calendar text.");
                    texts.add(value);
                }
                days.add(texts);
            }
            // A malformed startDate makes LocalDate.parse throw DateTimeParseException, which is
            // not caught here and so is not wrapped.
            return new HolidayCalendarState(LocalDate.parse(json.getString("startDate")), days, Collections.emptyMap());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Malformed calendar display.", e);
        }
    }
}
