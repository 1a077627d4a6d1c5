/*
 * Sets the background activity start opt-ins on an ActivityOptions and returns that same object,
 * so callers can chain it. The API 35 variant applies the API 34 creator setting first, then adds
 * the sender setting.
 */
package compat;

import android.app.ActivityOptions;

/**
 * Lets a widget's PendingIntent start the activity from the background, as API 34 and 35 ask.
 */
public final class ActivityOptionsHelper {
    private ActivityOptionsHelper() {
    }

    /** API 34: the creator of the PendingIntent allows the start. */
    public static ActivityOptions allowCreatorBackgroundStart(ActivityOptions options) {
        return options.setPendingIntentCreatorBackgroundActivityStartMode(
                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
    }

    /** API 35: the creator allows the start, and so does whoever sends it. */
    public static ActivityOptions allowBackgroundStart(ActivityOptions options) {
        // The creator mode is set in place on options; its return value is the same instance and
        // so it is ignored.
        allowCreatorBackgroundStart(options);
        options.setPendingIntentBackgroundActivityStartMode(
                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
        return options;
    }
}
