/*
 * Planning widget whose base class is constructed with no week layout.
 */
package com.zallebex.niumalog;

import app.reminder.BasePlanningWidget;

public final class NiumaTodoMediumWidgetProvider extends BasePlanningWidget {
    public NiumaTodoMediumWidgetProvider() {
        super(null);
    }
}
