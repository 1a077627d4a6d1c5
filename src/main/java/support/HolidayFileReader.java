/*
 * Loads a bundled holiday text file from the Flutter asset folder by name and returns its contents
 * as a string.
 */
package support;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kotlin.io.ByteStreamsKt;

/**
 * Reads a bundled holiday file (the catalog or a year) by name from the Flutter assets. kind 1
 * is the bundled holiday folder.
 */
public final class HolidayFileReader {
    public final Context context;
    public final int kind;

    public HolidayFileReader(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    public final Object invoke(Object name) {
        // The name is appended to the folder path as given, without checks; try-with-resources
        // closes the stream.
        try (InputStream input = context.getAssets().open("flutter_assets/assets/holidays/" + name)) {
            return new String(ByteStreamsKt.readBytes(input), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // Any read failure, including a file that does not exist, becomes an
            // IllegalStateException naming the file.
            throw new IllegalStateException("Missing bundled holiday file " + name, e);
        }
    }
}
