/*
 * Robolectric tests of extraction. Each test writes a tar backup, plain or gzip, to external
 * storage and taps it on MainActivity's list. It then checks the files written under an Output
 * folder, the success dialog's open intent, and where output goes when a card is present. It also
 * checks the failure messages for broken, short or missing input.
 */
package ma.mk.twrpbackupextractor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import ma.mk.twrpbackupextractor.app.MainActivity;
import ma.mk.twrpbackupextractor.fragments.FolderFragment;
import ma.mk.twrpbackupextractor.models.FileInfo;
import ma.mk.twrpbackupextractor.models.untar;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExtractTest {
    /**
     * Each file entry of the test tar holds these 18 bytes, which are compared after extraction.
     */
    private static final byte[] CONTENT = "system image bytes".getBytes(StandardCharsets.UTF_8);

    private final File storage = Environment.getExternalStorageDirectory();
    /**
     * Tests that create no card directory expect extraction here without answering any storage
     * question.
     */
    private final File output = new File(storage, "Android/data/ma.mk.twrpbackupextractor/files/Output");

    /** A tar with a folder entry, a file in it and an entry that leaves the destination. */
    private static void writeTar(OutputStream out) throws Exception {
        // Closing the stream finishes the archive with its end-of-archive records.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(out)) {
            tar.putArchiveEntry(new TarArchiveEntry("data/"));
            tar.closeArchiveEntry();
            // Relative to the extraction folder Output/<name>, "../escape" lands at Output/escape,
            // and assertExtractedAndOpened checks that no file appears there.
            for (String name : new String[]{"data/file.bin", "../escape"}) {
                TarArchiveEntry entry = new TarArchiveEntry(name);
                entry.setSize(CONTENT.length);
                tar.putArchiveEntry(entry);
                tar.write(CONTENT);
                tar.closeArchiveEntry();
            }
        }
    }

    private File backup(String name, boolean gzip) throws Exception {
        File file = new File(storage, name);
        // With gzip, the tar bytes are compressed on their way to the file, and closing the outer
        // stream closes both.
        try (OutputStream out = gzip ? new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file)) {
            writeTar(out);
        }
        return file;
    }

    /** Taps the row of the given file on the start screen. */
    private static MainActivity tap(String name) throws Exception {
        // Granting both permissions up front keeps MainActivity from raising its permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((FileInfo) list.getItemAtPosition(i)).name().equals(name)) {
                // Clicks every row whose name matches, which is one row for the unique names used
                // here.
                shadowOf(list).performItemClick(i);
            }
        }
        return activity;
    }

    /** Answers the storage question with External. */
    static void chooseExternal() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted, so the extraction has started when this returns.
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the AsyncTasks started so far, then runs their onPostExecute. */
    private static void finishExtraction() throws Exception {
        // AsyncTask's serial executor runs tasks one at a time in queue order, so this no-op
        // finishes only after the tasks queued before it.
        FutureTask<Void> barrier = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(barrier);
        barrier.get(30, TimeUnit.SECONDS);
        // Idling then runs the onPostExecute work those tasks posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    private void assertExtractedAndOpened(MainActivity activity, File folder, String name) throws Exception {
        finishExtraction();
        // Extraction goes into a folder named after the backup file and keeps the tar's inner
        // paths.
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(folder, name + "/data/file.bin").toPath()));
        assertFalse(new File(folder, "escape").exists());

        AlertDialog success = (AlertDialog) ShadowDialog.getLatestDialog();
        // The success dialog's positive button starts a chooser around an intent for the extracted
        // folder.
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(new File(output, name).getPath(), open.getData().toString());
        assertEquals("application/*", open.getType());
    }

    @Test
    public void tapExtractsPlainTarIntoOutputAndOffersToOpenIt() throws Exception {
        backup("system.ext4.win", false);
        MainActivity activity = tap("system.ext4.win");
        assertExtractedAndOpened(activity, output, "system.ext4.win");
    }

    @Test
    public void tapExtractsGzipTarIntoOutputAndOffersToOpenIt() throws Exception {
        backup("data.f2fs.win000", true);
        MainActivity activity = tap("data.f2fs.win000");
        assertExtractedAndOpened(activity, output, "data.f2fs.win000");
    }

    /**
     * Robolectric's ContextImpl gives a single external files directory; a device with a card
     * gives one for each volume, as the platform builds them from ShadowEnvironment's dirs.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowContextWithCard extends ShadowContextImpl {
        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // Builds one app files directory for each directory registered through
            // ShadowEnvironment.addExternalDir, the way a device with a card reports them.
            return Environment.buildExternalStorageAppFilesDirs(RuntimeEnvironment.getApplication().getPackageName());
        }
    }

    @Test
    @Config(shadows = ShadowContextWithCard.class)
    public void withACardTheExternalChoiceExtractsUnderTheRemovablePath() throws Exception {
        File card = new File("/storage/extract-test-card");
        // The card directory has to exist for this case; it is removed in the finally block.
        assertTrue(card.mkdirs());
        try {
            // getExternalFilesDirs(null) gives these two; the second is on the card.
            ShadowEnvironment.addExternalDir("primary");
            File removable = ShadowEnvironment.addExternalDir("removable");
            backup("system.ext4.win", false);
            MainActivity activity = tap("system.ext4.win");
            chooseExternal();
            finishExtraction();

            // Index 1 is the second registered directory, the removable one, and the path check
            // confirms the output went there.
            File extracted = new File(activity.getExternalFilesDirs(null)[1], "Output/system.ext4.win/data/file.bin");
            assertTrue(extracted.getPath().startsWith(removable.getPath()));
            assertArrayEquals(CONTENT, Files.readAllBytes(extracted.toPath()));
        } finally {
            card.delete();
        }
    }

    @Test
    public void aFixedMountPointIsTakenForExternalOutput() throws Exception {
        // A card at this fixed mount point gets its output under Backups/Output/<name>, not under
        // the app files path.
        File card = new File("/storage/extSdCard");
        assertTrue(card.mkdirs());
        try {
            backup("system.ext4.win", false);
            tap("system.ext4.win");
            chooseExternal();
            finishExtraction();
            assertArrayEquals(CONTENT, Files.readAllBytes(new File(card, "Backups/Output/system.ext4.win/data/file.bin").toPath()));
        } finally {
            FileUtils.deleteDirectory(card);
        }
    }

    /** A card whose volume is unmounted: its external files directory is null. */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowContextWithUnmountedCard extends ShadowContextImpl {
        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // The platform gives a null entry for a volume that is not mounted; here it stands in
            // the second, card, position.
            return new File[]{new File(Environment.getExternalStorageDirectory(), "Android/data/ma.mk.twrpbackupextractor/files"), null};
        }
    }

    @Test
    @Config(shadows = ShadowContextWithUnmountedCard.class)
    public void withoutAWritableCardTheExternalChoiceSaysSo() throws Exception {
        File card = new File("/storage/extract-test-card");
        assertTrue(card.mkdirs());
        try {
            backup("system.ext4.win", false);
            MainActivity activity = tap("system.ext4.win");
            chooseExternal();
            // Choosing External with only an unmounted card must end with the nocard message.
            assertFailureReported(activity, R.string.nocard);
        } finally {
            card.delete();
        }
    }

    /** Lets the extraction finish, then checks that the message, and no success, was shown. */
    private static void assertFailureReported(MainActivity activity, int message) throws Exception {
        finishExtraction();
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
        // The shared progress dialog must be closed, and no AlertDialog, so no success dialog, may
        // be the latest one.
        assertFalse(FolderFragment.dlg.isShowing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Clearing the toasts lets the next check in the same test see only its own message.
        ShadowToast.reset();
    }

    @Test
    public void brokenOrMissingBackupsReportAFailure() throws Exception {
        // A tar cut off inside its file's data.
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        writeTar(tar);
        // Tar headers take 512 bytes each: the "data/" header plus the file header make 1024, so
        // 1034 bytes cut the file's data after 10 of its 18 bytes.
        Files.write(new File(storage, "system.ext4.win").toPath(), Arrays.copyOf(tar.toByteArray(), 1034));
        assertFailureReported(tap("system.ext4.win"), R.string.failed);

        // A gzip header cut off after its first four bytes.
        Files.write(new File(storage, "data.f2fs.win").toPath(), new byte[]{0x1f, (byte) 0x8b, 8, 0});
        MainActivity activity = tap("data.f2fs.win");
        assertFailureReported(activity, R.string.failed);

        // The dialog is shown first so the check can see that the failed task closed it.
        FolderFragment.dlg.show();
        // The task is run directly on a path that does not exist, writing to the Output folder.
        new untar(new File(storage, "gone.ext4.win").getPath(), FolderFragment.dlg, activity).execute(output.getPath());
        assertFailureReported(activity, R.string.failed);
    }

    @Test
    public void shortFilesStartNothingAndCountsSkipFolders() throws Exception {
        File tooShort = new File(storage, "boot.ext4.win");
        // A 3-byte file is too short to start anything, so there is neither an output folder nor a
        // dialog.
        Files.write(tooShort.toPath(), new byte[]{1, 2, 3});
        tap("boot.ext4.win");
        finishExtraction();
        assertFalse(new File(output, "boot.ext4.win").exists());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        File tar = backup("system.ext4.win", false);
        // The tar has three entries, but the "data/" folder entry is not counted. Counting needs
        // neither a dialog nor an activity.
        assertEquals(2, new untar(tar.getPath(), null, null).getFileCount());
    }
}
