/*
 * Wide punch widget: gives PunchWidgetProvider the wide layout resource and turns quotes on. Both
 * values are fixed in the constructor and returned unchanged by the overrides.
 */
package com.zallebex.niumalog;

import app.reminder.PunchWidgetProvider;

public final class NiumaPunchWideWidgetProvider extends PunchWidgetProvider {
    public final int layoutId;
    public final boolean quotesShown;

    public NiumaPunchWideWidgetProvider() {
        layoutId = R.layout.widget_punch_wide;
        quotesShown = true;
    }

    @Override // app.reminder.PunchWidgetProvider
    public final int getLayoutId() {
        return layoutId;
    }

    @Override // app.reminder.PunchWidgetProvider
    public final boolean showsQuotes() {
        return quotesShown;
    }
}
