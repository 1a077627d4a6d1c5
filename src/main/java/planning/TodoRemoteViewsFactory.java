package planning;

import android.content.Context;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import app.reminder.PlanningWidgetBuilder;
import kotlin.Pair;

/**
 * The rows of a todo widget's list before API 31: PlanningWidgetBuilder's items, rebuilt on each
 * data change.
 */
public final class TodoRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    public final Context context;
    public final int widgetId;
    /**
     * Starts empty, so getCount is 0 until the first onDataSetChanged.
     */
    private List<Pair<Long, RemoteViews>> items = new ArrayList<>();

    public TodoRemoteViewsFactory(Context context, int widgetId) {
        this.context = context;
        this.widgetId = widgetId;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // The list is replaced as a whole rather than updated row by row.
        items = PlanningWidgetBuilder.buildWidgetItems(context, widgetId);
    }

    @Override
    public void onDestroy() {
        // Drops the rows so the views are no longer held after the factory is destroyed.
        items = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        return items.get(position).getSecond();
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // The host is told there are three distinct row layouts, so every row view built must use
        // one of them.
        return 3;
    }

    @Override
    public long getItemId(int position) {
        // The id is the pair's first value; hasStableIds below promises that it stays the same for
        // the same row across rebuilds.
        return items.get(position).getFirst();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
