package com.zallebex.niumalog;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import kotlin.collections.EmptyList;

import java.util.Iterator;
import java.util.Objects;

import notification.NotificationSender;

import app.reminder.EntryKind;
import app.reminder.PlanningReminderEntry;
import app.reminder.PlanningStore;
import app.reminder.ReminderScheduler;
import app.reminder.ReminderStatus;
import planning.RingingState;

import storage.ListHelper;

import tasks.TimeoutRunnable;

import kotlin.text.StringsKt;

public final class NiumaTodoAlarmRingingService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this service, so an
     * older instance never unpublishes a newer one. volatile makes the value visible to other
     * threads.
     */
    public static volatile NiumaTodoAlarmRingingService instance;
    /**
     * Records which entry is ringing and its deadline on the elapsed-realtime clock. A null
     * entryId means nothing is ringing.
     */
    public final RingingState ringingState = new RingingState();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public PowerManager.WakeLock wakeLock;
    /**
     * The entry whose foreground notification is showing. stopRinging takes and clears it, so a
     * second call only releases the wake lock.
     */
    public PlanningReminderEntry pendingEntry;
    public final TimeoutRunnable timeoutRunnable = new TimeoutRunnable(this, 7);

    @Override // android.app.Service
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String stringExtra = intent != null ? intent.getStringExtra("planning_reminder_entry_id") : null;
        PlanningReminderEntry entry = null;
        if (stringExtra != null && !PlanningStore.INSTANCE.getTodoIds(this).contains(stringExtra)) {
            SharedPreferences sharedPreferences = getSharedPreferences("niuma_planning_reminder_execution", 0);
            Iterable entries = ListHelper.readEntries(sharedPreferences);
            Iterator it = (entries == null ? EmptyList.INSTANCE : entries).iterator();
            while (it.hasNext()) {
                PlanningReminderEntry candidate = (PlanningReminderEntry) it.next();
                // Only entries delivered as ALARM may ring.
                if (Objects.equals(candidate.id, stringExtra) && candidate.deliveryMode == EntryKind.ALARM) {
                    entry = candidate;
                    break;
                }
            }
        }
        RingingState ringingState = this.ringingState;
        if (entry == null) {
            // With no valid entry and nothing ringing, stopSelf(startId) stops the service unless
            // a newer start has arrived. If something is already ringing, the request is ignored
            // and ringing continues.
            if (ringingState.entryId == null) {
                stopSelf(startId);
                return START_NOT_STICKY;
            }
        } else {
            String str = entry.id;
            // A start for the entry already ringing changes nothing, so repeated alarms do not
            // restart the two-minute window.
            if (!Objects.equals(ringingState.entryId, str)) {
                ReminderScheduler notifications = ReminderScheduler.NOTIFICATIONS;
                ReminderStatus channelState = ReminderScheduler.getChannelState(this);
                // Any channel state other than READY or CHANNEL_QUIET is stored as the failure
                // reason and ends the command before anything rings.
                if (channelState != ReminderStatus.READY && channelState != ReminderStatus.CHANNEL_QUIET) {
                    getSharedPreferences("niuma_planning_reminder_execution", 0).edit().putString("last_delivery_failure_v1", channelState.value).apply();
                    try {
                        stopRinging(false);
                    } finally {
                        stopSelf();
                    }
                    return START_NOT_STICKY;
                }
                // Ends the previous entry's ringing and posts its follow-up notification before
                // the new entry takes over. This also clears ringingState when it names that
                // entry, so the check below sets a fresh deadline.
                stopRinging(true);
                long jElapsedRealtime = SystemClock.elapsedRealtime();
                if (StringsKt.isBlank(str)) {
                    throw new IllegalArgumentException("Missing ringing reminder identity.");
                }
                if (!Objects.equals(ringingState.entryId, str)) {
                    ringingState.entryId = str;
                    // ring for at most two minutes
                    ringingState.deadlineMillis = jElapsedRealtime + 120000L;
                }
                this.pendingEntry = entry;
                try {
                    // Uses the media-playback foreground type and the entry's request code as the
                    // notification id. postRingingNotification later cancels and reuses that same
                    // id.
                    startForeground(ReminderScheduler.requestCodeFor(str), ReminderScheduler.buildNotification$default(notifications, this, entry, null, 24), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                    PowerManager powerManager = getSystemService(PowerManager.class);
                    PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "niuma:todo_alarm_ringing");
                    // The lock is not reference-counted, so the single release in stopRinging
                    // frees it.
                    lock.setReferenceCounted(false);
                    // Right after the deadline is set, about 120000 ms remain, so the lock times
                    // out after about 125000 ms. A deadline already passed clamps to 0, which
                    // gives 5000 ms.
                    long jElapsedRealtime2 = SystemClock.elapsedRealtime();
                    String entryId = ringingState.entryId;
                    // hold the wake lock for the remaining ringing time plus a short margin
                    lock.acquire((entryId == null || ringingState.deadlineMillis - jElapsedRealtime2 < 0 ? 0L : ringingState.deadlineMillis - jElapsedRealtime2) + 5000);
                    this.wakeLock = lock;
                    Handler handler = this.handler;
                    TimeoutRunnable runnable = this.timeoutRunnable;
                    long jElapsedRealtime3 = SystemClock.elapsedRealtime();
                    // The timeout fires when the deadline is reached, or at once if the deadline
                    // has already passed.
                    handler.postDelayed(runnable, ringingState.entryId == null ? 0L : ringingState.deadlineMillis - jElapsedRealtime3 < 0 ? 0L : ringingState.deadlineMillis - jElapsedRealtime3);
                    getSharedPreferences("niuma_planning_reminder_execution", 0).edit().putString("last_delivery_failure_v1", "").apply();
                } catch (Exception e) {
                    // A failure is recorded with the exception's simple class name, then whatever
                    // was set up is torn down and the service stops.
                    String reason = "ringing_execution_failed:".concat(e.getClass().getSimpleName());
                    getSharedPreferences("niuma_planning_reminder_execution", 0).edit().putString("last_delivery_failure_v1", reason).apply();
                    try {
                        stopRinging(true);
                    } finally {
                        stopSelf();
                    }
                }
                return START_NOT_STICKY;
            }
        }
        return START_NOT_STICKY;
    }

    @Override // android.app.Service
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public final void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override // android.app.Service
    public final void onDestroy() {
        // Tearing down on destroy posts no follow-up notification.
        stopRinging(false);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * postNotification decides whether a new notification for the entry is posted after the
     * foreground one is removed.
     */
    public final void stopRinging(boolean postNotification) {
        // The timeout is removed first so it cannot fire after ringing has stopped.
        this.handler.removeCallbacks(this.timeoutRunnable);
        PlanningReminderEntry planningReminderEntry = this.pendingEntry;
        this.pendingEntry = null;
        if (planningReminderEntry == null) {
            PowerManager.WakeLock wakeLock = this.wakeLock;
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            this.wakeLock = null;
            return;
        }
        try {
            RingingState ringingState = this.ringingState;
            String entryId = planningReminderEntry.id;
            // ringingState is cleared only if it still names this entry.
            if (Objects.equals(ringingState.entryId, entryId)) {
                ringingState.entryId = null;
                ringingState.deadlineMillis = 0L;
            }
            stopForeground(STOP_FOREGROUND_REMOVE);
            postRingingNotification(planningReminderEntry, postNotification);
        } finally {
            // The wake lock is released even if stopping the foreground state or posting throws.
            PowerManager.WakeLock wakeLock2 = this.wakeLock;
            if (wakeLock2 != null && wakeLock2.isHeld()) {
                wakeLock2.release();
            }
            this.wakeLock = null;
        }
    }

    /**
     * Cancelling first removes whatever notification holds this id. When postNotification is
     * false, nothing replaces it.
     */
    public final void postRingingNotification(PlanningReminderEntry planningReminderEntry, boolean postNotification) {
        ReminderScheduler notifications = ReminderScheduler.NOTIFICATIONS;
        int notificationId = ReminderScheduler.requestCodeFor(planningReminderEntry.id);
        NotificationSender notificationSender = new NotificationSender(this);
        notificationSender.cancel(null, notificationId);
        if (!postNotification) {
            return;
        }
        try {
            notificationSender.post(null, notificationId, ReminderScheduler.buildNotification$default(notifications, this, planningReminderEntry, null, 20));
        } catch (Exception e) {
            // A failed post is cancelled again and its reason is stored, not rethrown, so callers
            // of stopRinging do not see the exception.
            notificationSender.cancel(null, notificationId);
            String reason = "ringing_stop_notification_failed:".concat(e.getClass().getSimpleName());
            getSharedPreferences("niuma_planning_reminder_execution", 0).edit().putString("last_delivery_failure_v1", reason).apply();
        }
    }
}
