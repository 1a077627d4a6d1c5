/*
 * Delays creating one of four handler objects until invoke is called, and picks the type from the
 * kind code passed in with the activity. Each invoke builds a new instance instead of reusing one.
 */
package app.reminder;

import com.zallebex.niumalog.MainActivity;

import kotlin.jvm.functions.Function0;

public final class BridgeHandlerFactory implements Function0 {
    public final int kind;
    public final MainActivity activity;

    public BridgeHandlerFactory(MainActivity context, int kind) {
        this.kind = kind;
        this.activity = context;
    }

    private static Object createHandler(MainActivity context, int kind) {
        // Codes 0, 1 and 2 each select their own handler. Any other code, including a negative
        // one, falls through to ExternalBackupImportStore.
        switch (kind) {
            case 0: {
                return new PlanningWidgetNavigation(context);
            }
            case 1: {
                return new GuidanceSettings(context);
            }
            case 2: {
                return new HomeScreenQuickActions(context);
            }
        }
        return new ExternalBackupImportStore(context);
    }

    @Override
    public final Object invoke() {
        return BridgeHandlerFactory.createHandler(this.activity, this.kind);
    }
}
