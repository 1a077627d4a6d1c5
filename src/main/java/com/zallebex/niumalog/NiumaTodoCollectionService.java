package com.zallebex.niumalog;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import planning.TodoRemoteViewsFactory;

public final class NiumaTodoCollectionService extends RemoteViewsService {

    /**
     * 0, the same value as AppWidgetManager.INVALID_APPWIDGET_ID, used when the intent carries no
     * widget id.
     */
    public static final int INVALID_WIDGET_ID;

    static {
        INVALID_WIDGET_ID = 0;
    }

    @Override // android.widget.RemoteViewsService
    public final RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        Context applicationContext = getApplicationContext();
        return new TodoRemoteViewsFactory(applicationContext, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, INVALID_WIDGET_ID));
    }
}
