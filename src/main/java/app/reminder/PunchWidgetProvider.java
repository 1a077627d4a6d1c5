/*
 * Renders a punch-clock home screen widget from values synced into shared preferences. onUpdate
 * reads the work state, break schedule and quote keys, then works out whether a shift is running,
 * has expired 24 hours after its start, is on a break or has not started. It adds the time since
 * the last sync to the stored work seconds and fills one RemoteViews per widget id with labels,
 * colors, a chronometer and two click targets. Subclasses choose the layout and whether quote
 * views are filled. After the loop, the stored state is passed to WidgetRefresher.refresh.
 */
package app.reminder;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import com.zallebex.niumalog.MainActivity;
import com.zallebex.niumalog.NiumaWidgetPunchLocationService;
import com.zallebex.niumalog.R;

import compat.ActivityOptionsHelper;

import es.antonborri.home_widget.HomeWidgetBackgroundReceiver;

import java.util.Calendar;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public abstract class PunchWidgetProvider extends AppWidgetProvider {
    /**
     * Layout inflated for each widget id; it is expected to hold the view ids set in onUpdate,
     * including the quote views that match showsQuotes.
     */
    public abstract int getLayoutId();

    /**
     * True fills widget_quote_text and widget_quote_attribution; false only clears
     * widget_compact_quote_text.
     */
    public abstract boolean showsQuotes();

    /**
     * Text that starts with either opening quote mark is returned as is.
     * Everything else is wrapped in curly quotes.
     */
    public static String quote(String str) {
        // Only the first character is checked: “abc” stays as is, abc” becomes “abc””, and an
        // empty string becomes a bare pair of curly quotes.
        if (!StringsKt.startsWith(str, "“", false) && !StringsKt.startsWith(str, "\"", false)) {
            return "“" + str + "”";
        }
        return str;
    }

    /**
     * Decides whether the off-work cooldown after a clock-out is over. With no clock-out (null or
     * not positive) it is over at once, and a clock-out in the future keeps it pending. A positive
     * idleTransitionAt sets the exact end; otherwise the cooldown ends more than 3600000 ms after
     * the clock-out. Example: clock-out at t with no transition gives false at t + 3600000 and
     * true at t + 3600001.
     */
    public static boolean isCooldownElapsed(Long lastClockOutAt, Long idleTransitionAt) {
        Calendar now = Calendar.getInstance();
        if (lastClockOutAt != null && lastClockOutAt.longValue() > 0) {
            Calendar clockOut = Calendar.getInstance();
            clockOut.setTimeInMillis(lastClockOutAt.longValue());
            if (!now.before(clockOut)) {
                if (idleTransitionAt != null && idleTransitionAt.longValue() > 0) {
                    if (now.getTimeInMillis() < idleTransitionAt.longValue()) {
                        return false;
                    }
                } else if (now.getTimeInMillis() - clockOut.getTimeInMillis() <= 3600000) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Each widget id gets the same content, because every pass rereads the same preference keys;
     * only the final updateAppWidget call uses appWidgetId.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        SharedPreferences sharedPreferences = context.getSharedPreferences("HomeWidgetPreferences", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        for (int appWidgetId : appWidgetIds) {
            boolean isWorking = sharedPreferences.getBoolean("widget_sync_is_working", false);
            int workSeconds = sharedPreferences.getInt("widget_sync_work_time_seconds", 0);
            String achievementTitle = sharedPreferences.getString("widget_sync_achievement_title", null);
            // The copy mode stored on the Flutter side wins, with the synced widget value and then
            // "normal" as fallbacks, so copyMode is never null for the equals calls below.
            String copyMode = context.getSharedPreferences("FlutterSharedPreferences", 0).getString("flutter.pref_copy_mode", null);
            if (copyMode == null) {
                copyMode = sharedPreferences.getString("widget_sync_copy_mode", "normal");
                if (copyMode == null) {
                    copyMode = "normal";
                }
            }
            String quoteState = sharedPreferences.getString("current_quote_state", null);
            String currentQuote = sharedPreferences.getString("quote_sync_current_text", null);
            String nextIdleQuote = sharedPreferences.getString("next_idle_quote_text", null);
            String topLabel = sharedPreferences.getString("widget_sync_top_label", null);
            String actionLabel = sharedPreferences.getString("widget_sync_action_label", null);
            boolean hasLunchBreak = sharedPreferences.getBoolean("widget_sync_has_lunch_break", false);
            // 720 and 840 are used only when the keys are absent.
            int lunchStart = sharedPreferences.getInt("widget_sync_lunch_start_minutes", 720);
            int lunchEnd = sharedPreferences.getInt("widget_sync_lunch_end_minutes", 840);
            String workBreakJson = sharedPreferences.getString("widget_sync_work_break_json", null);
            WorkBreakSchedule workBreakSchedule;
            // A missing, empty or unparsable break JSON all end as null and fall through to the
            // lunch window. Parse exceptions are swallowed, so one bad value cannot stop the
            // widget update.
            if (workBreakJson != null) {
                try {
                    if (workBreakJson.length() != 0) {
                        workBreakSchedule = ReminderScheduler.parseWindows(new JSONObject(workBreakJson));
                    } else {
                        workBreakSchedule = null;
                    }
                } catch (Exception unused) {
                    workBreakSchedule = null;
                }
            } else {
                workBreakSchedule = null;
            }
            if (workBreakSchedule == null) {
                // Without a synced break schedule, fall back to the single lunch window
                boolean validLunch = lunchStart >= 0 && lunchStart < 1440 && lunchEnd >= 0 && lunchEnd < 1441 && lunchEnd > lunchStart;
                boolean lunchEnabled = hasLunchBreak && validLunch;
                List lunchWindows;
                if (validLunch) {
                    lunchWindows = CollectionsKt.listOf(new Pair(Integer.valueOf(lunchStart), Integer.valueOf(lunchEnd)));
                } else {
                    lunchWindows = EmptyList.INSTANCE;
                }
                workBreakSchedule = new WorkBreakSchedule(null, lunchWindows, lunchEnabled);
            }
            Long lastUpdatedAt;
            // contains is checked first so an absent key becomes null rather than 0; a stored 0
            // stays 0L and is rejected later by the > 0 test.
            if (sharedPreferences.contains("widget_sync_last_updated_at")) {
                lastUpdatedAt = Long.valueOf(sharedPreferences.getLong("widget_sync_last_updated_at", 0));
            } else {
                lastUpdatedAt = null;
            }
            Long activeStartAt;
            if (sharedPreferences.contains("widget_sync_active_start_at")) {
                long startAt = sharedPreferences.getLong("widget_sync_active_start_at", 0);
                activeStartAt = Long.valueOf(startAt);
                // A non-positive start is treated as no active shift.
                if (startAt <= 0) {
                    activeStartAt = null;
                }
            } else {
                activeStartAt = null;
            }
            // Sampled once for the expiry test, while the break check and the elapsed-time end
            // read the clock again.
            long currentTimeMillis = System.currentTimeMillis();
            // A running shift is closed automatically 24 hours after it started
            long startValue;
            Long autoClockOutAt;
            // The upper bound keeps start + 86400000 from overflowing a long.
            if (activeStartAt != null && (startValue = activeStartAt.longValue()) > 0 && startValue <= Long.MAX_VALUE - 86400000) {
                autoClockOutAt = Long.valueOf(startValue + 86400000);
            } else {
                autoClockOutAt = null;
            }
            boolean shiftExpired;
            // A shift expires only when the synced flag says working and now has reached start +
            // 24 h.
            if (isWorking && activeStartAt != null) {
                long activeStart = activeStartAt.longValue();
                Long expiresAt;
                if (activeStart <= 0 || activeStart > Long.MAX_VALUE - 86400000) {
                    expiresAt = null;
                } else {
                    expiresAt = Long.valueOf(activeStart + 86400000);
                }
                shiftExpired = expiresAt != null && currentTimeMillis >= expiresAt.longValue();
            } else {
                shiftExpired = false;
            }
            // working is the effective state used from here on: the synced flag, switched off by
            // expiry.
            boolean working = isWorking && !shiftExpired;
            Long lastClockOutAt;
            if (sharedPreferences.contains("widget_sync_last_clock_out_at")) {
                lastClockOutAt = Long.valueOf(sharedPreferences.getLong("widget_sync_last_clock_out_at", 0));
            } else {
                lastClockOutAt = null;
            }
            Long idleTransitionAt;
            if (sharedPreferences.contains("widget_sync_idle_transition_at")) {
                idleTransitionAt = Long.valueOf(sharedPreferences.getLong("widget_sync_idle_transition_at", 0));
            } else {
                idleTransitionAt = null;
            }
            // For an expired shift the clock-out is taken as start + 24 h and the idle transition
            // as one hour later, so the cooldown runs from the automatic clock-out. Example: start
            // S and now S + 24 h 30 min give lastClockOutAt S + 24 h and idleTransitionAt S + 25
            // h, so the cooldown is still pending.
            if (shiftExpired) {
                lastClockOutAt = autoClockOutAt;
            }
            if (shiftExpired) {
                if (autoClockOutAt != null) {
                    idleTransitionAt = Long.valueOf(autoClockOutAt.longValue() + 3600000);
                } else {
                    idleTransitionAt = null;
                }
            }
            // notStarted means off work with the cooldown over; it later zeroes the timer and
            // picks the not-started label.
            boolean notStarted = !working && isCooldownElapsed(lastClockOutAt, idleTransitionAt);
            boolean onBreak;
            if (working) {
                long now = System.currentTimeMillis();
                // A break is in progress when the schedule reports any break between now and now +
                // 1 ms.
                onBreak = !workBreakSchedule.breaksBetween(now, now + 1).isEmpty();
            } else {
                onBreak = false;
            }
            // From here autoClockOutAt survives only for an expired shift, where it caps the
            // elapsed time below; for a live shift the cap is Long.MAX_VALUE.
            if (!shiftExpired) {
                autoClockOutAt = null;
            }
            // Tests isWorking, not working, so an expired shift still gains time up to its 24-hour
            // cap. The stored workSeconds is taken as of lastUpdatedAt; the seconds elapsed since
            // then, minus break time in the same span, are added to it.
            if (isWorking && lastUpdatedAt != null && lastUpdatedAt.longValue() > 0) {
                long end = Math.min(System.currentTimeMillis(), autoClockOutAt != null ? autoClockOutAt.longValue() : Long.MAX_VALUE);
                long elapsedSeconds = (end - lastUpdatedAt.longValue()) / 1000;
                // A sync timestamp later than the end clamps the elapsed time to zero rather than
                // subtracting time.
                if (elapsedSeconds < 0) {
                    elapsedSeconds = 0;
                }
                int elapsed = (int) elapsedSeconds;
                // The merge below only gives correct totals when the breaks are ordered by start
                // time.
                List breaks = CollectionsKt.sortedWith(workBreakSchedule.breaksBetween(lastUpdatedAt.longValue(), end), new ResourceComparator(4));
                int breakSeconds;
                if (breaks.isEmpty()) {
                    breakSeconds = 0;
                } else {
                    // Merge overlapping breaks so shared time is only subtracted once
                    Pair pair = (Pair) CollectionsKt.first(breaks);
                    // Example in ms: (0, 10000) and (5000, 20000) merge into (0, 20000), which
                    // closes for 20000 when (30000, 40000) starts a new run. That last run adds
                    // 10000, giving 30 break seconds.
                    long closedBreaks = 0;
                    for (Pair next : (List<Pair>) CollectionsKt.drop(breaks, 1)) {
                        // A start strictly after the current end opens a new run; a start equal to
                        // the end joins the current one.
                        if (((Number) next.getFirst()).longValue() > ((Number) pair.getSecond()).longValue()) {
                            closedBreaks += ((Number) pair.getSecond()).longValue() - ((Number) pair.getFirst()).longValue();
                            pair = next;
                        } else {
                            pair = new Pair(pair.getFirst(), Long.valueOf(Math.max(((Number) pair.getSecond()).longValue(), ((Number) next.getSecond()).longValue())));
                        }
                    }
                    // The final run is still open here, so it is added to the closed total before
                    // converting to seconds.
                    breakSeconds = (int) ((closedBreaks + (((Number) pair.getSecond()).longValue() - ((Number) pair.getFirst()).longValue())) / 1000);
                }
                int workedSeconds = elapsed - breakSeconds;
                // Break time longer than the elapsed time cannot make the count negative.
                if (workedSeconds < 0) {
                    workedSeconds = 0;
                }
                int totalSeconds = workedSeconds + workSeconds;
                // The sum is kept only if it did not shrink, which rejects an int overflow from
                // adding the non-negative worked seconds.
                if (totalSeconds >= workSeconds) {
                    workSeconds = totalSeconds;
                }
            }
            // Applied last, so a finished cooldown shows zero even if seconds were added above.
            if (notStarted) {
                workSeconds = 0;
            }
            // The chronometer ticks only on a live shift that is not on a break.
            boolean chronometerRunning = working && !onBreak;
            String packageName = context.getPackageName();
            int layoutId = getLayoutId();
            RemoteViews remoteViews = new RemoteViews(packageName, layoutId);
            // Tapping the widget body opens MainActivity with the launch action and no data.
            Intent intent = new Intent(context, MainActivity.class);
            intent.setData(null);
            intent.setAction("es.antonborri.home_widget.action.LAUNCH");
            int sdkInt = Build.VERSION.SDK_INT;
            PendingIntent launchIntent;
            // From API 34 the PendingIntent also carries ActivityOptions passed through
            // ActivityOptionsHelper, with one helper call for API 35 and up and another for API
            // 34.
            if (sdkInt < 34) {
                launchIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Intrinsics.checkNotNullExpressionValue(launchIntent, "getActivity(...)");
            } else {
                ActivityOptions makeBasic = ActivityOptions.makeBasic();
                if (sdkInt >= 35) {
                    ActivityOptionsHelper.allowBackgroundStart(makeBasic);
                } else if (sdkInt >= 34) {
                    ActivityOptionsHelper.allowCreatorBackgroundStart(makeBasic);
                }
                launchIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, makeBasic.toBundle());
                Intrinsics.checkNotNullExpressionValue(launchIntent, "getActivity(...)");
            }
            String action = working ? "clock_out" : "clock_in";
            int requestCode;
            // Each action maps to its own request code, which is used only by the
            // foreground-service PendingIntent.
            if (action.equals("clock_in")) {
                requestCode = 24011;
            } else if (action.equals("clock_out")) {
                requestCode = 24012;
            } else {
                throw new IllegalArgumentException("Unsupported widget punch action: ".concat(action));
            }
            PendingIntent punchIntent;
            // With fine location granted, the punch goes to the location service as a foreground
            // service, with the action both in the custom-scheme data URI and in a punch_action
            // extra. Otherwise it goes out as a background broadcast that carries only the URI.
            if (context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                Uri.Builder uriBuilder = new Uri.Builder().scheme("niuma").authority("widget").appendQueryParameter("action", action);
                Intent serviceIntent = new Intent(context, NiumaWidgetPunchLocationService.class);
                serviceIntent.setAction("com.zallebex.niumalog.action.CAPTURE_WIDGET_PUNCH");
                serviceIntent.setData(uriBuilder.build());
                serviceIntent.putExtra("punch_action", action);
                punchIntent = PendingIntent.getForegroundService(context, requestCode, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Intrinsics.checkNotNullExpressionValue(punchIntent, "getForegroundService(...)");
            } else {
                Uri punchUri = new Uri.Builder().scheme("niuma").authority("widget").appendQueryParameter("action", action).build();
                Intent broadcastIntent = new Intent(context, HomeWidgetBackgroundReceiver.class);
                broadcastIntent.setData(punchUri);
                broadcastIntent.setAction("es.antonborri.home_widget.action.BACKGROUND");
                // Both actions share request code 0 here; their PendingIntents still differ by
                // data URI, which Intent matching compares.
                punchIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Intrinsics.checkNotNullExpressionValue(punchIntent, "getBroadcast(...)");
            }
            remoteViews.setOnClickPendingIntent(R.id.widget_container, launchIntent);
            // Every color and background below switches on working, so an expired shift is drawn
            // in the off-work style.
            remoteViews.setInt(R.id.widget_container, "setBackgroundResource", working ? R.drawable.widget_bg_working : R.drawable.widget_bg_off_work);
            String accentColor = working ? "#BF6A2E" : "#8899CC";
            String timerColor = working ? "#5D3000" : "#E8EEF8";
            String quoteColor = working ? "#8A3E07" : "#AEB8E8";
            String iconColor = working ? "#FF6B00" : "#7C83FD";
            int statusBackground = working ? R.drawable.status_bg_working : R.drawable.status_bg_off_work;
            // Label priority is break, then not started, then expired shift, then the synced top
            // label if non-blank, then a default chosen by working state and copy mode. The synced
            // label is never used for an expired shift.
            if (onBreak) {
                topLabel = "休息中";
            } else if (notStarted) {
                topLabel = "未上班";
            } else {
                String offWorkLabel = "已收工";
                if (shiftExpired) {
                    if (!copyMode.equals("dark_humor")) {
                        offWorkLabel = "已下班";
                    }
                    topLabel = offWorkLabel;
                } else if (topLabel == null || StringsKt.isBlank(topLabel)) {
                    if (working) {
                        if (copyMode.equals("dark_humor")) {
                            topLabel = "已接福报";
                        } else {
                            topLabel = "上班中";
                        }
                    } else {
                        if (!copyMode.equals("dark_humor")) {
                            offWorkLabel = "已下班";
                        }
                        topLabel = offWorkLabel;
                    }
                }
            }
            remoteViews.setTextViewText(R.id.widget_status_text, topLabel);
            remoteViews.setTextColor(R.id.widget_status_text, Color.parseColor(accentColor));
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long shownSeconds = workSeconds;
            // The base is moved back by the shown seconds, so the chronometer reads workSeconds
            // now and counts up from there while running. Negative values are shown as zero.
            remoteViews.setChronometer(R.id.widget_chronometer, elapsedRealtime - (shownSeconds < 0 ? 0 : shownSeconds) * 1000, null, chronometerRunning);
            if (onBreak) {
                // During a break the chronometer's text is replaced by the break label.
                remoteViews.setTextViewText(R.id.widget_chronometer, "休息中");
            }
            remoteViews.setTextColor(R.id.widget_chronometer, Color.parseColor(timerColor));
            String punchLabel = "打卡上班";
            // Button label priority: an expired shift gets the clock-in text, then the synced
            // action label, even an empty one because only null is checked, then defaults by
            // working state and copy mode.
            if (shiftExpired) {
                if (copyMode.equals("dark_humor")) {
                    punchLabel = "开始赋能";
                }
            } else if (actionLabel != null) {
                punchLabel = actionLabel;
            } else if (working) {
                if (copyMode.equals("dark_humor")) {
                    punchLabel = "福报耗尽";
                } else {
                    punchLabel = "打卡下班";
                }
            } else if (copyMode.equals("dark_humor")) {
                punchLabel = "开始赋能";
            }
            remoteViews.setTextViewText(R.id.widget_punch_btn, punchLabel);
            remoteViews.setInt(R.id.widget_punch_btn, "setBackgroundResource", working ? R.drawable.btn_bg_punch_out : R.drawable.btn_bg_punch_in);
            remoteViews.setTextColor(R.id.widget_punch_btn, Color.parseColor("#FFFFFF"));
            remoteViews.setOnClickPendingIntent(R.id.widget_punch_btn, punchIntent);
            // Stays empty during a break, which blanks the attribution line.
            String attribution = "";
            if (showsQuotes()) {
                String state;
                // Null and surrounding whitespace become empty strings, so the blank and equals
                // checks below never see null.
                if (quoteState != null) {
                    state = StringsKt.trim(quoteState).toString();
                } else {
                    state = null;
                }
                if (state == null) {
                    state = "";
                }
                String current;
                if (currentQuote != null) {
                    current = StringsKt.trim(currentQuote).toString();
                } else {
                    current = null;
                }
                if (current == null) {
                    current = "";
                }
                String quoteText;
                resolve:
                {
                    // The synced quote is shown only while it matches the widget's current state
                    if (!StringsKt.isBlank(current)) {
                        // Matches: working with state "working", off work past the cooldown with
                        // "idle", off work within the cooldown with "off_work". Any other
                        // combination ignores the synced quote.
                        if (working && state.equals("working")) {
                            quoteText = quote(current);
                            break resolve;
                        }
                        if (!working && isCooldownElapsed(lastClockOutAt, idleTransitionAt) && state.equals("idle")) {
                            quoteText = quote(current);
                            break resolve;
                        }
                        if (!working && !isCooldownElapsed(lastClockOutAt, idleTransitionAt) && state.equals("off_work")) {
                            quoteText = quote(current);
                            break resolve;
                        }
                    }
                    // Past the cooldown, the next idle quote is preferred. If it is blank, and
                    // also during the cooldown, a built-in line chosen by working state and copy
                    // mode is shown.
                    if (!working && isCooldownElapsed(lastClockOutAt, idleTransitionAt)) {
                        String nextQuote;
                        if (nextIdleQuote != null) {
                            nextQuote = StringsKt.trim(nextIdleQuote).toString();
                        } else {
                            nextQuote = null;
                        }
                        if (nextQuote == null) {
                            nextQuote = "";
                        }
                        if (!StringsKt.isBlank(nextQuote)) {
                            quoteText = quote(nextQuote);
                        } else {
                            quoteText = working
                                    ? copyMode.equals("dark_humor") ? "“人到工位，魂到下午。”" : "“今天先把班上明白。”"
                                    : copyMode.equals("dark_humor") ? "“终于熬到了，今天的苦已记录在案。”" : "“今天先收工，明天再看。”";
                        }
                    } else {
                        quoteText = working
                                ? copyMode.equals("dark_humor") ? "“人到工位，魂到下午。”" : "“今天先把班上明白。”"
                                : copyMode.equals("dark_humor") ? "“终于熬到了，今天的苦已记录在案。”" : "“今天先收工，明天再看。”";
                    }
                }
                remoteViews.setTextViewText(R.id.widget_quote_text, quoteText);
                remoteViews.setTextColor(R.id.widget_quote_text, Color.parseColor(quoteColor));
                if (!onBreak) {
                    attribution = "今日工时";
                }
                remoteViews.setTextViewText(R.id.widget_quote_attribution, attribution);
                remoteViews.setTextColor(R.id.widget_quote_attribution, Color.parseColor(accentColor));
            } else {
                // Layouts without quotes only have the compact quote view, and it is cleared.
                remoteViews.setTextViewText(R.id.widget_compact_quote_text, "");
                remoteViews.setTextColor(R.id.widget_compact_quote_text, Color.parseColor(quoteColor));
            }
            remoteViews.setInt(R.id.widget_achievement_hint, "setBackgroundResource", statusBackground);
            remoteViews.setTextColor(R.id.widget_achievement_text, Color.parseColor(accentColor));
            remoteViews.setInt(R.id.widget_achievement_text, "setBackgroundResource", statusBackground);
            // The achievement text view is always hidden, while the hint shows only for a non-blank
            // title.
            int achievementVisibility = View.GONE;
            remoteViews.setViewVisibility(R.id.widget_achievement_text, View.GONE);
            if (achievementTitle != null && !StringsKt.isBlank(achievementTitle)) {
                achievementVisibility = View.VISIBLE;
            }
            remoteViews.setViewVisibility(R.id.widget_achievement_hint, achievementVisibility);
            // Title text and icon tint are set only for a non-blank title; otherwise those views
            // keep their layout defaults.
            if (achievementTitle != null && !StringsKt.isBlank(achievementTitle)) {
                remoteViews.setTextViewText(R.id.widget_achievement_title, achievementTitle);
                remoteViews.setTextColor(R.id.widget_achievement_title, Color.parseColor(accentColor));
                remoteViews.setInt(R.id.widget_achievement_icon, "setColorFilter", Color.parseColor(iconColor));
            }
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
        // After all ids, the raw stored state is reread and non-positive timestamps become null
        // before everything goes to WidgetRefresher.refresh. Unlike the loop, no 24-hour expiry is
        // applied here, and the break JSON is passed unparsed.
        long activeStart = sharedPreferences.getLong("widget_sync_active_start_at", 0);
        Long activeStartAt = activeStart <= 0 ? null : Long.valueOf(activeStart);
        long lastClockOut = sharedPreferences.getLong("widget_sync_last_clock_out_at", 0);
        Long lastClockOutAt = lastClockOut > 0 ? Long.valueOf(lastClockOut) : null;
        long idleTransition = sharedPreferences.getLong("widget_sync_idle_transition_at", 0);
        Long idleTransitionAt = idleTransition <= 0 ? null : Long.valueOf(idleTransition);
        WidgetRefresher.refresh(context, sharedPreferences.getBoolean("widget_sync_is_working", false), activeStartAt, lastClockOutAt, idleTransitionAt, sharedPreferences.getBoolean("widget_sync_has_lunch_break", false), sharedPreferences.getInt("widget_sync_lunch_start_minutes", 720), sharedPreferences.getInt("widget_sync_lunch_end_minutes", 840), sharedPreferences.getString("widget_sync_work_break_json", null));
    }
}
