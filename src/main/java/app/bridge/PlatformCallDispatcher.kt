/*
 * Routes callbacks from several unrelated interfaces through one class, where the integer kind
 * fixed at construction picks the branch each override runs and the type that target is cast to.
 * The secondary constructors do not store their first argument: one fixes kind at 24, and another
 * stores its data argument as target with kind 23. As a Flutter MethodChannel handler, kinds 7 to
 * 12 each answer their own group of method names on a repository, activity, store or navigation
 * object. Any other kind falls through to holiday-resource calls on a HolidayResourceBridge. The
 * remaining overrides cover listener updates, sample forwarding, view class matching, task-result
 * replies, time scaling and Gson object construction, and a target that does not fit its kind
 * fails at the first cast.
 */
package app.bridge

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import app.reminder.ExternalBackupImportStore
import app.reminder.HolidayRepository
import app.reminder.HolidayResourceBridge
import app.reminder.HolidayYearResource
import app.reminder.HomeScreenQuickActions
import app.reminder.PlanningStore
import app.reminder.PlanningWidgetNavigation
import app.reminder.ReminderScheduler
import app.reminder.WidgetRefresher
import app.reminder.WidgetUpdater
import com.google.gson.internal.ObjectConstructor
import com.google.gson.internal.UnsafeAllocator
import com.google.gson.internal.reflect.ReflectionHelper
import com.zallebex.niumalog.AndroidWidgetBoundaryRefreshReceiver
import com.zallebex.niumalog.MainActivity
import com.zallebex.niumalog.R
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

