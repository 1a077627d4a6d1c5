/*
 * Pairs a context with a holiday repository in two final fields, so both can be handed on as one
 * value. It does no work itself.
 */
package app.reminder;

import android.content.Context;

/**
 * What the public resources channel works on: the context for widget refreshes and the holiday
 * repository.
 */
public final class HolidayResourceBridge {
    public final Context context;
    public final HolidayRepository repository;

    public HolidayResourceBridge(Context context, HolidayRepository repository) {
        this.context = context;
        this.repository = repository;
    }
}
