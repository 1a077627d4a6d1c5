package com.zallebex.niumalog;

import planning.WidgetProviderBase;

public final class NiumaTodoWidgetProvider extends WidgetProviderBase {
    public NiumaTodoWidgetProvider() {
        super(null);
    }
}
