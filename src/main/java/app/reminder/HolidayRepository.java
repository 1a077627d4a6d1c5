/*
 * Stores yearly holiday resources as JSON files named after their year, each with an optional
 * .previous backup, in the directory given to the File constructor. saveResource, listResources
 * and listResourceSummaries all run under the one static LOCK, reading a year's primary file first
 * and falling back to its backup. writeAtomically replaces files by way of a temporary file and an
 * atomic move. The other constructor instead keeps an Android context, registers a Flutter method
 * channel handler and serves the settings intents, which cast storage to Context.
 */
package app.reminder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.bridge.PlatformCallDispatcher;

import com.zallebex.niumalog.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.SyncFailedException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public final class HolidayRepository {
    /**
     * Static, so every repository instance in the process shares it, and saves and listings never
     * interleave.
     */
    public static final Object LOCK = new Object();
    /**
     * Holds either a File directory or a Context, depending on the constructor, and each method
     * casts it to the type it needs.
     */
    public final Object storage;

    public HolidayRepository(File root) {
        this.storage = root;
    }

    public HolidayRepository(MainActivity context, BinaryMessenger messenger, int mode) {
        // Mode 1 keeps the application context and answers the planning-reminders channel. Any
        // other mode keeps the activity itself and answers the guidance-settings channel. Both
        // modes hand this repository to a PlatformCallDispatcher as the call handler.
        switch (mode) {
            case 1: {
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(messenger, "binaryMessenger");
                this.storage = context.getApplicationContext();
                MethodChannel channel = new MethodChannel(messenger, "com.niuma.log/planning_reminders");
                channel.setMethodCallHandler(new PlatformCallDispatcher(this, 11));
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(messenger, "binaryMessenger");
                this.storage = context;
                MethodChannel channel = new MethodChannel(messenger, "niuma/guidance_settings");
                channel.setMethodCallHandler(new PlatformCallDispatcher(this, 7));
                return;
            }
        }
    }

    public Intent appDetailsSettingsIntent() {
        // The package: URI selects this app's page in the system app-details settings.
        Uri uri = Uri.parse("package:" + ((Context) this.storage).getPackageName());
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);
        // FLAG_ACTIVITY_NEW_TASK is required when the intent is started from a
        // non-activity context such as the stored application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public Intent locationPermissionIntent() {
        // Opens the system permission manager for this package and targets the fine location
        // permission. Like the details intent, it adds NEW_TASK because it can be started from a
        // non-activity context.
        Intent intent = new Intent("android.intent.action.MANAGE_APP_PERMISSION");
        intent.putExtra("android.intent.extra.PACKAGE_NAME", ((Context) this.storage).getPackageName());
        intent.putExtra("android.intent.extra.PERMISSION_NAME", "android.permission.ACCESS_FINE_LOCATION");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public File resourceFile(int year, boolean backup) {
        // Builds names such as Y.json and Y.previous.json for year Y inside the storage directory.
        return new File((File)this.storage, year + (backup ? ".previous" : "") + ".json");
    }

    /**
     * Returns null on any failure: an unreadable file, a resource that parse rejects, or a year
     * that does not match the file name.
     */
    public static HolidayYearResource readResourceFile(File resourceFile) {
        Object resolved;
        try {
            HolidayYearResource resource = HolidayYearResource.parse(FilesKt.readText(resourceFile, Charsets.UTF_8));
            resolved = resource;
            int expectedYear = resource.year;
            String name = resourceFile.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            // the file name has to start with the year stored inside
            Integer parsed = StringsKt.toIntOrNull(StringsKt.substringBefore(name, '.', name));
            if (parsed == null || expectedYear != parsed.intValue()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
        } catch (Throwable throwable) {
            resolved = ResultKt.createFailure(throwable);
        }
        // Maps a failure result to null and a successful one to the parsed resource.
        return (HolidayYearResource) (resolved instanceof Result.Failure ? null : resolved);
    }

    /**
     * Lists each available year as a map of year, revision and sha256, plus needsRepair.
     * needsRepair is true when that year's primary file cannot be read, which means the entry came
     * from the backup.
     */
    public ArrayList listResourceSummaries() {
        ArrayList summaries;
        Object lock = HolidayRepository.LOCK;
        synchronized (lock) {
            // Calling listResources while already holding LOCK works because Java monitors are
            // reentrant.
            Iterable<HolidayYearResource> resources = this.listResources();
            summaries = new ArrayList(CollectionsKt.collectionSizeOrDefault(resources, 10));
            Iterator iterator = resources.iterator();
            while (iterator.hasNext()) {
                Object value = iterator.next();
                HolidayYearResource item = (HolidayYearResource)value;
                Map base = item.toMap();
                int itemYear = item.year;
                // Reads the primary file again, so a resource that was served from the backup
                // reports needsRepair as true.
                Boolean flag = readResourceFile(this.resourceFile(itemYear, false)) == null;
                Map payload = base.isEmpty() ? Collections.singletonMap("needsRepair", flag) : new LinkedHashMap(base);
                if (!base.isEmpty()) {
                    payload.put("needsRepair", flag);
                }
                summaries.add(payload);
            }
        }
        return summaries;
    }

    /**
     * Writes a new revision of a year's resource and keeps the stored version as the .previous
     * backup. A revision lower than the stored one, or the same revision with a different digest,
     * throws IllegalArgumentException. The same revision with the same digest, while the primary
     * file is present, does nothing.
     */
    public void saveResource(HolidayYearResource resource) throws FileNotFoundException, SyncFailedException,
            URISyntaxException, NoSuchAlgorithmException, JSONException {
        Object holidayLock = HolidayRepository.LOCK;
        Intrinsics.checkNotNullParameter(resource, "resource");
        synchronized (holidayLock) {
            String payload = resource.toJsonString();
            // Round-trips the serialized form through parse, so a resource whose digest no longer
            // matches its payload is rejected before anything is written.
            HolidayYearResource.parse(payload);
            boolean directory = ((File) this.storage).isDirectory();
            boolean unchanged = false;
            // Creates the directory if it is missing, and throws IllegalStateException if that
            // fails.
            boolean success = directory || ((File) this.storage).mkdirs();
            if (!success) {
                throw new IllegalStateException("Check failed.");
            }
            HolidayYearResource existing = readResourceFile(this.resourceFile(resource.year, false));
            // When the primary file is missing or unreadable, the backup stands in as the stored
            // version for the revision checks.
            HolidayYearResource preserved = existing != null ? existing : readResourceFile(this.resourceFile(resource.year, true));
            if (preserved != null) {
                if (preserved.revision > resource.revision) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                if (preserved.revision == resource.revision && !Intrinsics.areEqual(preserved.digest, resource.digest)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // A same-revision save that matches only the backup is not skipped: it rewrites
                // both files and so restores the primary. For example, stored revision 3 and new
                // revision 4 write 3 to the backup and then 4 to the primary.
                if (existing != null && preserved.revision == resource.revision) {
                    unchanged = true;
                }
                if (unchanged) return;
                // the stored version becomes the backup before the new one is written
                String previousPayload = preserved.toJsonString();
                this.writeAtomically(this.resourceFile(resource.year, true), previousPayload);
                // The backup is written first, so if this second write fails, the old version can
                // still be read from the backup.
                this.writeAtomically(this.resourceFile(resource.year, false), payload);
                return;
            }
            // With no stored version at all, only the primary file is written and no backup is
            // created.
            this.writeAtomically(this.resourceFile(resource.year, false), payload);
        }
    }

    // writes to a temporary file first and moves it over the destination
    public void writeAtomically(File destination, String content) throws FileNotFoundException, SyncFailedException {
        try {
            // The temporary file is created in the storage directory so the later atomic move
            // stays on one file system. Its name starts with a dot, so listResources finds no year
            // in it and skips it.
            File temporaryFile = File.createTempFile(".holiday-", ".tmp", (File)this.storage);
            try {
                FileOutputStream output = new FileOutputStream(temporaryFile);
                try {
                    Charset charset = Charsets.UTF_8;
                    byte[] charArray = content.getBytes(charset);
                    Intrinsics.checkNotNullExpressionValue(charArray, "getBytes(...)");
                    output.write(charArray);
                    // Syncing forces the bytes to disk before the move makes them visible under
                    // the final name.
                    output.getFD().sync();
                }
                catch (Throwable writing) {
                    // On a write failure, the stream is closed with any close error attached to
                    // the first error, the temporary file is deleted, and the original error is
                    // rethrown.
                    try {
                        throw writing;
                    }
                    catch (Throwable throwable2) {
                        try {
                            CloseableKt.closeFinally(output, writing);
                            throw throwable2;
                        }
                        catch (Throwable throwable3) {
                            temporaryFile.delete();
                            throw throwable3;
                        }
                    }
                }
                try {
                    output.close();
                    Path path = temporaryFile.toPath();
                    Path targetPath = destination.toPath();
                    CopyOption[] copyOptions = new StandardCopyOption[]{StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING};
                    // REPLACE_EXISTING lets the move overwrite the destination, and ATOMIC_MOVE
                    // means readers see either the whole old file or the whole new one. If the
                    // file system cannot move atomically, Files.move throws and the temporary file
                    // is deleted.
                    Files.move(path, targetPath, copyOptions);
                }
                catch (Throwable finishing) {
                    temporaryFile.delete();
                    throw finishing;
                }
            }
            finally {
                // After a successful move the temporary path no longer exists, so this delete
                // finds nothing. After a failure it removes the leftover file.
                temporaryFile.delete();
            }
        } catch (Throwable thrown) {
            // Lets any throwable, checked or unchecked, escape without wrapping.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Returns at most one resource per year, in ascending order, each read from the primary file
     * or else the backup. Years where neither file is readable are left out.
     */
    public List<HolidayYearResource> listResources() {
        Object lock = HolidayRepository.LOCK;
        synchronized (lock) {
            File[] files = ((File) this.storage).listFiles();
            // listFiles returns null when storage is not a readable directory, and that case is
            // treated as an empty listing.
            files = files == null ? new File[]{} : files;
            ArrayList years = new ArrayList();
            for (File item : files) {
                String name = item.getName();
                Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                // Skips names whose text before the first dot is not an integer, such as the
                // temporary files.
                Integer year = StringsKt.toIntOrNull(StringsKt.substringBefore(name, '.', name));
                if (year == null) continue;
                years.add(year);
            }
            ArrayList filtered = new ArrayList();
            for (Object year : years) {
                int value = ((Number) year).intValue();
                // Keeps years 1900 through 2200 inclusive, the same range that parse accepts.
                if (1900 <= value && value < 2201) {
                    filtered.add(year);
                }
            }
            // Sorting and then removing duplicates merges Y.json and Y.previous.json into a single
            // year Y.
            List distinct = CollectionsKt.distinct(CollectionsKt.sorted(filtered));
            // too many year files: nothing is returned
            if (distinct.size() > 64) {
                // The limit counts distinct years in range, not files, so 64 years that each have
                // a backup still pass.
                return EmptyList.INSTANCE;
            }
            ArrayList resources = new ArrayList();
            Iterator i = distinct.iterator();
            while (i.hasNext()) {
                int year = ((Number) i.next()).intValue();
                HolidayYearResource resource = HolidayRepository.readResourceFile(this.resourceFile(year, false));
                HolidayYearResource fallback = resource != null ? resource : HolidayRepository.readResourceFile(this.resourceFile(year, true));
                if (fallback != null) {
                    resources.add(fallback);
                }
            }
            return resources;
        }
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Because of type erasure the cast is unchecked, and the original exception is thrown
        // unchanged. The RuntimeException return type only lets callers write throw in front of
        // the call; no value is ever returned.
        throw (T) thrown;
    }
}
