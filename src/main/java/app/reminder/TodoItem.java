package app.reminder;

/**
 * A todo of a planning snapshot; time is "HH:mm" or null.
 */
public final class TodoItem {
    public final String id;
    public final int revision;
    public final String title;
    public final String color;
    public final String time;

    public TodoItem(String id, int revision, String title, String color, String time) {
        this.id = id;
        this.revision = revision;
        this.title = title;
        this.color = color;
        this.time = time;
    }
}
