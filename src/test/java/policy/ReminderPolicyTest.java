/*
 * Checks ReminderPolicy.shouldPresent in a fixed +08:00 zone against one configuration. An 08:00
 * reminder for 5 March is shown at its time and after lunch. It is refused when the configuration
 * is disabled, when its date is excluded, when it is a day late, or when now falls inside the
 * 12:00-13:00 lunch window.
 */
package policy;

import static org.junit.Assert.assertEquals;

import app.reminder.WorkConfig;
import app.reminder.WorkReminderOccurrence;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReminderPolicyTest {
    private static final ZoneOffset ZONE = ZoneOffset.ofHours(8);

    @Test
    public void refusesWhenDisabledExcludedLateOrAtLunch() throws Exception {
        // %s takes only the enabled flag, so the two configurations differ in nothing else.
        String form = "{\"enabled\": %s, \"anchor\": \"2025-03-01\", \"steps\": [{\"name\": \"早班\", \"startMinutes\": 480}],"
                + " \"excludedDates\": [\"2025-03-06\"], \"lunchWindows\": [{\"startMinutes\": 720, \"endMinutes\": 780}]}";
        WorkConfig on = WorkConfig.parse(new JSONObject(String.format(form, "true")));
        WorkConfig off = WorkConfig.parse(new JSONObject(String.format(form, "false")));
        WorkReminderOccurrence fifth = occurrence("2025-03-05");
        assertEquals(true, present(on, fifth, "2025-03-05T08:00"));
        // 13:00 is the window's end and counts as outside it.
        assertEquals(true, present(on, fifth, "2025-03-05T13:00"));
        assertEquals(false, present(off, fifth, "2025-03-05T08:00"));
        assertEquals(false, present(on, occurrence("2025-03-06"), "2025-03-06T08:00"));
        // The 5 March reminder, checked a day later.
        assertEquals(false, present(on, fifth, "2025-03-06T08:00"));
        assertEquals(false, present(on, fifth, "2025-03-05T12:00"));
    }

    private static WorkReminderOccurrence occurrence(String date) {
        long at = OffsetDateTime.parse(date + "T08:00+08:00").toInstant().toEpochMilli();
        return new WorkReminderOccurrence("work-" + date, LocalDate.parse(date), at, "上班提醒", "早班 08:00 上班");
    }

    private static boolean present(WorkConfig config, WorkReminderOccurrence occurrence, String localNow) {
        long now = OffsetDateTime.parse(localNow + "+08:00").toInstant().toEpochMilli();
        return ReminderPolicy.shouldPresent(config, occurrence, now, ZONE);
    }
}
