/*
 * Planning widget whose base class is constructed with the two-week layout.
 */
package com.zallebex.niumalog;

import app.reminder.WeekLayout;
import app.reminder.BasePlanningWidget;

public final class NiumaScheduleMediumWidgetProvider extends BasePlanningWidget {
    public NiumaScheduleMediumWidgetProvider() {
        super(WeekLayout.TWO_WEEKS);
    }
}
