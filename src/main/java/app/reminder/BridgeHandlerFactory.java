package app.reminder;

import com.zallebex.niumalog.MainActivity;

import kotlin.jvm.functions.Function0;

/**
 * Builds, on each invoke, one bridge handler for the activity; kind selects which handler.
 */
public final class BridgeHandlerFactory implements Function0 {
    public final int kind;
    public final MainActivity activity;

    public BridgeHandlerFactory(MainActivity context, int kind) {
        this.kind = kind;
        this.activity = context;
    }

    private static Object createHandler(MainActivity context, int kind) {
        // Kind 0 gives widget navigation, 1 guidance settings and 2 quick actions. Any other
        // value, including negatives, gives the external backup import store.
        switch (kind) {
            case 0: {
                int marker = MainActivity.initMarker;
                PlanningWidgetNavigation planningWidgetNavigation = new PlanningWidgetNavigation(context);
                return planningWidgetNavigation;
            }
            case 1: {
                int marker = MainActivity.initMarker;
                GuidanceSettings guidanceSettings = new GuidanceSettings(context);
                return guidanceSettings;
            }
            case 2: {
                int marker = MainActivity.initMarker;
                HomeScreenQuickActions homeScreenQuickActions = new HomeScreenQuickActions(context);
                return homeScreenQuickActions;
            }
        }
        int marker = MainActivity.initMarker;
        ExternalBackupImportStore externalBackupImportStore = new ExternalBackupImportStore(context);
        return externalBackupImportStore;
    }

    @Override
    public final Object invoke() {
        return BridgeHandlerFactory.createHandler(this.activity, this.kind);
    }
}
