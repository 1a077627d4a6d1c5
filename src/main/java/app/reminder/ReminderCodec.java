/*
 * Turns the work reminder queue into one JSON string for storage and back. encode keeps the queue
 * order and decode restores it, so the head that the scheduler arms stays first.
 */
package app.reminder;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored form of the work reminder queue: a JSON array of
 * {id, date, triggerAtMillis, title, message}.
 */
public final class ReminderCodec {
    private ReminderCodec() {
    }

    public static String encode(List<WorkReminderOccurrence> queue) {
        JSONArray array = new JSONArray();
        try {
            for (WorkReminderOccurrence occurrence : queue) {
                // A null title is written as JSON null rather than left out, so decode can tell it
                // apart and restore null.
                array.put(new JSONObject().put("id", occurrence.id).put("date", occurrence.date.toString())
                        .put("triggerAtMillis", occurrence.triggerAtMillis)
                        .put("title", occurrence.title == null ? JSONObject.NULL : occurrence.title)
                        .put("message", occurrence.message));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    /** The queue in text; an empty one for null or unreadable text. */
    public static List<WorkReminderOccurrence> decode(String text) {
        List<WorkReminderOccurrence> queue = new ArrayList<>();
        if (text == null) {
            return queue;
        }
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                queue.add(new WorkReminderOccurrence(item.getString("id"), LocalDate.parse(item.getString("date")),
                        item.getLong("triggerAtMillis"), item.isNull("title") ? null : item.getString("title"),
                        item.getString("message")));
            }
            return queue;
        } catch (JSONException | RuntimeException e) {
            return new ArrayList<>();
        }
    }
}
