/*
 * Parses a shift rota from JSON and checks which starts it yields after an instant in a +08:00
 * zone. Steps repeat in order from the anchor day, counting backwards as well. A step with a null
 * startMinutes, an excluded date or a start already past yields nothing.
 */
package app.reminder;

import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkConfigTest {
    @Test
    public void stepsCountFromTheAnchorAndRestStepsExcludedDatesAndPastStartsGiveNothing() throws Exception {
        WorkConfig config = WorkConfig.parse(new JSONObject("{\"enabled\": true, \"anchor\": \"2025-03-10\", \"steps\": ["
                + "{\"name\": \"早班\", \"startMinutes\": 480}, {\"name\": \"中班\", \"startMinutes\": 960},"
                + "{\"name\": \"休息\", \"startMinutes\": null}], \"excludedDates\": [\"2025-03-05\"]}"));
        ZoneOffset zone = ZoneOffset.ofHours(8);
        // Now is six days before the anchor, and 6 mod 3 is 0, so that day takes step 0, whose
        // 480-minute start (08:00) passed an hour earlier.
        long now = OffsetDateTime.parse("2025-03-04T09:00+08:00").toInstant().toEpochMilli();
        // 03-04 早班 (already begun), 03-05 中班 (excluded), 03-06 休息, 03-07 早班, 03-08 中班, 03-09 休息
        List<String> seen = new ArrayList<>();
        for (WorkReminderOccurrence occurrence : config.occurrencesAfter(now, zone, 6)) {
            seen.add(occurrence.id + " " + Instant.ofEpochMilli(occurrence.triggerAtMillis) + " " + occurrence.message);
        }
        // Step 0 at 08:00+08:00 is 00:00 UTC, and step 1 at 960 minutes is 08:00 UTC; each id
        // joins work- and the local date.
        assertEquals(List.of("work-2025-03-07 2025-03-07T00:00:00Z 早班 08:00 上班",
                "work-2025-03-08 2025-03-08T08:00:00Z 中班 16:00 上班"), seen);
    }
}
