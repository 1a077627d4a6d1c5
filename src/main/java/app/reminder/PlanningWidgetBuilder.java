package app.reminder;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.zallebex.niumalog.MainActivity;
import com.zallebex.niumalog.NiumaPlanningWidgetActionReceiver;
import com.zallebex.niumalog.NiumaTodoCollectionService;
import com.zallebex.niumalog.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Pair;
import kotlin.io.TextStreamsKt;

import org.json.JSONArray;
import org.json.JSONObject;

import support.HolidayFileReader;

/**
 * Holds no instance state. buildOpenPendingIntent takes a builder argument but never reads it, so
 * INSTANCE only serves callers that pass one.
 */
public final class PlanningWidgetBuilder {
  public static final PlanningWidgetBuilder INSTANCE = new PlanningWidgetBuilder();
  /**
   * Locale.CHINA makes the EEE field a Chinese weekday abbreviation whatever the device locale is.
   */
  public static final DateTimeFormatter DAY_WEEKDAY =
      DateTimeFormatter.ofPattern("M月d日 EEE", Locale.CHINA);
  public static final DateTimeFormatter HOUR_MINUTE = DateTimeFormatter.ofPattern("HH:mm");
  public static final DateTimeFormatter MONTH_DAY = DateTimeFormatter.ofPattern("M月d日");

  public final RemoteViews buildRemoteViews(
    Context context,
    int widgetId,
      WeekLayout selectedWeekLayout) {
    boolean usesVisualMonth = selectedWeekLayout != null;
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    Bundle options = manager.getAppWidgetOptions(widgetId);
    int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
    int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180);
    WidgetTheme theme = new WidgetTheme(context);
    PlanningStore store = PlanningStore.INSTANCE;

    PlanningDataset dataset = store.loadWidgetState(context);
    LocalDate today = LocalDate.now();
    // The range is inclusive at both ends. A missing dataset counts as out of range, which later
    // switches the footer to the sync prompt.
    boolean inRange = dataset != null
        && today.compareTo(dataset.displayStart) >= 0 && today.compareTo(dataset.displayEnd) <= 0;
    // The same completed set feeds the cell badges, the header count and the final footer check.
    Set<String> completed = store.getCompletedTodoIds(context, dataset);

    // A WeekLayout forces the calendar. Otherwise 300x200 picks the day layout, and 300x300 or any
    // width below 250 picks the week layout resource. fillHeader and buildWidgetItems recompute
    // the same thresholds, and for widths below 250 they treat the widget as neither day nor week.
    int layout = usesVisualMonth ? R.layout.planning_widget_month
      : minWidth >= 250 && maxHeight < 260 ? R.layout.planning_widget_day
      : R.layout.planning_widget_week;
    RemoteViews views = new RemoteViews(context.getPackageName(), layout);
    views.setTextColor(R.id.header_title, theme.textColor);
    views.setTextColor(R.id.header_date, theme.secondaryTextColor);
    views.setTextColor(R.id.pending_count, WidgetTheme.colorFor("blue"));
    views.setTextColor(R.id.footer_text, theme.secondaryTextColor);
    views.setTextColor(R.id.footer_open, theme.accentColor);
    views.setTextColor(R.id.hint_text, theme.linkColor);

    // Mask 24 has bit 8 set, so these links open the app in view mode. Mask 16 lacks that bit and
    // opens add mode.
    views.setOnClickPendingIntent(R.id.hint_text,
      buildOpenPendingIntent(this, context, today, dataset != null ? dataset.datasetId : null, 24));
    views.setOnClickPendingIntent(R.id.footer_open,
      buildOpenPendingIntent(this, context, today, dataset != null ? dataset.datasetId : null, 16));

