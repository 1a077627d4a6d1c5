package app.reminder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Keeps at most one pending import in SharedPreferences. Saving a new one replaces the old one and
 * notifies the channel when it is set.
 */
public final class ExternalBackupImportStore {
    public MethodChannel channel;
    public final Context context;
    public final SharedPreferences prefs;

    public ExternalBackupImportStore(Context context) {
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext;
        this.prefs = applicationContext.getSharedPreferences("niuma_external_backup_import", 0);
    }

    /**
     * Returns null unless a non-blank token is stored. displayName defaults to "", and the
     * filePath and captureError keys appear only when those values are stored.
     */
    public final LinkedHashMap getPendingImport() {
        SharedPreferences sharedPreferences = this.prefs;
        String string3 = sharedPreferences.getString("pending_token", null);
        if (string3 != null && !StringsKt.isBlank((CharSequence)string3)) {
            Pair tokenPair = new Pair("token", string3);
            String storedDisplayName = sharedPreferences.getString("pending_display_name", null);
            String string = storedDisplayName == null ? "" : storedDisplayName;
            Pair[] array = new Pair[]{tokenPair, new Pair("displayName", string)};
            LinkedHashMap payload = new LinkedHashMap(MapsKt.mapCapacity(2));
            MapsKt.putAll(payload, array);
            String string2 = sharedPreferences.getString("pending_file_path", null);
            if (string2 != null) {
                payload.put("filePath", string2);
            }
            String captureError = sharedPreferences.getString("pending_capture_error", null);
            if (captureError != null) {
                payload.put("captureError", captureError);
            }
            return payload;
        }
        return null;
    }

    // turns a share intent back into a plain launch intent
    public static void clearImportIntent(Intent intent) {
        // Mutates the given intent in place.
        intent.setAction("android.intent.action.MAIN");
        intent.setData(null);
        intent.setClipData(null);
        intent.removeExtra("android.intent.extra.STREAM");
    }

    /**
     * Saves under a fresh lowercase UUID token with no file path, so any earlier stored file is
     * deleted. importDisplayName goes to pending_display_name and displayName goes to
     * pending_capture_error.
     */
    public final void queuePendingImport(String importDisplayName, String displayName) {
        String token = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(token, "toString(...)");
        String importToken = token.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(importToken, "toLowerCase(...)");
        this.savePending(importToken, null, importDisplayName, displayName);
    }

    /**
     * Arguments map to keys as follows: name to pending_token, token to pending_file_path,
     * errorMessage to pending_display_name, importToken to pending_capture_error. A null value
     * removes the optional keys.
     */
    public final void savePending(String name, String token, String errorMessage, String importToken) {
        SharedPreferences preferences = this.prefs;
        String oldPath = preferences.getString("pending_file_path", null);
        SharedPreferences.Editor editor = preferences.edit().putString("pending_token", name).putString("pending_display_name", errorMessage);
        if (token == null) {
            editor.remove("pending_file_path");
        } else {
            editor.putString("pending_file_path", token);
        }
        if (importToken == null) {
            editor.remove("pending_capture_error");
        } else {
            editor.putString("pending_capture_error", importToken);
        }
        // commit is synchronous, so the old file is deleted only after the new state has been
        // stored.
        editor.commit();
        // The earlier file is kept only when the new path is the same string.
        if (oldPath != null && !oldPath.equals(token)) {
            new File(oldPath).delete();
        }
        MethodChannel method = this.channel;
        if (method != null) {
            method.invokeMethod("externalBackupImportAvailable", null, null);
        }
    }
}
