package com.zallebex.niumalog;

import planning.WidgetProviderBase;

public final class NiumaTodoMediumWidgetProvider extends WidgetProviderBase {
    public NiumaTodoMediumWidgetProvider() {
        super(null);
    }
}
