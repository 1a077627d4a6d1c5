/*
 * An IOException subclass with a fixed message and no cause, so handlers for IOException catch it
 * too.
 */
package app.reminder;

import java.io.IOException;

/**
 * Thrown when an external backup grows past the 64 MiB import limit while it is copied.
 */
public final class ImportTooLargeException extends IOException {
    public ImportTooLargeException() {
        super("External backup exceeds 64 MiB");
    }
}
