/*
 * Keeps at most one pending backup import in a private preferences file: a token, a display name,
 * an optional copied file path and an optional capture error. queuePendingImport and savePending
 * write it, and getPendingImport reads it back as a map. Once channel is set, each save sends
 * externalBackupImportAvailable over it. Replacing the stored file path deletes the previously
 * stored file from disk.
 */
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

public final class ExternalBackupImportStore {
    /**
     * Stays null until assigned from outside. While it is null, saves still persist but send no
     * notification.
     */
    public MethodChannel channel;
    public final Context context;
    public final SharedPreferences prefs;

    public ExternalBackupImportStore(Context context) {
        // Keeps the application context so the store does not hold on to the activity it was built
        // from.
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext;
        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = applicationContext.getSharedPreferences("niuma_external_backup_import", 0);
    }

    public final LinkedHashMap getPendingImport() {
        SharedPreferences sharedPreferences = this.prefs;
        String token = sharedPreferences.getString("pending_token", null);
        // A missing or blank token means nothing is pending, and the other keys are then ignored.
        if (token != null && !StringsKt.isBlank((CharSequence)token)) {
            Pair tokenPair = new Pair("token", token);
            String storedDisplayName = sharedPreferences.getString("pending_display_name", null);
            String displayName = storedDisplayName == null ? "" : storedDisplayName;
            Pair[] array = new Pair[]{tokenPair, new Pair("displayName", displayName)};
            // The map always holds token and displayName first, in that order, and an absent
            // stored display name is replaced rather than left null.
            LinkedHashMap payload = new LinkedHashMap(MapsKt.mapCapacity(2));
            MapsKt.putAll(payload, array);
            String filePath = sharedPreferences.getString("pending_file_path", null);
            // filePath and captureError appear only when they are stored, so callers must treat
            // them as optional keys.
            if (filePath != null) {
                payload.put("filePath", filePath);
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
        // After these steps the intent has action MAIN and no data, clip data or EXTRA_STREAM, so
        // reading it again finds nothing to import.
        intent.setAction("android.intent.action.MAIN");
        intent.setData(null);
        intent.setClipData(null);
        intent.removeExtra("android.intent.extra.STREAM");
    }

    /**
     * Saves under a fresh lowercase UUID token with no file path, so any earlier stored file is
     * deleted. displayName goes to pending_display_name and captureError goes to
     * pending_capture_error.
     */
    public final void queuePendingImport(String displayName, String captureError) {
        String token = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(token, "toString(...)");
        // Locale.ROOT makes the lowercasing independent of the device language.
        String importToken = token.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(importToken, "toLowerCase(...)");
        this.savePending(importToken, null, displayName, captureError);
    }

    /**
     * Stores each argument under its pending_ key. A null filePath or captureError removes that
     * key.
     */
    public final void savePending(String token, String filePath, String displayName, String captureError) {
        SharedPreferences preferences = this.prefs;
        // Reads the old path before the edit so it can be compared with the new path after the
        // write.
        String oldPath = preferences.getString("pending_file_path", null);
        SharedPreferences.Editor editor = preferences.edit().putString("pending_token", token).putString("pending_display_name", displayName);
        if (filePath == null) {
            editor.remove("pending_file_path");
        } else {
            editor.putString("pending_file_path", filePath);
        }
        if (captureError == null) {
            editor.remove("pending_capture_error");
        } else {
            editor.putString("pending_capture_error", captureError);
        }
        // commit writes synchronously, and the old file is removed only after it, so the delete
        // never runs before the new keys are written.
        editor.commit();
        // Deletes a file only when the path changed. Saving the same path again keeps the file,
        // while a null new path deletes whatever file was stored.
        if (oldPath != null && !oldPath.equals(filePath)) {
            new File(oldPath).delete();
        }
        MethodChannel method = this.channel;
        if (method != null) {
            // The call carries no arguments and no result callback, so the pending data has to be
            // fetched separately, for example through getPendingImport.
            method.invokeMethod("externalBackupImportAvailable", null, null);
        }
    }
}
