package com.zallebex.niumalog;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.reminder.BridgeHandlerFactory;
import app.reminder.ExternalBackupImportStore;
import app.reminder.GuidanceSettings;
import app.reminder.HolidayRepository;
import app.reminder.HolidayResourceBridge;
import app.reminder.HomeScreenQuickActions;
import app.reminder.ImportTooLargeException;
import app.reminder.PlanningStore;
import app.reminder.PlanningWidgetNavigation;
import app.reminder.ReminderScheduler;

import app.bridge.PlatformCallDispatcher;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public final class MainActivity extends FlutterActivity {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Channel on which this activity itself receives calls from Dart.
     */
    public final String widgetSchedulerChannel = "niuma/widget_scheduler";

    /**
     * Each of these four lazies is built on its first getValue by BridgeHandlerFactory with its
     * own index. This one is used as PlanningWidgetNavigation, and the next three are used as
     * GuidanceSettings, HomeScreenQuickActions and ExternalBackupImportStore.
     */
    public final Lazy planningStore = LazyKt.lazy(new BridgeHandlerFactory(this, 0));

    public final Lazy settingsStore = LazyKt.lazy(new BridgeHandlerFactory(this, 1));

    public final Lazy quickActionStore = LazyKt.lazy(new BridgeHandlerFactory(this, 2));

    public final Lazy importStore = LazyKt.lazy(new BridgeHandlerFactory(this, 3));

    /**
     * Registers every channel the Dart side drives and hands each store the channel it notifies
     * on. Runs inside super.onCreate, before the launch intent is handled.
     */
    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor();
        ((GuidanceSettings) this.settingsStore.getValue()).register(messenger);
        new HolidayRepository(this, messenger, 1);
        bind(messenger, widgetSchedulerChannel, this, 8);
        ExternalBackupImportStore imports = (ExternalBackupImportStore) this.importStore.getValue();
        // Keeping the returned channel lets the store call into Dart later; handleIntent uses
        // these fields to send its change events.
        imports.channel = bind(messenger, "niuma/external_backup_import", imports, 9);
        HomeScreenQuickActions quickActions = (HomeScreenQuickActions) this.quickActionStore.getValue();
        quickActions.channel = bind(messenger, "niuma/home_screen_quick_actions", quickActions, 10);
        PlanningWidgetNavigation navigation = (PlanningWidgetNavigation) this.planningStore.getValue();
        navigation.channel = bind(messenger, "niuma/planning_widget", navigation, 12);
        // Holiday files live under the no-backup directory, so Android leaves them out of
        // automatic backups.
        HolidayRepository holidays = new HolidayRepository(new File(getNoBackupFilesDir(), "public_resources/holidays"));
        bind(messenger, "niuma/public_resources", new HolidayResourceBridge(getApplicationContext(), holidays), 13);
    }

    /**
     * Creates a channel on the messenger and routes its incoming calls to target through a
     * PlatformCallDispatcher, passing kind along unchanged. The channel is returned so callers can
     * keep it for outgoing calls.
     */
    private static MethodChannel bind(BinaryMessenger messenger, String name, Object target, int kind) {
        MethodChannel channel = new MethodChannel(messenger, name);
        channel.setMethodCallHandler(new PlatformCallDispatcher(target, kind));
        return channel;
    }

    /**
     * Runs three checks in turn and stops at the first one that claims the intent. A null intent
     * falls through all three and does nothing.
     */
    public final void handleIntent(Intent intent) {
        boolean handled;
        String action;
        String actionId;
        PlanningWidgetNavigation planningNavigation = (PlanningWidgetNavigation) this.planningStore.getValue();
        if (intent != null) {
            Uri planningUri = intent.getData();
            if (planningUri != null && Objects.equals(planningUri.getScheme(), "niuma") && Objects.equals(planningUri.getHost(), "planning")) {
                String date = planningUri.getQueryParameter("date");
                if (date != null) {
                    Object parsedDate;
                    try {
                        // Any throwable from parseDate is caught and turned into a Result.Failure
                        // marker instead of escaping handleIntent.
                        parsedDate = PlanningStore.parseDate(date);
                    } catch (Throwable th) {
                        parsedDate = ResultKt.createFailure(th);
                    }
                    // Only links with a parsable date are stored for the planning screen
                    if (!(parsedDate instanceof Result.Failure)) {
                        String actionParam = planningUri.getQueryParameter("action");
                        // A missing action counts as view; any value other than view, edit or add
                        // drops the link.
                        String planningAction = actionParam == null ? "view" : actionParam;
                        if (ArraysKt.toSet(new String[]{"view", "edit", "add"}).contains(planningAction)) {
                            // The previous request is cleared first, so keys absent from this link
                            // cannot survive from an earlier one. A fresh random token
                            // distinguishes each stored request.
                            SharedPreferences.Editor editor = planningNavigation.prefs.edit().clear()
                                    .putString("token", UUID.randomUUID().toString());
                            for (String key : (List<String>) ArraysKt.asList(new String[]{"date", "action", "todoId",
                                    "datasetId"})) {
                                // Absent query parameters are put as null, which SharedPreferences
                                // treats as removing the key.
                                editor.putString(key, planningUri.getQueryParameter(key));
                            }
                            // commit writes synchronously, so Dart is told of the change only
                            // after the write has succeeded.
                            if (editor.commit()) {
                                MethodChannel eventEmitter = planningNavigation.channel;
                                if (eventEmitter != null) {
                                    eventEmitter.invokeMethod("changed", null, null);
                                }
                            }
                        }
                    }
                }
                // Replacing the activity intent with a plain MAIN intent means a later getIntent
                // does not see the link again.
                setIntent(new Intent(this, MainActivity.class).setAction("android.intent.action.MAIN"));
                return;
            }
        }
        ExternalBackupImportStore externalBackupImportStore = (ExternalBackupImportStore) this.importStore.getValue();
        Context context = externalBackupImportStore.context;
        // Only VIEW and SEND intents are import candidates; anything else moves on to the
        // quick-action check.
        if (intent == null || (action = intent.getAction()) == null || (!Objects.equals(action, "android.intent.action.VIEW") && !Objects.equals(action, "android.intent.action.SEND"))) {
            handled = false;
        } else {
            Uri uri;
            // VIEW carries the file in its data. SEND carries it in EXTRA_STREAM and falls back to
            // the first ClipData item.
            if (Objects.equals(intent.getAction(), "android.intent.action.VIEW")) {
                uri = intent.getData();
            } else {
                uri = intent.getParcelableExtra("android.intent.extra.STREAM");
                if (uri == null) {
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        ClipData.Item itemAt = clipData.getItemAt(0);
                        uri = itemAt != null ? itemAt.getUri() : null;
                    }
                }
            }
            if (uri == null) {
                // A candidate with no readable uri is still reported to the store, with an empty
                // name and the reason copy_failed.
                externalBackupImportStore.queuePendingImport("", "copy_failed");
                ExternalBackupImportStore.clearImportIntent(intent);
            } else {
                String fileName;
                Cursor query = null;
                try {
                    ContentResolver contentResolver = context.getContentResolver();
                    // Asks the content provider for the display name. A missing row, a missing
                    // column or any exception leaves the name null, and the cursor is closed in
                    // every case.
                    query = contentResolver.query(uri, new String[]{"_display_name"}, null, null, null);
                    if (query != null && query.moveToFirst()) {
                        int columnIndex = query.getColumnIndex("_display_name");
                        fileName = columnIndex >= 0 ? query.getString(columnIndex) : null;
                    } else {
                        fileName = null;
                    }
                } catch (Exception e) {
                    fileName = null;
                } finally {
                    if (query != null) {
                        query.close();
                    }
                }
                // Without a usable display name, the last segment of the uri path is used, or an
                // empty string if there is none.
                if (fileName == null || StringsKt.isBlank(fileName)) {
                    String lastPathSegment = uri.getLastPathSegment();
                    fileName = lastPathSegment == null ? "" : lastPathSegment;
                }
                String type = intent.getType();
                boolean supported;
                // The backup MIME type is accepted outright, and any other explicit type except
                // octet-stream is refused. A null or octet-stream type falls back to checking for
                // the .nmlog extension, ignoring case, so Backup.NMLOG passes.
                if (Objects.equals(type, "application/vnd.niumalog.backup")) {
                    supported = true;
                } else if (type != null && !type.equals("application/octet-stream")) {
                    supported = false;
                } else {
                    supported = fileName.toLowerCase(Locale.ROOT).endsWith(".nmlog");
                }
                if (!supported) {
                    externalBackupImportStore.queuePendingImport(fileName, "unsupported_file");
                    ExternalBackupImportStore.clearImportIntent(intent);
                } else {
                    // Each accepted import gets a lowercase random id that names both its staging
                    // .part file and its final .nmlog file.
                    String importId = UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
                    File importDir = new File(context.getNoBackupFilesDir(), "external_backup_imports");
                    // If the directory cannot be created, the import is reported as copy_failed
                    // without reading the stream.
                    if (!importDir.exists() && !importDir.mkdirs()) {
                        externalBackupImportStore.queuePendingImport(fileName, "copy_failed");
                    } else {
                        File backupFile = new File(importDir, importId + ".nmlog");
                        File partFile = new File(importDir, importId + ".part");
                        try {
                            // Bytes go to the .part file first and are renamed only after a full
                            // copy and sync, so the .nmlog name appears only for a complete copy.
                            try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                                if (inputStream == null) {
                                    throw new IllegalStateException("External backup stream unavailable");
                                }
                                try (FileOutputStream fileOutputStream = new FileOutputStream(partFile)) {
                                    byte[] buffer = new byte[8192];
                                    long total = 0L;
                                    while (true) {
                                        int read = inputStream.read(buffer);
                                        if (read < 0) {
                                            break;
                                        }
                                        // The total is checked before each write, so the chunk
                                        // that crosses the limit is never written; a file of
                                        // exactly 67108864 bytes is still accepted.
                                        total += read;
                                        // Imports are limited to 64 MiB
                                        if (total > 67108864L) {
                                            throw new ImportTooLargeException();
                                        }
                                        fileOutputStream.write(buffer, 0, read);
                                    }
                                    // sync forces the bytes to storage before the rename makes the
                                    // file visible under its final name.
                                    fileOutputStream.getFD().sync();
                                }
                            }
                            if (!partFile.renameTo(backupFile)) {
                                throw new IllegalStateException("External backup staging rename failed");
                            }
                            // On success, savePending receives the id, the final absolute path and
                            // the display name. Failures instead go through queuePendingImport
                            // with a reason code.
                            externalBackupImportStore.savePending(importId, backupFile.getAbsolutePath(), fileName, null);
                        } catch (ImportTooLargeException e) {
                            partFile.delete();
                            backupFile.delete();
                            externalBackupImportStore.queuePendingImport(fileName, "file_too_large");
                        } catch (Exception e) {
                            partFile.delete();
                            backupFile.delete();
                            externalBackupImportStore.queuePendingImport(fileName, "copy_failed");
                        }
                    }
                    // Runs after every attempt on a supported file, whether the copy succeeded,
                    // failed or never started.
                    ExternalBackupImportStore.clearImportIntent(intent);
                }
            }
            // Any VIEW or SEND intent counts as handled once it reaches this point, whatever the
            // outcome, so it never reaches the quick-action check.
            handled = true;
        }
        if (handled) {
            setIntent(intent);
            return;
        }
        HomeScreenQuickActions homeScreenQuickActions = (HomeScreenQuickActions) this.quickActionStore.getValue();
        // Only the three quick-action intent actions map to an id; any other action leaves
        // actionId null and the intent untouched.
        String quickAction = intent != null ? intent.getAction() : null;
        actionId = null;
        if (quickAction != null) {
            switch (quickAction) {
                case "com.zallebex.niumalog.action.FILL_SALARY":
                    actionId = "home_screen.fill_salary";
                    break;
                case "com.zallebex.niumalog.action.QUICK_BOOKKEEPING":
                    actionId = "home_screen.quick_bookkeeping";
                    break;
                case "com.zallebex.niumalog.action.ADD_ADDITIONAL_INCOME":
                    actionId = "home_screen.add_additional_income";
                    break;
                default:
                    break;
            }
        }
        if (actionId != null) {
            SharedPreferences sharedPreferences = homeScreenQuickActions.prefs;
            String pendingActionId = sharedPreferences.getString("pending_action_id", null);
            String pendingToken = sharedPreferences.getString("pending_consumption_token", null);
            // If the same action is already pending with a non-blank token, that token is kept and
            // Dart is simply notified again. Otherwise a new id and token pair replaces the old
            // one.
            if (Objects.equals(pendingActionId, actionId) && pendingToken != null && !StringsKt.isBlank(pendingToken)) {
                MethodChannel eventEmitter = homeScreenQuickActions.channel;
                if (eventEmitter != null) {
                    eventEmitter.invokeMethod("homeScreenQuickActionAvailable", null, null);
                }
            } else {
                String newToken = UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
                // apply writes asynchronously, unlike the commit used for planning links; Dart is
                // notified straight after.
                sharedPreferences.edit().putString("pending_action_id", actionId).putString("pending_consumption_token", newToken).apply();
                MethodChannel eventEmitter = homeScreenQuickActions.channel;
                if (eventEmitter != null) {
                    eventEmitter.invokeMethod("homeScreenQuickActionAvailable", null, null);
                }
            }
            // Rewriting the action to MAIN keeps a later getIntent from reporting the quick action
            // a second time.
            intent.setAction("android.intent.action.MAIN");
            setIntent(intent);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Reminder refresh and scheduling run before the launch intent is handled, so they happen
        // whichever branch handleIntent takes.
        ReminderScheduler.Companion.refresh(this, true);
        ReminderScheduler.scheduleWorkReminders$default(ReminderScheduler.INSTANCE, this, false, 4);
        handleIntent(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // A new intent delivered to the running activity goes through the same handleIntent path
        // as the launch intent.
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Each resume reads the current reminder status and schedules work reminders again.
        ReminderScheduler.currentStatus(this);
        ReminderScheduler.scheduleWorkReminders$default(ReminderScheduler.INSTANCE, this, false, 6);
    }
}
