/*
 * Compact punch widget: gives PunchWidgetProvider the compact layout resource and reports that
 * quotes are not shown.
 */
package com.zallebex.niumalog;

import app.reminder.PunchWidgetProvider;

public final class NiumaPunchCompactWidgetProvider extends PunchWidgetProvider {
    public final int layoutId;

    public NiumaPunchCompactWidgetProvider() {
        layoutId = R.layout.widget_punch_compact;
    }

    @Override // app.reminder.PunchWidgetProvider
    public final int getLayoutId() {
        return layoutId;
    }

    @Override // app.reminder.PunchWidgetProvider
    public final boolean showsQuotes() {
        return false;
    }
}
