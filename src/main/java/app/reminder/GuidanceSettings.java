/*
 * Holds the activity. register builds a HolidayRepository from that activity and the given
 * messenger, and returns it for the caller to keep.
 */
package app.reminder;

import com.zallebex.niumalog.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * The guidance settings screen opener of the activity: register puts its channel,
 * "niuma/guidance_settings", on the messenger.
 */
public final class GuidanceSettings {
    public final MainActivity activity;

    public GuidanceSettings(MainActivity activity) {
        this.activity = activity;
    }

    public final HolidayRepository register(BinaryMessenger messenger) {
        return new HolidayRepository(this.activity, messenger, 0);
    }
}
