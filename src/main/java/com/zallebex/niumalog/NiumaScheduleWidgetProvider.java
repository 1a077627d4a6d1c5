package com.zallebex.niumalog;

import app.reminder.WeekLayout;
import planning.WidgetProviderBase;

/**
 * Schedule widget that uses the five-week layout.
 */
public final class NiumaScheduleWidgetProvider extends WidgetProviderBase {
    public NiumaScheduleWidgetProvider() {
        super(WeekLayout.FIVE_WEEKS);
    }
}
