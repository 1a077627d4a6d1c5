/*
 * Reminder readiness states, each carrying its lowercase snake_case text in value.
 */
package app.reminder;

public enum ReminderStatus {
    READY("ready"),
    NOTIFICATIONS_DISABLED("notifications_disabled"),
    CHANNEL_DISABLED("channel_disabled"),
    CHANNEL_SILENT("channel_silent"),
    CHANNEL_QUIET("channel_quiet"),
    UNAVAILABLE("unavailable");

    public final String value;

    private ReminderStatus(String value) {
        this.value = value;
    }
}
