/*
 * Planning widget whose base class is constructed with the five-week layout.
 */
package com.zallebex.niumalog;

import app.reminder.WeekLayout;
import app.reminder.BasePlanningWidget;

public final class NiumaScheduleWidgetProvider extends BasePlanningWidget {
    public NiumaScheduleWidgetProvider() {
        super(WeekLayout.FIVE_WEEKS);
    }
}
