/*
 * Handles the broadcasts that drive reminders: a due work reminder, a change in exact-alarm
 * permission, the dismiss, snooze and trigger actions for planning reminders, and system events
 * after which scheduled alarms must be rebuilt. The intent action string picks the branch. Each
 * reminder branch runs while holding the monitor of the matching ReminderScheduler constant (WORK
 * or PLANNING), so its reads and writes of the shared preference files do not interleave with
 * other code synchronized on that constant. The planning branches reach the ringing service
 * through its static instance field, and after changing snooze state they ask the scheduler to
 * reschedule all planning alarms.
 */
package com.zallebex.niumalog;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptySet;

import helpers.ResultHelper;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import notification.NotificationSender;

import app.reminder.PlanningReminderEntry;
import app.reminder.PlanningStore;
import app.reminder.ReminderCodec;
import app.reminder.ReminderScheduler;
import app.reminder.ResourceComparator;
import app.reminder.WorkConfig;
import app.reminder.WorkReminderOccurrence;

import policy.ReminderPolicy;

public final class NiumaPlanningReminderReceiver extends BroadcastReceiver {
    /**
     * System broadcasts after which alarms have to be set again: reboot, app update, a clock
     * change and a time-zone change. The default branch reschedules both work and planning
     * reminders when the action is in this set.
     */
    public static final Set<String> rescheduleActions = ArraysKt.toSet(new String[]{"android.intent.action.BOOT_COMPLETED", "android.intent.action.MY_PACKAGE_REPLACED", "android.intent.action.TIME_SET", "android.intent.action.TIMEZONE_CHANGED"});

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        // Holds the match from whichever lookup loop runs. Only one case runs per call, so the
        // variable is never reused across lookups.
        Object found = null;
        // A null intent or a null action skips the switch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        // FNV-1a offset basis; the hash of the reminder key is the notification id
        int hash = -2128831035;
        if (action != null) {
            switch (action) {
                case "com.zallebex.niumalog.TRIGGER_WORK_REMINDER":
                    // The token is compared against each occurrence key. A broadcast without it is
                    // ignored.
                    String stringExtra = intent.getStringExtra("workReminderToken");
                    if (stringExtra != null) {
                        ReminderScheduler reminderScheduler = ReminderScheduler.WORK;
                        // The lookup, the consumed-set update, the combined write and the
                        // reschedule all happen under the WORK monitor.
                        synchronized (reminderScheduler) {
                            Iterator it = ReminderScheduler.loadWorkQueue(context).iterator();
                            while (it.hasNext()) {
                                Object next = it.next();
                                if (Objects.equals(((WorkReminderOccurrence) next).key(), stringExtra)) {
                                    found = next;
                                    break;
                                }
                            }
                            WorkReminderOccurrence workReminderOccurrence = (WorkReminderOccurrence) found;
                            WorkConfig config;
                            // Nothing happens if the token matches no queued occurrence or if no
                            // work configuration is stored.
                            if (workReminderOccurrence != null && (config = ReminderScheduler.loadWorkConfig(context)) != null) {
                                long nowMillis = System.currentTimeMillis();
                                // An alarm that arrives before the occurrence's trigger time is
                                // ignored, and the occurrence stays queued.
                                if (nowMillis < workReminderOccurrence.triggerAtMillis) {
                                } else {
                                    SharedPreferences sharedPreferences = context.getSharedPreferences("niuma_work_reminders_v1", 0);
                                    Set defaultValue = EmptySet.INSTANCE;
                                    // The consumed set records tokens already handled. A null
                                    // stored set is treated as empty.
                                    Set<String> stringSet = sharedPreferences.getStringSet("consumed", defaultValue);
                                    if (stringSet != null) {
                                        defaultValue = stringSet;
                                    }
                                    // This is copied into a new set because a set returned by
                                    // getStringSet must not be modified.
                                    Set set = new LinkedHashSet<>(defaultValue);
                                    // add returns false for a token that was already consumed. A
                                    // duplicate delivery of the same alarm therefore stops here,
                                    // with no notification and no reschedule.
                                    if (!set.add(stringExtra)) {
                                    } else {
                                        // Caps the consumed history at 64 tokens, keeping the
                                        // first 64 in ResourceComparator(5) order. With 70 tokens
                                        // stored, six are dropped.
                                        Set keptTokens = CollectionsKt.toSet(CollectionsKt.take(CollectionsKt.sortedWith(set, new ResourceComparator(5)), 64));
                                        // The consumed set and the trimmed queue go into one
                                        // editor, so a single commit writes both.
                                        SharedPreferences.Editor editor = context.getSharedPreferences("niuma_work_reminders_v1", 0).edit().putStringSet("consumed", keptTokens);
                                        // Rebuilds the queue from a fresh load, leaving out every
                                        // entry whose key equals this token.
                                        ArrayList remaining = new ArrayList();
                                        for (Object obj : ReminderScheduler.loadWorkQueue(context)) {
                                            if (!Objects.equals(((WorkReminderOccurrence) obj).key(), stringExtra)) {
                                                remaining.add(obj);
                                            }
                                        }
                                        // commit is synchronous and reports success. On failure
                                        // nothing is presented and no reschedule runs.
                                        if (!editor.putString("pending", ReminderCodec.encode(remaining)).commit()) {
                                        } else {
                                            try {
                                                // ReminderPolicy decides from the config, the
                                                // occurrence, the current time and the device time
                                                // zone whether anything is shown. A false result
                                                // consumes the occurrence silently.
                                                if (ReminderPolicy.shouldPresent(config, workReminderOccurrence, nowMillis, ZoneId.systemDefault())) {
                                                    ReminderScheduler.NOTIFICATIONS.postWorkNotification(context, workReminderOccurrence);
                                                }
                                            } catch (Exception e) {
                                                // Presentation errors are logged and swallowed, and
                                                // the finally block still reschedules.
                                                Log.w("NiumaWorkReminder", "Work reminder presentation failed", e);
                                            } finally {
                                                // Runs whether or not a notification was posted, so
                                                // work reminders are scheduled again from the
                                                // updated queue.
                                                ReminderScheduler.scheduleWorkReminders$default(reminderScheduler, context, false, 6);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return;
                case "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED":
                    // Work reminders are rescheduled whenever exact-alarm permission changes.
                    ReminderScheduler.scheduleWorkReminders$default(ReminderScheduler.WORK, context, false, 4);
                    AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
                    // Planning reminders are refreshed only where exact alarms are allowed: below
                    // API 31 (S), where this permission does not exist, or when
                    // canScheduleExactAlarms returns true.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                        ReminderScheduler.PLANNING.refresh(context, true);
                    }
                    return;
                case "com.zallebex.niumalog.action.DISMISS_PLANNING_REMINDER":
                    // The dismiss, snooze and trigger actions read the entry id from the same
                    // extra, and each does nothing without it.
                    String stringExtra2 = intent.getStringExtra("planning_reminder_entry_id");
                    if (stringExtra2 != null) {
                        ReminderScheduler reminderScheduler2 = ReminderScheduler.PLANNING;
                        synchronized (reminderScheduler2) {
                            // The static field is read once, so the check and the stop act on the
                            // same service instance.
                            NiumaTodoAlarmRingingService ringingService = NiumaTodoAlarmRingingService.instance;
                            ResultHelper.checkEntryId(stringExtra2);
                            // An entry that is ringing stops ringing first.
                            if (ringingService != null && Objects.equals(ringingService.ringingState.entryId, stringExtra2)) {
                                // stopRinging(false) removes the foreground notification without
                                // posting a replacement, and the service is then stopped.
                                ringingService.stopRinging(false);
                                ringingService.stopSelf();
                            }
                            NotificationSender notificationSender = new NotificationSender(context);
                            String notificationKey = "todo:".concat(stringExtra2);
                            for (int index = 0; index < notificationKey.length(); index++) {
                                hash = (notificationKey.charAt(index) ^ hash) * 16777619;
                            }
                            // The mask clears the top two bits, giving an id in 0..1073741823. For
                            // example, a hash of -1 becomes 1073741823.
                            notificationSender.cancel(null, hash & 0x3fffffff);
                            SharedPreferences sharedPreferences2 = context.getSharedPreferences("niuma_planning_reminder_execution", 0);
                            Map mapLoadSnoozes = ReminderScheduler.loadSnoozes(sharedPreferences2);
                            Map linkedHashMap = new LinkedHashMap(mapLoadSnoozes);
                            // Removes any snooze for the entry so the reschedule no longer sees a
                            // snoozed time for it. Removing an id that is absent changes nothing.
                            linkedHashMap.remove(stringExtra2);
                            ReminderScheduler.saveSnoozes(sharedPreferences2, linkedHashMap);
                            Context applicationContext = context.getApplicationContext();
                            // Rescheduling uses the application context rather than the receiver's
                            // context.
                            ReminderScheduler.rescheduleAll$default(reminderScheduler2, applicationContext, false, 4);
                        }
                    }
                    return;
                case "com.zallebex.niumalog.action.SNOOZE_PLANNING_REMINDER":
                    String stringExtra3 = intent.getStringExtra("planning_reminder_entry_id");
                    if (stringExtra3 != null) {
                        ReminderScheduler reminderScheduler3 = ReminderScheduler.PLANNING;
                        synchronized (reminderScheduler3) {
                            NiumaTodoAlarmRingingService ringingService = NiumaTodoAlarmRingingService.instance;
                            ResultHelper.checkEntryId(stringExtra3);
                            // An entry that is ringing stops ringing first.
                            if (ringingService != null && Objects.equals(ringingService.ringingState.entryId, stringExtra3)) {
                                ringingService.stopRinging(false);
                                ringingService.stopSelf();
                            }
                            NotificationSender notificationSender = new NotificationSender(context);
                            String notificationKey = "todo:".concat(stringExtra3);
                            for (int index = 0; index < notificationKey.length(); index++) {
                                hash = (notificationKey.charAt(index) ^ hash) * 16777619;
                            }
                            notificationSender.cancel(null, hash & 0x3fffffff);
                            if (PlanningStore.INSTANCE.getTodoIds(context).contains(stringExtra3)) {
                            } else {
                                List entries = ReminderScheduler.loadEntries(context);
                                // Returning inside the synchronized block still releases the
                                // PLANNING monitor.
                                if (entries.isEmpty()) {
                                    return;
                                }
                                Iterator it2 = entries.iterator();
                                while (it2.hasNext()) {
                                    Object next2 = it2.next();
                                    if (Objects.equals(((PlanningReminderEntry) next2).id, stringExtra3)) {
                                        found = next2;
                                        break;
                                    }
                                }
                                // An id that matches no stored entry is not snoozed, so no snooze
                                // record is written for it.
                                if (found == null) {
                                    return;
                                }
                                SharedPreferences sharedPreferences3 = context.getSharedPreferences("niuma_planning_reminder_execution", 0);
                                Map mapLoadSnoozes2 = ReminderScheduler.loadSnoozes(sharedPreferences3);
                                // put replaces any earlier snooze for the id. For example,
                                // pressing snooze at 1,000,000 ms stores 1,300,000 ms (5 × 60 ×
                                // 1000 later).
                                Map linkedHashMap2 = new LinkedHashMap(mapLoadSnoozes2);
                                // snooze for five minutes
                                linkedHashMap2.put(stringExtra3, Long.valueOf(System.currentTimeMillis() + 300000L));
                                ReminderScheduler.saveSnoozes(sharedPreferences3, linkedHashMap2);
                                Context applicationContext2 = context.getApplicationContext();
                                ReminderScheduler.rescheduleAll$default(reminderScheduler3, applicationContext2, false, 4);
                            }
                        }
                    }
                    return;
                case "com.zallebex.niumalog.action.TRIGGER_PLANNING_REMINDER":
                    String stringExtra4 = intent.getStringExtra("planning_reminder_entry_id");
                    if (stringExtra4 != null) {
                        ReminderScheduler reminderScheduler4 = ReminderScheduler.PLANNING;
                        synchronized (reminderScheduler4) {
                            // An id that matches no stored entry does nothing, not even a
                            // reschedule.
                            Iterator it3 = ReminderScheduler.loadEntries(context).iterator();
                            while (it3.hasNext()) {
                                Object next3 = it3.next();
                                if (Objects.equals(((PlanningReminderEntry) next3).id, stringExtra4)) {
                                    found = next3;
                                    break;
                                }
                            }
                            PlanningReminderEntry planningReminderEntry = (PlanningReminderEntry) found;
                            if (planningReminderEntry != null) {
                                SharedPreferences sharedPreferences4 = context.getSharedPreferences("niuma_planning_reminder_execution", 0);
                                Map mapLoadSnoozes3 = ReminderScheduler.loadSnoozes(sharedPreferences4);
                                Map linkedHashMap3 = new LinkedHashMap(mapLoadSnoozes3);
                                // A pending snooze for the entry is removed once its alarm fires,
                                // before the notification is posted and everything is rescheduled.
                                linkedHashMap3.remove(stringExtra4);
                                ReminderScheduler.saveSnoozes(sharedPreferences4, linkedHashMap3);
                                try {
                                    ReminderScheduler.postPlanningNotification(context, planningReminderEntry);
                                } catch (Exception e) {
                                    // A posting failure is recorded with the exception's simple
                                    // class name, such as
                                    // notification_delivery_failed:SecurityException. Rescheduling
                                    // still follows.
                                    ReminderScheduler.recordDeliveryFailure(context, "notification_delivery_failed:" + e.getClass().getSimpleName());
                                }
                                Context applicationContext3 = context.getApplicationContext();
                                ReminderScheduler.rescheduleAll$default(reminderScheduler4, applicationContext3, false, 4);
                            }
                        }
                    }
                    return;
                default:
                    // Any other action outside rescheduleActions is ignored.
                    if (rescheduleActions.contains(action)) {
                        ReminderScheduler.scheduleWorkReminders$default(ReminderScheduler.WORK, context, false, 4);
                        ReminderScheduler.PLANNING.refresh(context, true);
                    }
                    return;
            }
        }
    }
}
