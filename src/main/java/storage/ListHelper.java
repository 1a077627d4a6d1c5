/*
 * Deserialises the stored planning reminder entries from shared preferences. readEntries is all or
 * nothing: it returns either every stored entry, in array order, or null.
 */
package storage;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.reminder.EntryKind;
import app.reminder.PlanningReminderEntry;

/**
 * Reads the planning reminder entries kept under "entries_v1" in the execution preferences, a
 * JSON array of {id, message, triggerAtMillis, deliveryMode, source}.
 */
public final class ListHelper {
    private ListHelper() {
    }

    /** The stored entries; null when none are stored or the stored text is unreadable. */
    public static List<PlanningReminderEntry> readEntries(SharedPreferences prefs) {
        String text = prefs.getString("entries_v1", null);
        // Null here means nothing is stored, while an empty stored array gives an empty list, so
        // callers can tell the two apart.
        if (text == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(text);
            List<PlanningReminderEntry> entries = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // All five keys are required; a missing key or a wrong type throws, and the whole
                // read fails.
                entries.add(new PlanningReminderEntry(entry.getString("id"), entry.getString("message"),
                        entry.getLong("triggerAtMillis"), EntryKind.fromValue(entry.getString("deliveryMode")),
                        entry.getString("source")));
            }
            return entries;
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }
}
