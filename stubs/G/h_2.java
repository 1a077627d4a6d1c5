// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package G;

/** Codes and messages for location error numbers. */
public final class h_2 {
    private static final String[][] ERRORS = {
        {"ACTIVITY_MISSING", "Activity is missing."},
        {"PERMISSION_DENIED", "Location permission was denied."},
        {"LOCATION_SERVICES_DISABLED", "Location services are disabled."},
        {"LOCATION_SETTINGS_UNAVAILABLE", "Location settings could not be read."},
    };

    public static String c(int error) {
        return error >= 0 && error < ERRORS.length ? ERRORS[error][0] : "UNKNOWN_ERROR";
    }

    public static String b(int error) {
        return error >= 0 && error < ERRORS.length ? ERRORS[error][1] : "Unknown error " + error + ".";
    }
}
