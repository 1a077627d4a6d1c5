package app.reminder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static app.reminder.PlanningStore.INSTANCE;

import android.app.AlarmManager;
import android.appwidget.*;
import android.content.*;
import android.os.Bundle;
import android.view.*;
import android.widget.*;
import com.zallebex.niumalog.*;
import io.flutter.plugin.common.BinaryMessenger;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.nio.charset.StandardCharsets;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PlanningWidgetTest {
    /**
     * Every snapshot date and expected text is computed from this one date.
     */
    static final LocalDate TODAY = LocalDate.now();
    ActivityController<MainActivity> app;
    BinaryMessenger m;
    Context ctx;
    ShadowAppWidgetManager widgets;

    @Before
    public void start() {
        // Building through the launcher intent and setup creates the Flutter engine before its
        // messenger is read on the next line.
        app = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        m = app.get().getFlutterEngine().getDartExecutor();
        ctx = app.get().getApplicationContext();
        widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        // The stand-in host reapplies without its host view, which leaves list adapters stale.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    /** Dataset d1 showing `shown` days from start, a shift every day, todo i ("do" + i, revision 2) on today + i / 24. */
    static String snapshot(String contextId, long sequence, LocalDate start, int shown, int todos) throws Exception {
        // Coverage runs from the Monday of start's week to 34 days after the Monday of end's week;
        // with the defaults, start is ten days ago and end is today + 79.
        LocalDate end = start.plusDays(shown - 1), from = start.with(DayOfWeek.MONDAY), to = end.with(DayOfWeek.MONDAY).plusDays(34);
        JSONArray days = new JSONArray();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            JSONArray list = new JSONArray();
            for (long i = Math.max(TODAY.until(d, ChronoUnit.DAYS) * 24, 0); i < todos && TODAY.plusDays(i / 24).equals(d); i++) {
                list.put(new JSONObject().put("id", "t" + i).put("revision", 2).put("title", "do" + i).put("color", "blue"));
            }
            days.put(new JSONObject().put("date", d).put("count", list.length()).put("todos", list)
                    .put("shift", new JSONObject().put("name", "早班").put("color", "teal").put("rest", false)));
        }
        // Map.of takes at most ten pairs, and all ten are used here, so days is added afterwards
        // with put.
        return new JSONObject(Map.of("version", 1, "datasetId", "d1", "contextId", contextId, "sequence", sequence, "generatedAtMs",
                System.currentTimeMillis(), "displayStart", start, "displayEnd", end, "coverageStart", from, "coverageEnd", to,
                "scheduleEnabled", true)).put("days", days).toString();
    }

    static String snapshot(long sequence, int todos) throws Exception {
        return snapshot("c1", sequence, TODAY.minusDays(10), 90, todos);
    }

    /** Publishes with a visual of version 1 and the given key/value pairs. */
    BinaryMessenger.Answer publish(String snapshot, Object... visual) {
        // A HashMap lets a later pair override version, as one test does with a long.
        Map<String, Object> map = new HashMap<>(Map.of("version", 1));
        for (int i = 0; i < visual.length; i += 2) map.put((String) visual[i], visual[i + 1]);
        return call("publish", Map.of("snapshot", snapshot, "visual", map));
    }

    static void ok(BinaryMessenger.Answer answer) {
        assertEquals("success", answer.kind);
    }

    BinaryMessenger.Answer call(String method, Object arguments) {
        return m.send("niuma/planning_widget", method, arguments);
    }

    /** The visible texts of a view tree, each followed by '|'. */
    static String texts(View v) {
        // Invisible views and their children add nothing, so hidden placeholders never appear in
        // the matched text.
        if (v.getVisibility() != View.VISIBLE) return "";
        String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /** The widget's view, laid out so that its list holds its rows. */
    View view(int id) {
        View v = widgets.getViewFor(id);
        // Without an exact measure and a layout pass the ListView creates no rows, so row texts
        // and tap targets would be missing.
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 2000);
        return v;
    }

    int place(Class<? extends AppWidgetProvider> provider, int width, int height) {
        // Every widget starts with the week layout; the size options applied next decide what the
        // provider draws.
        int id = widgets.createWidget(provider, R.layout.planning_widget_week);
        resize(id, width, height);
        return id;
    }

    void resize(int id, int width, int height) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        // The tests vary only the minimum width and the maximum height.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        AppWidgetManager.getInstance(ctx).updateAppWidgetOptions(id, options);
    }

    void tap(int widget, int target) {
        ((ListView) view(widget).findViewById(R.id.item_list)).getChildAt(1).findViewById(target).performClick();
        // Idling the main looper runs the work the click posted before the test reads its results.
        ShadowLooper.idleMainLooper();
    }

    /** An installable year holding those of the (date, name) pairs that fall in it. */
    static String year(int year, int revision, Object... dayNames) throws Exception {
        JSONArray days = new JSONArray();
        for (int i = 0; i < dayNames.length; i += 2) {
            // Dates outside year are skipped, so one list of pairs can feed several years.
            if (((LocalDate) dayNames[i]).getYear() == year) days.put(new JSONObject().put("date", dayNames[i]).put("name", dayNames[i + 1]));
        }
        String payload = new JSONObject().put("days", days).toString(), sha = "";
        // The sha256 field carries the lowercase two-digit hex of the digest of the payload's
        // UTF-8 bytes, 64 characters in all.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(payload.getBytes(StandardCharsets.UTF_8))) sha += String.format("%02x", b);
        return new JSONObject(Map.of("formatVersion", 1, "year", year, "revision", revision, "sha256", sha, "payload", payload)).toString();
    }

    BinaryMessenger.Answer holidays(String method, Object arguments) {
        return m.send("niuma/public_resources", method, arguments);
    }

    /** year, revision and needsRepair of each listed year. */
    List<List<Object>> state() {
        List<List<Object>> years = new ArrayList<>();
        // Reduces each year map to year, revision and needsRepair so whole states compare with
        // List.equals.
        for (Map<?, ?> y : (List<Map<?, ?>>) holidays("readHolidayState", null).value) years.add(List.of(y.get("year"), y.get("revision"), y.get("needsRepair")));
        return years;
    }

    ShadowAlarmManager.ScheduledAlarm alarmTo(Class<?> receiver) {
        // Matches alarms by the component of the intent saved in their PendingIntent, and returns
        // null when none targets receiver; tests use the null to check cancellation.
        return shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms().stream().filter(alarm ->
                new ComponentName(ctx, receiver).equals(shadowOf(alarm.operation).getSavedIntent().getComponent())).findFirst().orElse(null);
    }

    @Test
    public void publishRedrawsPlacedTodoAndScheduleWidgets() throws Exception {
        int todo = place(NiumaTodoWidgetProvider.class, 300, 200), schedule = place(NiumaScheduleWidgetProvider.class, 320, 420);
        // Before any publish the widget shows the prompt to open the app and sync.
        assertTrue(texts(view(todo)).contains("打开 App 同步日程|"));
        ok(publish(snapshot(1, 2)));
        assertTrue(texts(view(todo)).matches("今日待办\\|.*\\|do0\\|.*\\|do1\\|.*"));
        LocalDate monday = TODAY.with(DayOfWeek.MONDAY);
        // The expected range runs from the Monday of today's week to 34 days later, which lies
        // inside the default snapshot's coverage.
        String range = monday.format(PlanningWidgetBuilder.MONTH_DAY) + " — " + monday.plusDays(34).format(PlanningWidgetBuilder.MONTH_DAY);
        assertTrue(texts(view(schedule)).matches(".*\\|" + range + "\\|.*\\|早班\\|.*\\|近五周排班\\|"));
    }

    @Test
    public void providersDrawBySizeRedrawAtMidnightAndLetGo() throws Exception {
        // Publishing before placing shows that newly placed widgets draw from the stored snapshot.
        publish(snapshot(1, 30));
        int todo = place(NiumaTodoMediumWidgetProvider.class, 300, 200), schedule = place(NiumaScheduleMediumWidgetProvider.class, 320, 200);
        assertTrue(texts(view(todo)).matches("今日待办\\|.*\\|24\\|.*\\|明天 6项\\|.*") && view(todo).findViewById(R.id.day_badge) != null);
        // At a height of 400 the widget switches to the list form that counts all 30 open items;
        // narrowing it to a width of 200 gives the scrolling form instead.
        resize(todo, 300, 400);
        assertTrue(texts(view(todo)).matches("待办清单\\|30项未完成\\|今天 · .*\\|明天 · .*"));
        resize(todo, 200, 400);
        assertTrue(texts(view(todo)).matches("今日待办\\|.*\\|上下滑动\\|.*"));
        assertEquals(1 + 2, ((ViewGroup) view(schedule).findViewById(R.id.calendar_wrap)).getChildCount());

        ShadowAlarmManager.ScheduledAlarm alarm = alarmTo(NiumaPlanningWidgetBoundaryReceiver.class);
        assertEquals(60305, shadowOf(alarm.operation).getRequestCode());
        // The boundary alarm is expected 1500 ms after the next local midnight.
        assertEquals(TODAY.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + 1500, alarm.triggerAtTime);
        // The state changes directly in the store, so only the fired alarm can carry it to the
        // widget.
        INSTANCE.saveWidgetState(ctx, snapshot(2, 0), Map.of("version", 1));
        shadowOf(ctx.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertTrue(texts(view(todo)).contains("今天没有待办|"));

        // Each placed widget gets an entry keyed by its id's string, and deleting the widget must
        // remove it.
        SharedPreferences browse = ctx.getSharedPreferences("planning_widget_browse", 0);
        assertTrue(browse.contains("" + todo));
        AppWidgetProvider provider = widgets.getAppWidgetProviderFor(todo);
        provider.onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, todo));
        assertFalse(browse.contains("" + todo));
        // The host hands both ids to another provider, so no planning widget is left.
        widgets.bindAppWidgetId(todo, new ComponentName(ctx, NiumaPunchWideWidgetProvider.class));
        widgets.bindAppWidgetId(schedule, new ComponentName(ctx, NiumaPunchWideWidgetProvider.class));
        // With no planning widget still bound, DISABLED must cancel the boundary alarm.
        provider.onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(alarmTo(NiumaPlanningWidgetBoundaryReceiver.class));
    }

    @Test
    public void rowTapsCompleteOrOpenThePlanningLink() throws Exception {
        int todo = place(NiumaTodoLargeWidgetProvider.class, 300, 400);
        publish(snapshot(1, 1));
        // Syncing a manifest entry for t0 one hour ahead schedules a reminder alarm, which the
        // completion below is expected to cancel.
        m.send("com.niuma.log/planning_reminders", "syncTodoReminderManifest", Map.of("entries", List.of(Map.of("id", "t0",
                "message", "do0", "triggerAtMillis", System.currentTimeMillis() + 3600_000L, "deliveryMode", "notification", "source", "todo"))));
        assertNotNull(alarmTo(NiumaPlanningReminderReceiver.class));
        tap(todo, R.id.item_complete_target);
        List<Map<String, Object>> queued = (List<Map<String, Object>>) call("pendingCompletions", null).value;
        assertEquals(1, queued.size());
        assertTrue(queued.get(0).entrySet().containsAll(Map.of("action", "complete", "todoId", "t0", "datasetId", "d1", "revision", 2).entrySet()));
        assertTrue(texts(view(todo)).matches(".*\\|✓\\|待同步\\|.*"));
        assertNull(alarmTo(NiumaPlanningReminderReceiver.class));
        // Acknowledging by actionId removes the queued completion.
        call("acknowledge", List.of(queued.get(0).get("actionId")));
        assertEquals(List.of(), call("pendingCompletions", null).value);

        tap(todo, R.id.item_content);
        // The click starts an activity; handing that intent back to the activity records the
        // navigation link and sends changed to Dart.
        app.newIntent(shadowOf(app.get().getApplication()).getNextStartedActivity());
        Map<String, Object> link = (Map<String, Object>) call("pendingNavigation", null).value;
        assertTrue(link.entrySet().containsAll(Map.of("date", "" + TODAY, "action", "edit", "todoId", "t0", "datasetId", "d1").entrySet()));
        assertEquals("changed", m.sent("niuma/planning_widget").get(0).method);
        // The link's token must be acknowledged before pendingNavigation reads null.
        call("acknowledgeNavigation", link.get("token"));
        assertNull(call("pendingNavigation", null).value);
    }

    @Test
    public void collectionServiceServesTheRowsBeforeApi31() throws Exception {
        publish(snapshot(1, 2));
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, place(NiumaTodoWidgetProvider.class, 300, 200));
        // The collection service's factory is built for the placed widget's id, as hosts before
        // API 31 request rows.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(NiumaTodoCollectionService.class).onGetViewFactory(intent);
        rows.onDataSetChanged();
        assertEquals(2, rows.getCount());
        assertTrue(texts(rows.getViewAt(1).apply(ctx, new FrameLayout(ctx))).startsWith("do1|"));
    }

    @Test
    public void publishRefusesOlderSequencesAndOtherWindows() throws Exception {
        int todo = place(NiumaTodoWidgetProvider.class, 300, 200);
        ok(publish(snapshot(5, 1)));
        // A lower sequence within the same context is refused.
        assertEquals("error", publish(snapshot(4, 1)).kind);
        // Sequence 6 would be accepted here, so the error is expected to come from the visual
        // version given as a long.
        assertEquals("error", publish(snapshot(6, 1), "version", 1L).kind);
        // The same context with 89 shown days instead of 90 is refused as a different window.
        assertEquals("error", publish(snapshot("c1", 6, TODAY.minusDays(10), 89, 1)).kind);
        // A new context starts its own sequence, so 1 is accepted after 5.
        ok(publish(snapshot("c2", 1, TODAY.minusDays(10), 90, 1)));
        // A window that does not hold today is kept but not shown.
        ok(publish(snapshot("c2", 2, TODAY.plusDays(1), 90, 0)));
        assertTrue(texts(view(todo)).contains("打开 App 同步日程|"));
    }

    @Test
    public void completionRefusedWhilePausedForStaleRevisionsOrWithAFullQueue() throws Exception {
        publish(snapshot(1, 129));
        call("setActionsPaused", true);
        // While actions are paused, completion is refused even with the current revision 2.
        assertThrows(IllegalStateException.class, () -> INSTANCE.completeTodo(2, ctx, "t0", "d1"));
        call("setActionsPaused", false);
        // Revision 1 is older than the snapshot's 2, so it is refused.
        assertThrows(IllegalStateException.class, () -> INSTANCE.completeTodo(1, ctx, "t0", "d1"));
        for (int i = 0; i < 128; i++) INSTANCE.completeTodo(2, ctx, "t" + i, "d1");
        assertThrows(IllegalStateException.class, () -> INSTANCE.completeTodo(2, ctx, "t128", "d1"));
        assertEquals(128, ((List<?>) call("pendingCompletions", null).value).size());
    }

    @Test
    public void installedYearsAreListedAndLabelTheirDates() throws Exception {
        int year = TODAY.getYear();
        // year() keeps only dates inside the given year, so next holds these names only when today
        // + 7 crosses into it.
        String next = year(year + 1, 1, TODAY, "春节", TODAY.plusDays(7), "国庆节");
        ok(holidays("installHolidayYears", List.of(year(year, 1, TODAY, "春节", TODAY.plusDays(7), "国庆节"), next)));
        assertEquals(List.of(List.of(year, 1, false), List.of(year + 1, 1, false)), state());
        // Reading a year back returns content equal, once parsed, to what was installed.
        assertEquals(HolidayYearResource.parse(next), HolidayYearResource.parse((String) holidays("readHolidayYear", year + 1).value));

        int schedule = place(NiumaScheduleWidgetProvider.class, 320, 420);
        publish(snapshot(1, 0));
        assertFalse(texts(view(schedule)).contains("春节|"));
        // Lunar dates appear only after the visual turns them on.
        publish(snapshot(1, 0), "showsLunarDates", true);
        // On the first of a month the day cell is expected as month/1.
        String day = TODAY.getDayOfMonth() == 1 ? TODAY.getMonthValue() + "/1" : "" + TODAY.getDayOfMonth();
        assertTrue(texts(view(schedule)).contains("|" + day + "|" + lunar(TODAY) + "|"));
        publish(snapshot(1, 0), "showsCalendarLabels", true, "showsLunarDates", true);
        // With labels on, the installed name 国庆节 is expected to show as 国庆.
        assertTrue(texts(view(schedule)).matches(".*\\|春节\\|.*\\|国庆\\|.*"));
    }

    /** The shipped calendar table's lunar date for day: its row at day's distance from startDate. */
    String lunar(LocalDate day) throws Exception {
        // Today's lunar text is column 0 of the row whose index is today's distance in days from
        // startDate.
        JSONObject table = new JSONObject(new String(ctx.getAssets().open("flutter_assets/assets/json/calendar_display_cn.json").readAllBytes(), StandardCharsets.UTF_8));
        return table.getJSONArray("days").getJSONArray((int) LocalDate.parse(table.getString("startDate")).until(day, ChronoUnit.DAYS)).getString(0);
    }

    @Test
    public void installRefusesOver64YearsAndLowerRevisionsAndRepairsFromTheBackup() throws Exception {
        List<String> years = new ArrayList<>();
        // 1900 to 1964 inclusive is 65 years, one more than allowed.
        for (int y = 1900; y <= 1964; y++) years.add(year(y, 1));
        // The whole batch is refused, so nothing at all is installed.
        assertEquals("error", holidays("installHolidayYears", years).kind);
        assertEquals(List.of(), state());
        ok(holidays("installHolidayYears", years.subList(0, 64)));
        assertEquals(64, state().size());

        LocalDate day = LocalDate.of(1900, 1, 31);
        ok(holidays("installHolidayYears", List.of(year(1900, 3, day, "春节"))));
        // Revision 2 is lower than the installed 3, so it is refused.
        assertEquals("error", holidays("installHolidayYears", List.of(year(1900, 2, day, "春节"))).kind);
        File primary = new File(ctx.getNoBackupFilesDir(), "public_resources/holidays/1900.json");
        // Corrupting the primary file makes the state report revision 1 with needsRepair set.
        Files.writeString(primary.toPath(), "{");
        assertEquals(List.of(1900, 1, true), state().get(0));
        // Installing revision 3 again clears the repair flag and rewrites the primary file with
        // the new payload.
        ok(holidays("installHolidayYears", List.of(year(1900, 3, day, "春节"))));
        assertEquals(List.of(1900, 3, false), state().get(0));
        assertEquals(HolidayYearResource.parse(year(1900, 3, day, "春节")), HolidayYearResource.parse(Files.readString(primary.toPath())));
    }
}
