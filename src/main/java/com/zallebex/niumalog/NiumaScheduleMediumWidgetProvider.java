package com.zallebex.niumalog;

import app.reminder.WeekLayout;
import planning.WidgetProviderBase;

/**
 * Schedule widget that uses the two-week layout; the larger variant uses five weeks.
 */
public final class NiumaScheduleMediumWidgetProvider extends WidgetProviderBase {
    public NiumaScheduleMediumWidgetProvider() {
        super(WeekLayout.TWO_WEEKS);
    }
}
