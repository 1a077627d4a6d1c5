/*
 * Carries one day of a planning snapshot as final public fields that the constructor sets once.
 * The lists are kept as the references passed in, so whoever builds the entry decides whether they
 * can still change.
 */
package app.reminder;

import java.time.LocalDate;
import java.util.List;

/**
 * One day row of a planning snapshot. count is the day's number of open todos, which may exceed
 * the todos listed.
 */
public final class DayEntry {
    public final LocalDate date;
    public final int count;
    public final List<TodoItem> todos;
    public final Shift shift;
    public final List<TodoItem> completedTodos;
    public final String calendarLabel;

    public DayEntry(LocalDate date, int count, List<TodoItem> todos, Shift shift,
            List<TodoItem> completedTodos, String calendarLabel) {
        this.date = date;
        this.count = count;
        this.todos = todos;
        this.shift = shift;
        this.completedTodos = completedTodos;
        this.calendarLabel = calendarLabel;
    }
}
