/*
 * Drives MainActivity with view and send intents, both at launch and through onNewIntent, and
 * checks what it keeps and what it tells the Dart side over two channels. Planning deep links
 * become a pending navigation map, and backup files become a copy in the no-backup import folder.
 * Each capture is announced by a method call on its channel and read back by a pull method. Only
 * an acknowledgement carrying the token it was stored with clears it, and the activity's own
 * intent stays the main one throughout.
 */
package com.zallebex.niumalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Planning links and backup imports, from the launch or new intent to the stored state. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityIntentTest {
    private static final String PLANNING = "niuma/planning_widget";
    private static final String IMPORT = "niuma/external_backup_import";

    private ActivityController<MainActivity> controller;
    private BinaryMessenger messenger;

    /**
     * setup runs the activity through create, start and resume, so the channels are registered
     * before any call; controller and messenger are reset per test and shared by the helpers
     * below.
     */
    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        messenger = controller.get().getFlutterEngine().getDartExecutor();
        return controller.get();
    }

    private static Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("niuma://planning?" + query));
    }

    /**
     * Names of the calls the activity sent toward Dart on a channel, in order, so a test can count
     * how many announcements a run produced.
     */
    private List<String> methods(String channel) {
        List<String> names = new ArrayList<>();
        for (MethodCall call : messenger.sent(channel)) {
            names.add(call.method);
        }
        return names;
    }

    /**
     * Sends a pull with no arguments and casts the answer's value; a null value means nothing is
     * pending.
     */
    private Map<?, ?> pull(String channel, String method) {
        return (Map<?, ?>) messenger.send(channel, method, null).value;
    }

    private File importDir() {
        return new File(controller.get().getNoBackupFilesDir(), "external_backup_imports");
    }

    @Test
    public void planningLinkOnNewIntentIsStoredAnnouncedAndAcknowledged() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        controller.newIntent(link("date=2025-03-04&action=edit&todoId=t1&datasetId=d9"));
        assertEquals(Collections.singletonList("changed"), methods(PLANNING));
        Map<?, ?> navigation = pull(PLANNING, "pendingNavigation");
        assertEquals("2025-03-04", navigation.get("date"));
        assertEquals("edit", navigation.get("action"));
        assertEquals("t1", navigation.get("todoId"));
        assertEquals("d9", navigation.get("datasetId"));
        assertEquals(Intent.ACTION_MAIN, activity.getIntent().getAction());
        // A token that does not match leaves the navigation in place; only the token handed out
        // with it clears it.
        messenger.send(PLANNING, "acknowledgeNavigation", "stale");
        assertEquals(navigation, pull(PLANNING, "pendingNavigation"));
        messenger.send(PLANNING, "acknowledgeNavigation", navigation.get("token"));
        assertNull(pull(PLANNING, "pendingNavigation"));
    }

    @Test
    public void unknownActionOrBadDateLeavesStoredNavigationAlone() {
        // A link with no action is still accepted at launch and announced once.
        start(link("date=2025-03-04&todoId=t1"));
        Map<?, ?> stored = pull(PLANNING, "pendingNavigation");
        assertEquals("t1", stored.get("todoId"));
        // An unknown action, an impossible calendar day and a missing date are each dropped, with
        // no new announcement and the stored navigation untouched.
        for (String query : Arrays.asList("date=2025-03-05&action=delete", "date=2025-02-30&action=view",
                "action=add")) {
            controller.newIntent(link(query));
        }
        assertEquals(stored, pull(PLANNING, "pendingNavigation"));
        assertEquals(Collections.singletonList("changed"), methods(PLANNING));
    }

    @Test
    public void viewedNmlogFileIsCopiedAnnouncedAndAcknowledged() throws Exception {
        // The upper-case extension on a file URI with no MIME type is still recognised, so the
        // extension match ignores case.
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Shift.NMLOG");
        Files.write(source.toPath(), "backup-bytes".getBytes("UTF-8"));
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(source)));
        assertEquals(Collections.singletonList("externalBackupImportAvailable"), methods(IMPORT));
        Map<?, ?> pending = pull(IMPORT, "pullPendingExternalBackupImport");
        File copy = new File((String) pending.get("filePath"));
        assertEquals(importDir(), copy.getParentFile());
        assertEquals("backup-bytes", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        assertEquals("Shift.NMLOG", pending.get("displayName"));
        assertEquals(Intent.ACTION_MAIN, activity.getIntent().getAction());
        // The acknowledgement takes a map holding the token, answers true and deletes the copied
        // file.
        assertEquals(true, messenger.send(IMPORT, "acknowledgeExternalBackupImport",
                Collections.singletonMap("token", pending.get("token"))).value);
        assertFalse(copy.exists());
        assertNull(pull(IMPORT, "pullPendingExternalBackupImport"));
    }

    @Test
    public void sharedFilesAreCheckedByTypeThenExtension() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        Uri other = Uri.parse("content://docs/backup.bin");
        shadowOf(controller.get().getContentResolver()).registerInputStream(other, stream(3));
        // The custom backup type is accepted even though the name ends in .bin.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("application/vnd.niumalog.backup")
                .putExtra(Intent.EXTRA_STREAM, other));
        Map<?, ?> accepted = pull(IMPORT, "pullPendingExternalBackupImport");
        assertEquals(3L, new File((String) accepted.get("filePath")).length());
        Uri named = Uri.parse("content://docs/backup.nmlog");
        shadowOf(controller.get().getContentResolver()).registerInputStream(named, stream(3));
        // A declared text/plain type is refused despite the .nmlog name, because the type is
        // judged before the extension; the refusal still reports the display name but has no file
        // path.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, named));
        Map<?, ?> refused = pull(IMPORT, "pullPendingExternalBackupImport");
        assertEquals("unsupported_file", refused.get("captureError"));
        assertEquals("backup.nmlog", refused.get("displayName"));
        assertNull(refused.get("filePath"));
        // A generic octet-stream type with no EXTRA_STREAM has nothing to copy and ends in
        // copy_failed rather than a type refusal.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("application/octet-stream"));
        assertEquals("copy_failed", pull(IMPORT, "pullPendingExternalBackupImport").get("captureError"));
        // Each new capture replaced the pending one and removed its copy, so the accepted file is
        // gone; all three captures, failures included, were announced.
        assertEquals(0, importDir().list().length);
        assertEquals(3, messenger.sent(IMPORT).size());
    }

    @Test
    public void importOverSixtyFourMiBFailsAndLeavesNoFileBehind() {
        start(new Intent(Intent.ACTION_MAIN));
        Uri full = Uri.parse("content://docs/full.nmlog");
        Uri over = Uri.parse("content://docs/over.nmlog");
        // 67108864 bytes is exactly 64 × 1024 × 1024, the largest accepted size; the second stream
        // is one byte over.
        shadowOf(controller.get().getContentResolver()).registerInputStream(full, stream(67108864L));
        shadowOf(controller.get().getContentResolver()).registerInputStream(over, stream(67108865L));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, full));
        File copy = new File((String) pull(IMPORT, "pullPendingExternalBackupImport").get("filePath"));
        assertEquals(67108864L, copy.length());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, over));
        assertEquals("file_too_large", pull(IMPORT, "pullPendingExternalBackupImport").get("captureError"));
        // The oversized copy is not kept, and the earlier full-size copy went with the pending
        // import it replaced.
        assertEquals(0, importDir().list().length);
    }

    /** length bytes, read lazily into the caller's buffer. */
    private static InputStream stream(long length) {
        // The buffer read reports n bytes without writing them, so only the length is meaningful.
        // For example, with left at 5 a read of 8 returns 5, and the next read returns -1.
        return new InputStream() {
            private long left = length;

            @Override
            public int read() {
                return left-- > 0 ? 0 : -1;
            }

            @Override
            public int read(byte[] buffer, int offset, int count) {
                int n = (int) Math.min(count, left);
                left -= n;
                return n > 0 ? n : -1;
            }
        };
    }
}
