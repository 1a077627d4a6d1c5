package com.zallebex.niumalog;

import planning.WidgetProviderBase;

public final class NiumaTodoLargeWidgetProvider extends WidgetProviderBase {
    public NiumaTodoLargeWidgetProvider() {
        super(null);
    }
}