    if (usesVisualMonth) {
      views.setInt(R.id.root, "setBackgroundResource", theme.backgroundRes);
      views.setInt(R.id.calendar_wrap, "setBackgroundResource", theme.dividerRes);
      views.setInt(R.id.divider, "setBackgroundColor", theme.outlineColor);
      // Clears any children the container already has, so that only the weekday header and the
      // week rows added below appear in it.
      views.removeAllViews(R.id.calendar_wrap);
      PlanningDataset visibleDataset = dataset != null && inRange ? dataset : null;
      // The grid starts on Monday. On a Wednesday getValue() is 3, so the start is two days back;
      // on a Monday the start is today.
      int leadingDays = today.getDayOfWeek().getValue() - 1;
      LocalDate displayedStart = today.minusDays(leadingDays);
      String datasetId = visibleDataset != null ? visibleDataset.datasetId : null;
      float weekdayRowDp = toDp(context, R.dimen.planning_calendar_weekday_row_height);
      float headerDp = toDp(context, R.dimen.planning_widget_header_height) + weekdayRowDp;
      float weekCount = selectedWeekLayout.weekCount;
      float cellDp = toDp(context, R.dimen.planning_calendar_cell_height);
      float cellMarginDp = toDp(context, R.dimen.planning_calendar_cell_vertical_margin);
      float two = 2;
      float paddingDp = toDp(context, R.dimen.planning_calendar_widget_padding) * two;
      float insetDp = toDp(context, R.dimen.planning_calendar_host_vertical_padding) * two + paddingDp;
      // Estimates the whole calendar's height in dp: footer, widget and host paddings, header and
      // weekday row, plus weekCount rows of a cell with its top and bottom margins.
      float calendarHeight = toDp(context, R.dimen.planning_calendar_footer_height) + insetDp
        + ((cellMarginDp * two + cellDp) * weekCount + headerDp);
      // Only the five-week layout can switch to the compact header. It does so only when maxHeight
      // leaves at least the compact header's height beyond the estimated calendar.
      boolean compactHeader = selectedWeekLayout == WeekLayout.FIVE_WEEKS
        && maxHeight - calendarHeight >= toDp(context, R.dimen.planning_calendar_compact_header_height);
      // The range ends on the last cell: five weeks from a Monday cover 35 days, so the end is the
      // start plus 34 days.
      String visibleRange = displayedStart.format(MONTH_DAY) + " — "
        + displayedStart.plusDays(selectedWeekLayout.weekCount * 7L - 1L).format(MONTH_DAY);
      views.setViewVisibility(R.id.month_header, compactHeader ? View.GONE : View.VISIBLE);
      views.setViewVisibility(R.id.month_compact_header, compactHeader ? View.VISIBLE : View.GONE);
      views.setTextViewText(R.id.header_title, "排班日历");
      views.setTextViewText(R.id.header_date, visibleRange);
      views.setTextViewText(R.id.month_compact_title, visibleRange);
      views.setTextColor(R.id.month_compact_caption, theme.textColor);
      views.setTextColor(R.id.month_compact_title, theme.textColor);
      views.setInt(R.id.pending_icon, "setColorFilter", theme.warningColor);
      views.setOnClickPendingIntent(R.id.pending_icon,
        buildOpenPendingIntent(this, context, today, datasetId, 24));
      views.setTextViewText(R.id.day_label, "今天" + today.getDayOfMonth() + "日");
      views.setTextColor(R.id.day_label, theme.highlightColor);
      int pillWidth = (int) toDp(context, R.dimen.planning_calendar_month_pill_width);
      int pillHeight = (int) toDp(context, R.dimen.planning_calendar_month_pill_height);
      // The pill's corner argument is half its height.
      views.setImageViewBitmap(R.id.month_pill_background,
        ReminderScheduler.createRoundedBitmap(pillWidth, pillHeight,
          theme.successColor, pillHeight / 2f, null, 48));
      views.setViewVisibility(R.id.pending_count, View.GONE);
      views.setViewVisibility(R.id.footer_open, View.GONE);
      // The layout hint shows only when the dataset covers today and has scheduling enabled.
      // Otherwise the schedule-off text is set, and the final footer check may still replace
      // either one.
      views.setTextViewText(R.id.footer_text,
        visibleDataset != null && visibleDataset.scheduleEnabled ? selectedWeekLayout.hint : "排班未开启");

      RemoteViews weekdayHeader = new RemoteViews(context.getPackageName(),
          R.layout.planning_calendar_weekday_header);
      // Tints all seven weekday labels. The header row is added before any week row, so it sits at
      // the top of the container.
      for (int id : new int[] {
          R.id.weekday_mon, R.id.weekday_tue, R.id.weekday_wed, R.id.weekday_thu,
          R.id.weekday_fri, R.id.weekday_sat, R.id.weekday_sun }) {
        weekdayHeader.setTextColor(id, theme.secondaryTextColor);
      }
      views.addView(R.id.calendar_wrap, weekdayHeader);

      // Indexed by date so each grid cell finds its DayEntry with one lookup. A later entry with
      // the same date replaces an earlier one.
      Map<LocalDate, DayEntry> days;
      if (visibleDataset != null) {
        days = new LinkedHashMap<>();
        for (DayEntry entry : visibleDataset.days) {
          days.put(entry.date, entry);
        }
      } else {
        days = Collections.emptyMap();
      }
      // The visual flags read below (showsCalendarLabels, showsCalendarFestivals, showsLunarDates)
      // all default to false when missing.
      JSONObject calendarVisuals = PlanningStore.INSTANCE.loadWidgetVisual(context);

      // The bundled lunar/festival table is parsed once and cached for the process.
      HolidayCalendarState cachedDisplay;
      synchronized (HolidayCalendarState.LOCK) {
        // A failed read or parse is cached as null with loaded set to true. It is then not retried
        // while the process lives, and the grid falls back to the dataset's own labels.
        if (HolidayCalendarState.loaded) {
          cachedDisplay = HolidayCalendarState.cachedInstance;
        } else {
          HolidayCalendarState parsedDisplay;
          try (BufferedReader reader = new BufferedReader(new InputStreamReader(
              context.getAssets().open("flutter_assets/assets/json/calendar_display_cn.json"),
              StandardCharsets.UTF_8), 8192)) {
            parsedDisplay = ReminderScheduler.parseCalendarDisplay(TextStreamsKt.readText(reader));
          } catch (Throwable e) {
            parsedDisplay = null;
          }
          HolidayCalendarState.cachedInstance = parsedDisplay;
          HolidayCalendarState.loaded = true;
          cachedDisplay = HolidayCalendarState.cachedInstance;
        }
      }

      HolidayCalendarState displayCalendar;
      if (cachedDisplay == null) {
        displayCalendar = null;
      } else {
        HolidayFileReader readHolidayFile = new HolidayFileReader(context, 1);
        List<HolidayYearResource> bundledYears;
        // Validates the bundled catalog: formatVersion must equal the Integer 1, there may be at
        // most 64 years, each year must be an Integer from 1900 to 2200 inclusive, and years must
        // be unique. Any failure, including an unreadable file, drops every bundled year instead
        // of keeping the valid ones.
        try {
          JSONObject catalog = new JSONObject((String) readHolidayFile.invoke("catalog.json"));
          if (!Objects.equals(catalog.get("formatVersion"), 1)) {
            throw new IllegalArgumentException("Failed requirement.");
          }
          JSONArray years = catalog.getJSONArray("years");
          if (years.length() > 64) {
            throw new IllegalArgumentException("Failed requirement.");
          }
          ArrayList<HolidayYearResource> parsedYears = new ArrayList<>(years.length());
          for (int index = 0; index < years.length(); index++) {
            JSONObject yearEntry = years.getJSONObject(index);
            Object year = yearEntry.get("year");
            if (!(year instanceof Integer)) {
              throw new IllegalArgumentException("Failed requirement.");
            }
            int yearValue = ((Number) year).intValue();
            if (1900 > yearValue || yearValue >= 2201) {
              throw new IllegalArgumentException("Failed requirement.");
            }
            // Wraps each year's file contents, together with the catalog entry's fields and
            // formatVersion 1, into one JSON string for HolidayYearResource.parse.
            String payload = new JSONObject(yearEntry.toString()).put("formatVersion", 1)
                .put("payload", readHolidayFile.invoke(year + ".json")).toString();
            parsedYears.add(HolidayYearResource.parse(payload));
          }
          ArrayList<Integer> yearNumbers = new ArrayList<>(parsedYears.size());
          for (HolidayYearResource parsed : parsedYears) {
            yearNumbers.add(parsed.year);
          }
          // Duplicate check: years 2024, 2025, 2024 give a set of size 2 against 3 entries, which
          // rejects the whole catalog.
          if (new HashSet<>(yearNumbers).size() != parsedYears.size()) {
            throw new IllegalArgumentException("Failed requirement.");
          }
          bundledYears = parsedYears;
        } catch (Throwable e) {
          bundledYears = Collections.emptyList();
        }
        // The no-backup directory is excluded from Android's automatic backup.
        File holidayDir = new File(context.getNoBackupFilesDir(), "public_resources/holidays");
        HolidayRepository downloadedStore = new HolidayRepository(holidayDir);
        LocalDate displayStart = cachedDisplay.date;
        ArrayList<List<String>> dayInfos = cachedDisplay.labels;
        LinkedHashMap<Integer, HolidayYearResource> bundledByYear = new LinkedHashMap<>();
        for (HolidayYearResource holidayYear : bundledYears) {
          bundledByYear.put(holidayYear.year, holidayYear);
        }
        // Downloaded years replace bundled ones unless the bundled revision is at least as new.
        LinkedHashMap<Integer, HolidayYearResource> merged = new LinkedHashMap<>(bundledByYear);
        for (HolidayYearResource downloaded : downloadedStore.listResources()) {
          HolidayYearResource existing = merged.get(downloaded.year);
          // Example: for a year whose bundled revision is 3, a downloaded revision 3 is skipped
          // and a downloaded revision 4 replaces it.
          if (existing != null && existing.revision >= downloaded.revision) {
            continue;
          }
          merged.put(downloaded.year, downloaded);
        }
        ArrayList<HolidayYearResource> ordered = new ArrayList<>(merged.values());
        // Sorts twice. The second comparator sets the final priority, and because List.sort is
        // stable, ties keep the order from the first sort.
        ordered.sort(new ResourceComparator(0));
        ArrayList<HolidayYearResource> byPriority = new ArrayList<>(ordered);
        byPriority.sort(new ResourceComparator(1));
        LinkedHashMap<String, String> mergedLabels = new LinkedHashMap<>();
        // putIfAbsent means the first resource in priority order wins for each label key. Later
        // resources only add keys not yet present.
        for (HolidayYearResource holidayYear : byPriority) {
          for (Map.Entry<String, String> entry : holidayYear.labels.entrySet()) {
            mergedLabels.putIfAbsent(entry.getKey(), entry.getValue());
          }
        }
        int labelCount = mergedLabels.size();
        Map<String, String> labelMap;
        // All three branches hold the same mappings; the size only decides which Map
        // implementation stores them.
        if (labelCount == 0) {
          labelMap = Collections.emptyMap();
        } else if (labelCount == 1) {
          Map.Entry<String, String> only = mergedLabels.entrySet().iterator().next();
          labelMap = Collections.singletonMap(only.getKey(), only.getValue());
        } else {
          labelMap = new LinkedHashMap<>(mergedLabels);
        }
        // The cell loop reads this state back through date, labels and holidayMap.
        displayCalendar = new HolidayCalendarState(displayStart, dayInfos, labelMap);
      }

      // Computes each cell's width in dp. The width, minus twice the widget padding and twice the
      // host padding, is split over seven columns, and both side margins are then subtracted. With
      // minWidth 300, paddings 8 and 4 and a margin of 2, this gives (300 - 16 - 8) / 7 - 4 ≈
      // 35.4, truncated to 35.
      int cellWidth = (int) ((minWidth
        - toDp(context, R.dimen.planning_calendar_widget_padding) * two
        - toDp(context, R.dimen.planning_calendar_host_horizontal_padding) * two) / 7
        - toDp(context, R.dimen.planning_calendar_cell_horizontal_margin) * two);
      // Clamped so a very narrow widget still passes a positive width to the bitmap and text
      // measurement below.
      if (cellWidth < 1) cellWidth = 1;
      int cellHeight = (int) toDp(context, R.dimen.planning_calendar_cell_height);
      int weeks = selectedWeekLayout.weekCount;
      for (int weekIndex = 0; weekIndex < weeks; weekIndex++) {
        RemoteViews week = new RemoteViews(context.getPackageName(),
          R.layout.planning_calendar_week);
        for (int dayOffset = 0; dayOffset < 7; dayOffset++) {
          // weekIndex * 7 + dayOffset walks the grid row by row from the Monday start; row 2,
          // column 3 is 17 days after it.
          LocalDate day = displayedStart.plusDays(weekIndex * 7 + dayOffset);
          Label label;
          // With a display table, a merged holiday label comes first when showsCalendarLabels is
          // on. Otherwise a festival shows when the day's row has two entries and festivals are
          // on, and otherwise the lunar text shows when lunar dates are on.
          if (displayCalendar != null) {
            ArrayList<List<String>> dayInfos = displayCalendar.labels;
            String announcement = displayCalendar.holidayMap.get(day.toString());
            if (calendarVisuals.optBoolean("showsCalendarLabels", false) && announcement != null) {
              label = new Label(announcement, LabelKind.ANNOUNCEMENT);
            } else {
              // The offset from the table's first date indexes its per-day rows: a day 10 days
              // after the start reads row 10. Days before the start or past the end get no label.
              long offset = ChronoUnit.DAYS.between(displayCalendar.date, day);
              if (offset >= 0L && offset < dayInfos.size()) {
                List<String> info = dayInfos.get((int) offset);
                if (calendarVisuals.optBoolean("showsCalendarFestivals", false) && info.size() == 2) {
                  label = new Label(info.get(1), LabelKind.FESTIVAL);
                } else if (calendarVisuals.optBoolean("showsLunarDates", false)) {
                  label = new Label(info.get(0), LabelKind.LUNAR_DATE);
                } else {
                  label = null;
                }
              } else {
                label = null;
              }
            }
          } else {
            // Without a display table only the dataset's own calendar label can appear, and only
            // while showsCalendarLabels is on.
            DayEntry manifestDay = days.get(day);
            String displayLabel = manifestDay != null ? manifestDay.calendarLabel : null;
            label = displayLabel != null && calendarVisuals.optBoolean("showsCalendarLabels", false)
                ? new Label(displayLabel,
                LabelKind.ANNOUNCEMENT) : null;
          }
          DayEntry dayEntry = days.get(day);
          RemoteViews cell = new RemoteViews(context.getPackageName(),
              R.layout.planning_calendar_cell);
          Shift shift;
          // Past days never show a shift even when the dataset has one. The assignment inside the
          // condition runs only when dayEntry is non-null.
          if (dayEntry == null || (shift = dayEntry.shift) == null || day.compareTo(today) < 0) {
            shift = null;
          }
          String calendarLabel = label != null ? label.text : null;
          int undone = countUndone(dayEntry, completed);
          // The first of a month shows month/1 (for example 3/1) to mark where a month begins;
          // other days show just the day number.
          String dayNumber = day.getDayOfMonth() == 1
              ? day.getMonthValue() + "/1" : String.valueOf(day.getDayOfMonth());
          String shiftName = shift != null ? shift.name : null;
          // Only texts that will be shown are measured. The day number always is; the label and
          // shift only when present, so absent lines take no height.
          Map<Integer, Float> textSizes = new LinkedHashMap<>();
          textSizes.put(R.id.month_cell_day,
              context.getResources().getDimension(
                  R.dimen.planning_calendar_day_text_size));
          if (calendarLabel != null) textSizes.put(
              R.id.month_cell_label,
              context.getResources().getDimension(
                  R.dimen.planning_calendar_label_text_size));
          if (shiftName != null) textSizes.put(
              R.id.month_cell_shift,
              context.getResources().getDimension(R.dimen.planning_calendar_shift_text_size));
          Map<Integer, String> textValues = new LinkedHashMap<>();
          textValues.put(R.id.month_cell_day, dayNumber);
          textValues.put(R.id.month_cell_label, calendarLabel);
          textValues.put(R.id.month_cell_shift, shiftName);
          float density = context.getResources().getDisplayMetrics().density;
          // cellWidth is in dp, so multiplying by density gives the pixel width that StaticLayout
          // measures against.
          int contentWidth = (int) (cellWidth * density);
          if (contentWidth < 1) {
            contentWidth = 1;
          }
          // Measure each single-line text so the stack can be scaled down to fit the cell.
          Map<Integer, Integer> textHeights = new LinkedHashMap<>();
          for (Map.Entry<Integer, Float> size : textSizes.entrySet()) {
            Integer viewId = size.getKey();
            float textSize = size.getValue();
            String text = textValues.get(viewId);
            if (text == null) text = "";
            TextPaint paint = new TextPaint();
            paint.setTextSize(textSize);
            paint.setTypeface(viewId == R.id.month_cell_shift
                ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
            // Each text becomes a one-line layout without font padding, at the view's size and
            // weight, with only the shift not bold. The layout's height is then that of the single
            // line the view will draw.
            StaticLayout textLayout = StaticLayout.Builder.obtain(text, 0, text.length(),
                paint, contentWidth).setIncludePad(false)
                .setUseLineSpacingFromFallbacks(true).setMaxLines(1).build();
            textHeights.put(viewId, textLayout.getHeight());
          }
          int totalTextHeight = 0;
          for (int textHeight : textHeights.values()) {
            totalTextHeight += textHeight;
          }
          float naturalTextHeight = totalTextHeight;
          float verticalPadding = context.getResources().getDimension(
              R.dimen.planning_calendar_cell_vertical_padding);
          float shiftReserve = shiftName != null ? context.getResources().getDimension(
              R.dimen.planning_calendar_shift_bottom_reserve) : 0f;
          // The bottom padding grows by the shift reserve only when a shift is shown.
          cell.setViewPadding(R.id.month_cell_text_stack,
              0, (int) verticalPadding, 0,
              (int) (verticalPadding + shiftReserve));
          // Computes the pixels left for the texts: the cell height, minus the top and bottom
          // padding, minus the shift reserve, minus one more pixel per measured text. For a 48dp
          // cell at density 2 (96px), with 6px padding, no shift and three texts, this is 96 - 12
          // - 3 = 81px.
          float availableHeight = cellHeight * density
              - verticalPadding * two - shiftReserve
              - textSizes.size();
          float usableHeight = availableHeight < 0 ? 0f : availableHeight;
          // The scale only shrinks. With 81px available for 90px of text it is 0.9, and every size
          // and height below is multiplied by it; when the text already fits it stays 1.
          float fitScale = usableHeight / naturalTextHeight;
          if (fitScale > 1) fitScale = 1f;
          for (Map.Entry<Integer, Float> size : textSizes.entrySet()) {
            int viewId = size.getKey();
            cell.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX,
                size.getValue() * fitScale);
            // Each view's height is forced to its scaled measured height, so the stack's total
            // matches the computed fit.
            cell.setInt(viewId, "setHeight", (int) (textHeights.get(viewId) * fitScale));
          }
          cell.setTextViewText(R.id.month_cell_day, dayNumber);
          cell.setTextViewText(R.id.month_cell_label, calendarLabel == null ? "" : calendarLabel);
          cell.setViewVisibility(R.id.month_cell_label, calendarLabel == null ? View.GONE : View.VISIBLE);
          cell.setViewVisibility(R.id.month_cell_shift, shift == null ? View.GONE : View.VISIBLE);
          cell.setViewVisibility(R.id.month_cell_stripe, shift == null ? View.GONE : View.VISIBLE);
          cell.setTextViewText(R.id.month_cell_shift, shift != null ? shift.name : "");
          cell.setTextViewText(R.id.month_cell_undone,
              undone > 9 ? "9+" : undone > 0 ? String.valueOf(undone) : "");
          int primary = theme.textColor;
          int labelColor = theme.subtleColor;
          cell.setTextColor(R.id.month_cell_day, primary);
          if (label != null) {
            boolean dark = theme.isDark;
            // Colors are chosen by enum ordinal. Ordinals 1 and 2 get fixed colors and every other
            // kind keeps the theme label color, so reordering LabelKind changes colors.
            int ordinal = label.kind.ordinal();
            if (ordinal == 1) {
              labelColor = Color.parseColor(dark ? "#A8BCD0" : "#526D82");
            } else if (ordinal == 2) {
              labelColor = Color.parseColor(dark ? "#AAB7B2" : "#68726D");
            }
          }
          cell.setTextColor(R.id.month_cell_label, labelColor);
          cell.setTextColor(R.id.month_cell_shift, WidgetTheme.colorFor(
              shift != null ? shift.color : "gray"));
          cell.setTextColor(R.id.month_cell_undone, theme.titleColor);
          cell.setViewVisibility(R.id.month_cell_undone,
              undone > 0 ? View.VISIBLE : View.GONE);
          cell.setInt(R.id.month_cell_undone, "setBackgroundResource", theme.checkRes);
          cell.setInt(R.id.month_cell_stripe, "setBackgroundColor",
              shift == null ? Color.TRANSPARENT : WidgetTheme.colorFor(shift.color));
          // Only today's cell passes the accent color as the extra bitmap argument; every other
          // day passes null.
          cell.setImageViewBitmap(R.id.month_cell_background,
              ReminderScheduler.createRoundedBitmap(cellWidth, cellHeight,
              theme.backgroundFor(shift != null ? shift.color : "gray"), 8f,
              day.equals(today) ? Integer.valueOf(theme.accentColor) : null, 32));
          String cellLabel = calendarLabel == null ? "" : calendarLabel;
          String shiftText = shift != null ? shift.name : "\u65e0\u6392\u73ed";
          cell.setContentDescription(R.id.month_cell_content,
            day + "\uFF0C" + cellLabel + "\uFF0C" + shiftText + "\uFF0C" + undone + "\u9879\u5F85\u529E");
          // Each cell opens the app on its own date in view mode. The date in the URI keeps the
          // PendingIntents of different cells distinct.
          cell.setOnClickPendingIntent(R.id.month_cell_content,
            buildOpenPendingIntent(this, context, day, datasetId, 24));
          week.addView(R.id.month_cell_row, cell);
        }
        views.addView(R.id.calendar_wrap, week);
      }
    } else {
      // The header receives the dataset only when it covers today. Otherwise fillHeader shows a
      // dash for the count.
      fillHeader(context, views, dataset != null && inRange ? dataset : null,
          completed, today, minWidth, maxHeight, theme);
      // Identifies what the list shows: widget, day and dataset. A new day or dataset changes the
      // key, which resets scrolling below and, before S, changes the service intent's data.
      String key = widgetId + "/" + today + "/" + (dataset != null ? dataset.datasetId : null);
      // Serves as the broadcast template for row taps, into which each row's buildActionIntent
      // fill-in is merged. The per-widget data URI and request code keep the templates of
      // different widgets apart.
      Intent template = new Intent(context, NiumaPlanningWidgetActionReceiver.class)
          .setData(Uri.parse("niuma://todo-collection/" + widgetId));
      // On S and later the template must be mutable, or the system cannot merge the fill-in extras
      // into it.
      int flags = PendingIntent.FLAG_UPDATE_CURRENT
          | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
      PendingIntent templatePending = PendingIntent.getBroadcast(context, widgetId, template, flags);
      views.setPendingIntentTemplate(R.id.item_list, templatePending);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        RemoteViews.RemoteCollectionItems.Builder list =
            new RemoteViews.RemoteCollectionItems.Builder()
                .setHasStableIds(true)
                .setViewTypeCount(3);
        for (Pair<Long, RemoteViews> item : buildWidgetItems(context, widgetId)) {
          list.addItem(item.getFirst(), item.getSecond());
        }
        views.setRemoteAdapter(R.id.item_list, list.build());
      } else {
        // Before S a collection service supplies the list. The key in the data URI makes the
        // adapter intent differ whenever the widget, day or dataset changes.
        Intent serviceIntent = new Intent(context, NiumaTodoCollectionService.class)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            .setData(Uri.parse("niuma://todo-list/" + key));
        views.setRemoteAdapter(R.id.item_list, serviceIntent);
        // Asks the host to reload the list data, since an unchanged key yields the same adapter
        // intent.
        manager.notifyAppWidgetViewDataChanged(widgetId, R.id.item_list);
      }
      SharedPreferences preferences =
          context.getSharedPreferences("planning_widget_browse",
              Context.MODE_PRIVATE);
      // The last key for each widget id lives in private preferences. The scroll position returns
      // to the top only when the key changes, so an ordinary refresh keeps the user's place.
      String lastKey = preferences.getString(String.valueOf(widgetId), null);
      if (!key.equals(lastKey)) {
        views.setScrollPosition(R.id.item_list, 0);
        preferences.edit().putString(String.valueOf(widgetId), key).apply();
      }
    }
    if (!inRange) {
      views.setTextViewText(R.id.footer_text, "打开 App 同步日程");
    } else if (!completed.isEmpty()) {
      views.setTextViewText(R.id.footer_text, "待同步");
    }
    return views;
  }

  /**
   * Converts a dimension resource from pixels back to dp: 24px at density 3 gives 8dp.
   */
  public static float toDp(Context context, int dimensionRes) {
    float density = context.getResources().getDisplayMetrics().density;
    return context.getResources().getDimension(dimensionRes) / density;
  }

  /**
   * Styles the header and footer for the day, week or narrow list layout and sets the title, date,
   * pending count and footer text. now is today, and a null dataset means no data covers today.
   */
  public static void fillHeader(
      Context context,
      RemoteViews views,
      PlanningDataset dataset,
      Set<String> completed,
      LocalDate now,
      int minWidth,
      int maxHeight,
      WidgetTheme theme) {
    LocalDate rangeEnd = now;
    // Uses the same thresholds as the other methods: week needs width ≥ 250 and height ≥ 260, and
    // day needs width ≥ 250 with less height. Narrower widgets are neither.
    boolean week = minWidth >= 250 && maxHeight >= 260;
    boolean day = !week && minWidth >= 250;
    int background = theme.backgroundRes;
    int tertiary = theme.linkColor;
    int emphasis = theme.warningColor;
    views.setInt(R.id.root, "setBackgroundResource", background);
    views.setTextColor(R.id.header_title, theme.textColor);
    views.setTextColor(R.id.header_date, theme.secondaryTextColor);
    views.setTextColor(R.id.pending_count, week ? theme.highlightColor : emphasis);
    views.setTextColor(R.id.footer_text, theme.secondaryTextColor);
    views.setTextColor(R.id.footer_open, tertiary);
    views.setTextColor(R.id.hint_text, tertiary);
    views.setInt(R.id.divider, "setBackgroundColor", theme.outlineColor);
    views.setInt(R.id.footer, "setBackgroundColor", theme.cardColor);
    // The day layout tints its badge and icon. The week and narrow layouts instead get a badge
    // bitmap and resized header, hint and count text.
    if (day) {
      views.setInt(R.id.day_badge, "setBackgroundColor", theme.backgroundColor);
      views.setInt(R.id.day_icon, "setColorFilter", emphasis);
    } else {
      int width = minWidth;
      int height = maxHeight;
      int color = theme.backgroundColor;
      views.setImageViewBitmap(R.id.month_badge_bg,
          ReminderScheduler.createRoundedBitmap(width, height, color, 16f, null, 16));
      views.setTextViewText(R.id.hint_text, week ? "查看日程 ›" : "打开查看 ›");
      views.setTextViewTextSize(R.id.hint_text, TypedValue.COMPLEX_UNIT_PX,
          context.getResources().getDimension(
              week ? R.dimen.planning_week_footer_action_size
                  : R.dimen.planning_widget_month_action_size));
      views.setViewVisibility(R.id.header_date, week ? View.GONE : View.VISIBLE);
      views.setTextViewTextSize(R.id.header_title, TypedValue.COMPLEX_UNIT_PX,
          context.getResources().getDimension(
              week ? R.dimen.planning_week_header_primary_size
                  : R.dimen.planning_widget_month_primary_size));
      views.setTextViewTextSize(R.id.pending_count, TypedValue.COMPLEX_UNIT_PX,
          context.getResources().getDimension(
              !week ? R.dimen.planning_widget_month_pending_size
                  : R.dimen.planning_week_footer_action_size));
      // Week mode gives the count a background and padding; narrow mode clears both to zero.
      views.setInt(R.id.pending_count, "setBackgroundResource", week ? theme.emptyIconRes : 0);
      int horizontal = week ? context.getResources().getDimensionPixelSize(
          R.dimen.planning_week_pending_horizontal_padding) : 0;
      int vertical = week ? context.getResources().getDimensionPixelSize(
          R.dimen.planning_week_pending_vertical_padding) : 0;
      views.setViewPadding(R.id.pending_count, horizontal, vertical, horizontal, vertical);
    }
    // Week mode counts from today through six days ahead, while day and narrow modes count today
    // only.
    if (week) {
      rangeEnd = now.plusDays(6L);
    }
    List<DayEntry> weekDays = null;
    if (dataset != null) {
      weekDays = new ArrayList<>();
      for (DayEntry entry : dataset.days) {
        if (entry.date.compareTo(now) >= 0 && entry.date.compareTo(rangeEnd) <= 0) {
          weekDays.add(entry);
        }
      }
    }
    if (weekDays == null) {
      weekDays = Collections.emptyList();
    }
    int pending = 0;
    for (DayEntry entry : weekDays) {
      pending += countUndone(entry, completed);
    }
    views.setTextViewText(R.id.header_title, week ? "待办清单" : "今日待办");
    views.setTextViewText(R.id.header_date, now.format(DAY_WEEKDAY));
    // Without a dataset the count shows a dash; week mode appends a label to the number.
    views.setTextViewText(R.id.pending_count, dataset == null ? "—" : week
        ? pending + "项未完成" : String.valueOf(pending));
    // Todos actually listed in the widget; the day totals may include more.
    int listed = 0;
    for (DayEntry entry : weekDays) {
      int open = 0;
      for (TodoItem todo : entry.todos) {
        if (!completed.contains(todo.id)) {
          open++;
        }
      }
      listed += open;
    }
    DayEntry tomorrow = null;
    if (dataset != null) {
      for (DayEntry entry : dataset.days) {
        if (entry.date.equals(now.plusDays(1L))) {
          tomorrow = entry;
          break;
        }
      }
    }
    // countUndone returns 0 when tomorrow has no entry.
    int tomorrowCount = countUndone(tomorrow, completed);
    // Formats the dataset's generation time as HH:mm in the device's time zone.
    String syncedAt = dataset == null ? null : Instant.ofEpochMilli(dataset.generatedAtMs)
        .atZone(ZoneId.systemDefault()).format(HOUR_MINUTE);
    String footer = pending > listed ? "另" + (pending - listed) + "项请打开" : week && syncedAt != null
        ? syncedAt.concat("更新") : day
        ? "明天 " + tomorrowCount + "项" : "上下滑动";
    views.setTextViewText(R.id.footer_text, footer);
  }

  public static Intent buildActionIntent(
      LocalDate date, TodoItem todo, String datasetId, String action) {
    return new Intent()
        .putExtra("planningAction", action)
        .putExtra("date", date.toString())
        .putExtra("todoId", todo.id)
        .putExtra("revision", todo.revision)
        .putExtra("datasetId", datasetId);
  }

  /**
   * Returns an activity PendingIntent that opens the app at date through a planning URI. Bit 8 of
   * defaultsMask picks view over add: 24 gives view and 16 gives add. Every call uses request code
   * 0, so only the URI tells the intents apart, and an identical URI reuses and updates one
   * PendingIntent.
   */
  public static PendingIntent buildOpenPendingIntent(
      PlanningWidgetBuilder builder, Context context, LocalDate date, String datasetId,
      int defaultsMask) {
    String action = (defaultsMask & 8) != 0 ? "view" : "add";
    String todoId = null;
    Uri uri = new Uri.Builder().scheme("niuma").authority("planning")
        .appendQueryParameter("date", date.toString())
        .appendQueryParameter("action", action)
        .appendQueryParameter("datasetId", datasetId)
        .appendQueryParameter("todoId", todoId)
        .build();
    Intent open = new Intent(context, MainActivity.class)
        .setAction(Intent.ACTION_MAIN)
        .setData(uri)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(context, 0, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  public static ArrayList<Pair<Long, RemoteViews>> buildWidgetItems(Context context, int widgetId) {
    try {
      AppWidgetManager manager = AppWidgetManager.getInstance(context);
      Bundle options = manager.getAppWidgetOptions(widgetId);
      int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
      int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180);
      boolean week = minWidth >= 250 && maxHeight >= 260;
      boolean day = !week && minWidth >= 250;
      LocalDate today = LocalDate.now();
      WidgetTheme theme = new WidgetTheme(context);
      PlanningStore store = PlanningStore.INSTANCE;
      PlanningDataset loaded = store.loadWidgetState(context);
      // Applies the same inclusive range check as buildRemoteViews; when out of range, the list
      // shows the sync message.
      PlanningDataset dataset = loaded == null || today.compareTo(loaded.displayStart) < 0
              || today.compareTo(loaded.displayEnd) > 0 ? null : loaded;
      Set<String> completed = store.getCompletedTodoIds(context, dataset);
      List<DayEntry> visible = null;
      if (dataset != null) {
        visible = new ArrayList<>();
        for (DayEntry entry : dataset.days) {
          LocalDate end = week ? today.plusDays(6L) : today;
          if (entry.date.compareTo(today) >= 0 && entry.date.compareTo(end) <= 0) {
            visible.add(entry);
          }
        }
      }
      List<DayEntry> days = visible != null ? visible : Collections.<DayEntry>emptyList();

      ArrayList<Pair<Long, RemoteViews>> items = new ArrayList<>();
      LinkedHashMap<String, Bitmap> markers = new LinkedHashMap<>();
      // Marker bitmaps are 70% of minWidth in day mode (300 gives 210) and the full minWidth
      // otherwise.
      int marker = day ? (int) (minWidth * 0.70f) : minWidth;
      int secondary = theme.secondaryTextColor;
      for (int dayIndex = 0; dayIndex < days.size(); dayIndex++) {
        DayEntry dayEntry = days.get(dayIndex);
        List<TodoItem> appCompleted = dayEntry.completedTodos;
        LocalDate date = dayEntry.date;
        List<TodoItem> todos = dayEntry.todos;
        // Open todos first, then those completed in the app, then those completed here.
        ArrayList<TodoItem> sorted = new ArrayList<>();
        for (TodoItem todo : todos) {
          if (!completed.contains(todo.id)) {
            sorted.add(todo);
          }
        }
        sorted.addAll(appCompleted);
        ArrayList<TodoItem> ordered = new ArrayList<>(sorted);
        for (TodoItem todo : todos) {
          if (completed.contains(todo.id)) {
            ordered.add(todo);
          }
        }
        if (ordered.isEmpty()) continue;
        int primary = theme.textColor;
        if (week) {
          MessageDigest headerDigest = MessageDigest.getInstance("SHA-256");
          byte[] headerBytes = ("date:" + date).getBytes(StandardCharsets.UTF_8);
          long headerId = ByteBuffer.wrap(headerDigest.digest(headerBytes)).getLong();
          RemoteViews header = new RemoteViews(context.getPackageName(),
              R.layout.planning_week_day_header);
          String prefix = date.equals(today) ? "今天 · "
            : (date.equals(today.plusDays(1L)) ? "明天 · " : "");
          SpannableString title = new SpannableString(prefix + date.format(MONTH_DAY));
          // Only the date part gets the secondary color; the prefix keeps the primary color set
          // below.
          title.setSpan(new ForegroundColorSpan(secondary), prefix.length(), title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          header.setTextViewText(R.id.week_header_date, title);
          header.setTextViewText(R.id.week_header_count, countUndone(dayEntry, completed) + "项");
          header.setTextColor(R.id.week_header_date, primary);
          header.setTextColor(R.id.week_header_count, secondary);
          List<String> colors = WidgetTheme.defaultColorCodes;
          int dateLineColor = WidgetTheme.colorFor(
            colors.get(dayIndex % colors.size()));
          header.setInt(R.id.week_header_line, "setBackgroundColor", dateLineColor);
          int dateLineBackground = theme.cardColor;
          header.setInt(R.id.day_divider_line, "setBackgroundColor", dateLineBackground);
          header.setViewVisibility(R.id.day_divider_line,
            dayIndex == 0 ? View.GONE : View.VISIBLE);
          items.add(new Pair<>(headerId, header));
        }
        for (TodoItem todo : ordered) {
          String itemId = todo.id;
          // Stable row id: the first 8 bytes of the SHA-256 digest of the todo id.
          MessageDigest digest = MessageDigest.getInstance("SHA-256");
          byte[] bytes = itemId.getBytes(StandardCharsets.UTF_8);
          long dataId = ByteBuffer.wrap(digest.digest(bytes)).getLong();
          // dataset is non-null here because days is empty whenever it is null.
          String datasetId = dataset.datasetId;
          boolean done = completed.contains(itemId);
          if (!done) {
            for (TodoItem appDone : appCompleted) {
              if (appDone.id.equals(itemId)) {
                done = true;
                break;
              }
            }
          }
          RemoteViews row = new RemoteViews(context.getPackageName(),
              R.layout.planning_widget_item);
          String itemContent = todo.title;
          String itemColor = todo.color;
          row.setTextViewText(R.id.item_title, itemContent);
          String time = todo.time;
          row.setTextViewText(R.id.item_note, time == null ? "" : time);
          row.setViewVisibility(R.id.item_note, time == null ? View.GONE : View.VISIBLE);
          row.setTextColor(R.id.item_title, done ? secondary : primary);
          row.setInt(R.id.item_title, "setPaintFlags",
              (done ? Paint.STRIKE_THRU_TEXT_FLAG : 0) | Paint.ANTI_ALIAS_FLAG);
          row.setInt(R.id.item_note, "setPaintFlags",
              (done ? Paint.STRIKE_THRU_TEXT_FLAG : 0) | Paint.ANTI_ALIAS_FLAG);
          row.setTextColor(R.id.item_note, secondary);
          row.setTextViewText(R.id.item_marker, done ? "✓" : "○");
          row.setTextColor(R.id.item_marker, done ? secondary : WidgetTheme.colorFor(itemColor));
          row.setTextColor(R.id.item_content, secondary);
          row.setContentDescription(R.id.item_content, "查看：".concat(itemContent));
          String doneDesc = done ? "已完成：" + itemContent + "，打开日程可恢复" : "完成：".concat(itemContent);
          row.setContentDescription(R.id.item_complete_target, doneDesc);
          Bitmap markerBitmap = markers.get(itemColor);
          if (markerBitmap == null) {
            markerBitmap = ReminderScheduler.createRoundedBitmap(marker,
                (int) toDp(context, R.dimen.week_item_height),
                theme.backgroundFor(itemColor),
                8f, null, 48);
            markers.put(itemColor, markerBitmap);
          }
          row.setImageViewBitmap(R.id.item_scope, markerBitmap);
          // A done row's check target sends view and its description points to the schedule for
          // restoring; an open row sends complete.
          String completePayload = done ? "view" : "complete";
          row.setOnClickFillInIntent(R.id.item_content,
            buildActionIntent(date, todo, datasetId, "edit"));
          row.setOnClickFillInIntent(R.id.item_complete_target,
            buildActionIntent(date, todo, datasetId, completePayload));
          items.add(new Pair<>(dataId, row));
        }
      }
      String emptyTitle;
      if (dataset == null) {
        emptyTitle = "打开 App 同步日程";
      } else {
        boolean hasTodos = false;
        for (DayEntry entry : days) {
          if (entry.count > 0) {
            hasTodos = true;
            break;
          }
        }
        emptyTitle = hasTodos ? "打开 App 查看待办" : week ? "近期没有待办" : "今天没有待办";
      }
      if (items.isEmpty()) {
        RemoteViews empty = new RemoteViews(context.getPackageName(), R.layout.planning_widget_message);
        empty.setTextViewText(R.id.message_text, emptyTitle);
        empty.setTextColor(R.id.message_text, secondary);
        items.add(new Pair<>(0L, empty));
      }
      return items;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public static int countUndone(DayEntry item, Set<String> completed) {
    if (item != null) {
      int done = 0;
      for (TodoItem todo : item.todos) {
        if (completed.contains(todo.id)) {
          done++;
        }
      }
      int undone = item.count - done;
      if (undone >= 0) {
        return undone;
      }
    }
    return 0;
  }

  // Rethrows checked exceptions (such as from MessageDigest) without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