/** Shared callback object; [kind] selects what each callback does with [target]. */
class PlatformCallDispatcher(
    val target: Any?,
    val kind: Int,
) : C3.d_2,
    B0.i_2,
    ObjectConstructor<Any?>,
    Z.g_2<Any?>,
    MethodChannel.MethodCallHandler,
    Z.l_2<Any?>,
    H2.b_2,
    H2.c_2<Any?> {

    /**
     * Keeps only target and kind; source is not stored.
     */
    constructor(source: e0.a_2?, target: Any?, kind: Int) : this(target, kind)

    /**
     * Neither source nor value is stored, and kind is fixed at 24, which no branch matches, so
     * every override takes its default path.
     */
    constructor(source: e0.a_2?, target: Any?, value: Long) : this(target, 24)

    /**
     * Only data is stored, as target with kind 23, so a() later copies its k field onto the
     * listener's w; the other arguments are not kept.
     */
    constructor(
        source: e0.a_2?,
        info: t0.t_2?,
        data: q0.g_2?,
        error: IOException?,
        flag: Boolean,
    ) : this(data, 23)

    /**
     * Applies target to listener by kind: kinds 14 to 19 pass target, or for 17 a field reached
     * through it, to a W.J_2 method, kinds 21 to 23 write fields of an e0.i_2, and any other kind,
     * including 20, only casts the listener.
     */
    override fun a(listener: Any?) {
        when (kind) {
            14 -> {
                val value = target as W.B_2
                (listener as W.J_2).e(value)
            }
            15 -> {
                val value = target as W.d_2
                (listener as W.J_2).i(value)
            }
            16 -> {
                val value = target as Y.c_2
                (listener as W.J_2).g(value)
            }
            17 -> {
                val value = target as d0.A_2
                (listener as W.J_2).e(value.a.R)
            }
            18 -> {
                val value = target as W.D_2
                (listener as W.J_2).n(value)
            }
            19 -> {
                @Suppress("UNCHECKED_CAST")
                val value = target as List<Nothing>
                (listener as W.J_2).o(value)
            }
            21 -> {
                val value = target as W.G_2
                (listener as e0.i_2).o = value
            }
            22 -> {
                val value = target as d0.c_2
                val receiver = listener as e0.i_2
                // Kind 22 adds rather than replaces, so y and z grow by g and e on every call and
                // repeated calls keep accumulating.
                receiver.y += value.g
                receiver.z += value.e
            }
            23 -> {
                val value = target as q0.g_2
                val receiver = listener as e0.i_2
                receiver.w = value.k
            }
            else -> {
                // The cast still throws if listener is not an e0.i_2, although nothing is done
                // with it afterwards.
                listener as e0.i_2
            }
        }
    }

    /**
     * Kind 4 stores each entry as a sample on the collector and then decides whether to forward
     * it; every other kind hands the entry to the target's b.
     */
    override fun accept(value: Any?) {
        when (kind) {
            4 -> {
                val collector = target as Y0.h_2
                val entry = value as Y0.a_2
                val start = entry.b
                val items: J2.I_2 = entry.a
                val encoded = e2.f_2.n(entry.c, items)
                val sample = Y0.g_2(start, encoded)
                // The sample is added to c whether or not it passes the limit check below.
                collector.c.add(sample)
                val limit = collector.j
                // Forward the sample when no limit is set or it ends at or after the limit.
                if (limit == -9223372036854775807L || entry.d >= limit) {
                    // Example: with j at 5000, an entry whose d is 4000 is kept in c but not
                    // forwarded, while one whose d is 5000 is forwarded.
                    collector.f(sample)
                }
            }
            else -> (target as J2.F_2).b(value as Y0.a_2)
        }
    }

    /**
     * Returns true at the first class in target that accepts the view through isInstance, which
     * also matches subclasses; an empty array gives false.
     */
    override fun b(view: View): Boolean {
        @Suppress("UNCHECKED_CAST")
        val classes = target as Array<Class<*>>
        for (i in classes.indices) {
            if (classes[i].isInstance(view)) {
                return true
            }
        }
        return false
    }

    /**
     * Answers the Flutter result held in the holder's l field: a failed task and a null response
     * both send the same code-3 error from G.h_2, otherwise success carries whether flag k or flag
     * l of the response's state is set.
     */
    override fun d(task: H2.k_2<Any?>) {
        val holder = target as B0.Q_2
        if (!task.b()) {
            (holder.l as MethodChannel.Result).error(G.h_2.c(3), G.h_2.b(3), null)
            return
        }
        val response = task.a() as E2.d_2?
        if (response != null) {
            val states: E2.f_2? = response.a.l
            // A null state object makes both flags false, so success(false) is sent rather than an
            // error.
            val first = states != null && states.k
            val second = states != null && states.l
            (holder.l as MethodChannel.Result).success(first || second)
            return
        }
        (holder.l as MethodChannel.Result).error(G.h_2.c(3), G.h_2.b(3), null)
    }

    /**
     * Scales the time by metadata.e per million units, e.g. 2,500,000 with e at 44100 gives
     * 110,250, and passes it with the bounds 0 and j - 1 to Z.H_2.k.
     */
    override fun f(timeUs: Long): Long {
        val metadata = target as B0.x
        return Z.H_2.k(timeUs * metadata.e / 1000000L, 0L, metadata.j - 1L)
    }

    /**
     * Builds an instance for Gson: kind 2 calls the no-argument Constructor held in target, and
     * any other kind allocates target's Class through UnsafeAllocator; each failure is rethrown as
     * a RuntimeException with a descriptive message.
     */
    override fun construct(): Any? {
        return when (kind) {
            2 -> {
                val constructor = target as Constructor<*>
                try {
                    constructor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException(
                        "Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor) + "' with no args",
                        e,
                    )
                } catch (e: InvocationTargetException) {
                    // The exception thrown inside the constructor is passed on as the cause, not
                    // its reflection wrapper, so callers see the real failure.
                    throw RuntimeException(
                        "Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor) + "' with no args",
                        e.cause,
                    )
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(
                        "Unexpected IllegalAccessException occurred (Gson 2.12.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                        e,
                    )
                }
            }
            else -> {
                val type = target as Class<*>
                try {
                    // No constructor body or field initialiser runs here, so fields hold default
                    // values until Gson fills them.
                    UnsafeAllocator.INSTANCE.newInstance(type)
                } catch (e: Exception) {
                    throw RuntimeException(
                        "Unable to create instance of " + type +
                            ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                        e,
                    )
                }
            }
        }
    }

    /**
     * The failure is logged and reported to the listener as error code 2; the exception itself is
     * not passed on.
     */
    override fun h(exception: Exception) {
        val listener = target as c2.f_2
        Log.e("Geolocator", "Error trying to get last the last known GPS location")
        listener.onError(2)
    }

    /**
     * Dispatches a channel call by kind, and each kind answers only its own method names with
     * notImplemented for the rest; kinds without a block of their own go to the holiday-resource
     * code at the end.
     */
    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (kind) {
            7 -> {
            // Every settings screen below is launched from this context with
            // FLAG_ACTIVITY_NEW_TASK, which lets the launch work even when the context is not an
            // activity.
            val repository = target as HolidayRepository
            val context = repository.storage as Context

            fun openAppSettings() {
                context.startActivity(repository.appDetailsSettingsIntent())
            }

            fun openExactAlarmSettings() {
                // The exact-alarm permission screen exists only from Android 12 (API 31), so older
                // devices get the app details page instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    openAppSettings()
                    return
                }

                try {
                    val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                        data = Uri.parse("package:${context.packageName}")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // Devices that lack the screen, or refuse to open it, fall back to the app
                    // details page.
                    openAppSettings()
                } catch (e: SecurityException) {
                    openAppSettings()
                }
            }

            fun openNotificationChannelSettings() {
                // Opens the settings of one fixed notification channel; if no activity handles
                // that, the app-wide notification screen is tried, and a SecurityException falls
                // back to app details.
                val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    putExtra(Settings.EXTRA_CHANNEL_ID, "niuma_planning_alarms_v2")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    val appNotifications = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                        putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(appNotifications)
                } catch (e: SecurityException) {
                    openAppSettings()
                }
            }

            fun openAppNotificationSettings() {
                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }

            when (call.method) {
                "openGuidanceSettings" -> {
                    val destination = call.argument<String>("destination")
                    // Null, empty or whitespace-only destinations are rejected before any screen
                    // opens.
                    if (destination.isNullOrBlank()) {
                        result.error("bad_args", "Missing settings destination.", null)
                        return
                    }
                    // Unknown destinations open the app details page instead of failing, and
                    // success(true) is sent whichever screen was chosen.
                    when (destination) {
                        "alarm" -> openExactAlarmSettings()
                        "alarmChannel" -> openNotificationChannelSettings()
                        "notification" -> openAppNotificationSettings()
                        "location" -> {
                            try {
                                context.startActivity(repository.locationPermissionIntent())
                            } catch (e: ActivityNotFoundException) {
                                openAppSettings()
                            } catch (e: SecurityException) {
                                openAppSettings()
                            }
                        }
                        else -> openAppSettings()
                    }
                    result.success(true)
                }
                else -> result.notImplemented()
            }
            // Each kind block returns here so that execution never reaches the holiday-resource
            // code after the outer when.
            return
        }
        8 -> {
            val activity = target as MainActivity
            when (call.method) {
                "updateBoundaryRefresh" -> {
                    // Missing flags default to false, and a missing lunch window defaults to
                    // minute 720 to 840 of the day, which is 12:00 to 14:00.
                    val isWorking = call.argument<Boolean>("isWorking") ?: false
                    // Absent timestamps stay null and are passed to scheduleBoundary as null.
                    val activeStartAtMillis = call.argument<Long>("activeStartAtMillis")
                    val lastClockOutAtMillis = call.argument<Long>("lastClockOutAtMillis")
                    val idleTransitionAtMillis = call.argument<Long>("idleTransitionAtMillis")
                    val hasLunchBreak = call.argument<Boolean>("hasLunchBreak") ?: false
                    val lunchStartMinutes = call.argument<Int>("lunchStartMinutes") ?: 720
                    val lunchEndMinutes = call.argument<Int>("lunchEndMinutes") ?: 840
                    val workBreakSettingsJson = call.argument<String>("workBreakSettingsJson")
                    WidgetRefresher.scheduleBoundary(
                        activity,
                        isWorking,
                        activeStartAtMillis,
                        lastClockOutAtMillis,
                        idleTransitionAtMillis,
                        hasLunchBreak,
                        lunchStartMinutes,
                        lunchEndMinutes,
                        workBreakSettingsJson,
                    )
                    result.success(true)
                }
                "cancelBoundaryRefresh" -> {
                    // 44021 is the request code of the scheduled boundary refresh broadcast.
                    (activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(
                        PendingIntent.getBroadcast(
                            activity,
                            44021,
                            Intent(activity, AndroidWidgetBoundaryRefreshReceiver::class.java),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    )
                    // Cancelling works only if the PendingIntent matches the scheduled one in
                    // request code and intent; success(true) is sent even when nothing was
                    // scheduled.
                    result.success(true)
                }
                else -> result.notImplemented()
            }
            return
        }
        9 -> {
            val store = target as ExternalBackupImportStore
            when (call.method) {
                "pullPendingExternalBackupImport" -> result.success(store.pendingImport)
                "acknowledgeExternalBackupImport" -> {
                    // A blank token counts as missing and is rejected with bad_args.
                    val token = call.argument<String>("token")?.takeIf(String::isNotBlank)
                    if (token == null) {
                        result.error("bad_args", "Missing external backup import token.", null)
                        return
                    }
                    val preferences = store.prefs
                    // Only when the token equals the stored pending_token is the file path read,
                    // every preference cleared synchronously through commit, and the file deleted;
                    // a mismatch changes nothing and replies false.
                    val matches = preferences.getString("pending_token", null) == token
                    val path = if (matches) preferences.getString("pending_file_path", null) else null
                    if (matches) {
                        preferences.edit().clear().commit()
                        // A null path skips the deletion, and the result of delete is not checked.
                        path?.let { File(it).delete() }
                    }
                    result.success(matches)
                }
                else -> result.notImplemented()
            }
            return
        }
        10 -> {
            val actions = target as HomeScreenQuickActions
            when (call.method) {
                "synchronizeHomeScreenQuickActionMenu" -> {
                    // Maps the salary mode code to one of three localized labels; any other value,
                    // including null, gives a bad_args error and publishes nothing.
                    val label = when (call.argument<String>("salaryModeCode")) {
                        "hourly" -> actions.context.getString(R.string.shortcut_label_hourly)
                        "daily" -> actions.context.getString(R.string.shortcut_label_daily)
                        "monthly" -> actions.context.getString(R.string.shortcut_label_monthly)
                        else -> null
                    }
                    if (label == null) {
                        result.error("bad_args", "Unsupported salary mode for quick action menu.", null)
                    } else {
                        actions.publishShortcuts(label)
                        result.success(true)
                    }
                }
                "pullPendingHomeScreenQuickAction" -> result.success(actions.pendingAction)
                "acknowledgeHomeScreenQuickAction" -> {
                    val token = call.argument<String>("token")?.takeIf(String::isNotBlank)
                    if (token == null) {
                        result.error("bad_args", "Missing quick action consumption token.", null)
                    } else {
                        val preferences = actions.prefs
                        // Unlike the backup import, only the two pending keys are removed, and
                        // asynchronously through apply, so other preferences survive.
                        val acknowledged = preferences.getString("pending_consumption_token", null) == token
                        if (acknowledged) {
                            preferences.edit()
                                .remove("pending_action_id")
                                .remove("pending_consumption_token")
                                .apply()
                        }
                        result.success(acknowledged)
                    }
                }
                else -> result.notImplemented()
            }
            return
        }
        11 -> {
            val repository = target as HolidayRepository
            val context = repository.storage as Context
            try {
                // Each sync method needs a map argument, and a null or non-map argument throws
                // IllegalArgumentException; that catch must stay before the general one so these
                // cases report invalid_manifest rather than planning_reminder_failure.
                val arguments = call.arguments
                when (call.method) {
                "syncTodoReminderManifest" -> result.success(
                    ReminderScheduler.todo.applyTodoManifest(
                        context,
                        arguments as? Map<String, Any?> ?: throw IllegalArgumentException("Missing todo reminder manifest."),
                    ),
                )
                "applyTodoReminderDelta" -> result.success(
                    ReminderScheduler.todo.applyTodoDelta(
                        context,
                        arguments as? Map<String, Any?> ?: throw IllegalArgumentException("Missing todo reminder delta."),
                    ),
                )
                "readTodoReminderConfigHealth" -> result.success(
                    ReminderScheduler.diagnostics(context),
                )
                "syncWorkReminderConfiguration" -> result.success(
                    ReminderScheduler.work.applyWorkConfig(
                        context,
                        arguments as? Map<String, Any?> ?: throw IllegalArgumentException("Missing work configuration"),
                    ),
                )
                "readWorkReminderHealth" -> result.success(
                    ReminderScheduler.work.getSchedulerStatus(context),
                )
                "refreshTodoReminderExecutionWindow" -> result.success(
                    ReminderScheduler.currentStatus(context),
                )
                else -> result.notImplemented()
                }
            } catch (e: IllegalArgumentException) {
                result.error("invalid_manifest", e.message, null)
            } catch (e: Exception) {
                result.error("planning_reminder_failure", e.message, null)
            }
            return
        }
        12 -> {
            val navigation = target as PlanningWidgetNavigation
            val preferences = navigation.prefs
            val context = navigation.context
            val arguments = call.arguments
            try {
                when (call.method) {
                "publish" -> {
                    // publish expects a map with a String snapshot and a visual map; any other
                    // shape throws a cast exception that the catch below reports. The state is
                    // saved before the widgets refresh, so they read the new data.
                    val values = arguments as Map<*, *>
                    PlanningStore.saveWidgetState(
                        context,
                        values["snapshot"] as String,
                        values["visual"] as Map<String, Any?>,
                    )
                    WidgetUpdater.updateAll(context)
                    result.success(null)
                }
                "pendingNavigation" -> result.success(
                    if (preferences.contains("token")) preferences.all else null,
                )
                "acknowledgeNavigation" -> {
                    // A stale or wrong token leaves the pending navigation in place, and
                    // success(null) is sent either way.
                    if (preferences.getString("token", null) == arguments) {
                        preferences.edit().clear().commit()
                    }
                    result.success(null)
                }
                "pendingCompletions" -> result.success(
                    PlanningStore.loadActions(context).map { action ->
                        action.keys().asSequence().associateWith { key -> action.get(key) }
                    },
                )
                "acknowledge" -> {
                    // After the given ids are removed, ReminderScheduler.currentStatus and
                    // WidgetUpdater.updateAll run before the reply is sent.
                    PlanningStore.removeActions(
                        context,
                        (arguments as List<*>).map { it as String }.toSet(),
                    )
                    ReminderScheduler.currentStatus(context)
                    WidgetUpdater.updateAll(context)
                    result.success(null)
                }
                "setActionsPaused" -> {
                    PlanningStore.setPaused(
                        context,
                        arguments as? Boolean ?: true,
                    )
                    result.success(null)
                }
                else -> result.notImplemented()
                }
            } catch (e: Exception) {
                // Every failure in this group maps to one fixed code and message, so the caller
                // cannot tell which method or step failed.
                result.error(
                    "planning_widget_failure",
                    "\u5c0f\u7ec4\u4ef6\u8d44\u6599\u6682\u672a\u540c\u6b65\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5",
                    null,
                )
            }
            return
        }
        }
        // Reached for any kind not handled above, and target must then be a HolidayResourceBridge.
        val bridge = target as HolidayResourceBridge
        val context = bridge.context
        val repository = bridge.repository
        val arguments = call.arguments
        try {
            when (call.method) {
            "installHolidayYears" -> {
                val rawResources = arguments as List<*>
                // A call may carry at most 64 resources, and no two may share a year; for example,
                // two entries with the same year give one distinct year for two items, so the
                // check fails before anything is saved.
                require(rawResources.size <= 64)
                // Every entry must be a String that HolidayYearResource.parse accepts, and all
                // entries are parsed before any save, so a bad one stops the call with nothing
                // written.
                val resources = rawResources.map { HolidayYearResource.parse(it as String) }
                require(resources.map(HolidayYearResource::year).toSet().size == resources.size)
                try {
                    resources.forEach(repository::saveResource)
                } finally {
                    // Widgets refresh even when a save throws partway, so resources already saved
                    // are shown, while the exception still reaches the outer catch.
                    WidgetUpdater.updateAll(context)
                }
                result.success(null)
            }
            "readHolidayYear" -> {
                val resource = repository.listResources().firstOrNull {
                    // A non-Int argument matches nothing and gives null, as does a year that has
                    // no stored resource.
                    arguments is Int && it.year == arguments
                }
                result.success(resource?.toJsonString())
            }
            "readHolidayState" -> result.success(repository.listResourceSummaries())
            else -> result.notImplemented()
            }
        } catch (e: Exception) {
            // Any failure here, including a failed require, yields one fixed error code and
            // message.
            result.error(
                "public_resources_failed",
                "\u5047\u671f\u8d44\u6599\u66f4\u65b0\u672a\u5b8c\u6210\uff0c\u4fdd\u7559\u5df2\u6709\u8d44\u6599",
                null,
            )
        }
    }
}
