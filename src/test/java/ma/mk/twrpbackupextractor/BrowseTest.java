/*
 * Robolectric tests of browsing. Each test starts MainActivity on a prepared external storage root
 * and checks which entries the folder list shows and in what order. They also cover row contents,
 * a reused row that must keep its folder icon while a file thumbnail arrives late, walking into a
 * folder and back, swipe refresh, the settings menu, and SpaceFormatter's scaling.
 */
package ma.mk.twrpbackupextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import ma.mk.twrpbackupextractor.adapters.FolderAdapter;
import ma.mk.twrpbackupextractor.app.MainActivity;
import ma.mk.twrpbackupextractor.app.SettingsActivity;
import ma.mk.twrpbackupextractor.models.FileInfo;
import ma.mk.twrpbackupextractor.utils.SpaceFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Reads the adapter's items through the ListView, so no row needs to be laid out.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((FileInfo) list.getItemAtPosition(i)).name());
        }
        return names;
    }

    /**
     * Creates folder B and writes each named file as 1536 zero bytes, a size the row should show
     * as "1.5 KB".
     */
    private static MainActivity startWith(String... files) throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "B").mkdirs();
        for (String name : files) {
            Files.write(new File(root, name).toPath(), new byte[1536]);
        }
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Runs the pending fragment transaction and the posted work, so the list is filled before
        // the test checks it.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void listsFoldersThenBackupPartsAndWalksIntoFoldersAndBack() throws Exception {
        MainActivity activity = startWith("a.ext4.win", "C.f2fs.win000", "notes.txt");
        ListView list = activity.findViewById(R.id.list);
        // Folders come first, then the backup parts in the order created, and notes.txt is left
        // out.
        assertEquals(List.of("B", "a.ext4.win", "C.f2fs.win000"), names(list));

        // Without a layout pass the ListView creates no child rows, and getChildAt would return
        // null.
        list.layout(0, 0, 480, 800);
        View fileRow = list.getChildAt(1);
        assertEquals("a.ext4.win", ((TextView) fileRow.findViewById(R.id.name)).getText().toString());
        assertEquals("1.5 KB", ((TextView) fileRow.findViewById(R.id.size)).getText().toString());
        assertTrue(((ImageView) fileRow.findViewById(R.id.icon)).getBackground() != null);
        assertTrue(((ImageView) list.getChildAt(0).findViewById(R.id.icon)).getDrawable() != null);

        // A row is reused for a file, then at once for a folder, while the thumbnail workers are
        // busy: the file's late thumbnail must not replace the folder icon.
        File root = Environment.getExternalStorageDirectory();
        FolderAdapter adapter = new FolderAdapter(activity);
        adapter.setData(List.of(new FileInfo(new File(root, "B")), new FileInfo(new File(root, "a.ext4.win"))));
        // Reaches the loader's worker pool by reflection, so the test can hold thumbnail work
        // back.
        ExecutorService thumbnails = ReflectionHelpers.getField(ReflectionHelpers.getField(adapter, "thumbnailLoader"), "threadPool");
        CountDownLatch busy = new CountDownLatch(1);
        // Ten tasks blocking on the latch are queued ahead of the thumbnail request, so it runs
        // only after the row has been rebound.
        for (int i = 0; i < 10; i++) {
            thumbnails.submit(() -> busy.await(10, TimeUnit.SECONDS));
        }
        // Binds row 0 to the file at position 1, then rebinds that same View to folder B at
        // position 0.
        ImageView icon = adapter.getView(0, adapter.getView(1, list.getChildAt(0), list), list).findViewById(R.id.icon);
        ShadowLooper.idleMainLooper();
        Bitmap folderIcon = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        // Frees the blockers, then waits until every queued task, the thumbnail request included,
        // has run.
        busy.countDown();
        thumbnails.shutdown();
        assertTrue(thumbnails.awaitTermination(10, TimeUnit.SECONDS));
        // Runs anything the thumbnail task posted to the main thread before checking that the
        // folder bitmap is still in place.
        ShadowLooper.idleMainLooper();
        assertSame(folderIcon, ((BitmapDrawable) icon.getDrawable()).getBitmap());

        // B is empty, so opening it shows the no-items label and hides the list.
        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.label_noItems).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.list).getVisibility());

        // Back pops the folder transaction, and the root list returns with the same entries.
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("B", "a.ext4.win", "C.f2fs.win000"), names(activity.findViewById(R.id.list)));
    }

    @Test
    public void swipeRefreshShowsPartsAddedSince() throws Exception {
        MainActivity activity = startWith("a.ext4.win");
        // Written after the list was first loaded, so it can appear only through refresh.
        Files.write(new File(Environment.getExternalStorageDirectory(), "d.ext4.win001").toPath(), new byte[1]);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // Calls the refresh listener found by reflection instead of swiping. The assertion follows
        // without idling the looper, so the list must be updated inside onRefresh.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertEquals(List.of("B", "a.ext4.win", "d.ext4.win001"), names(activity.findViewById(R.id.list)));
    }

    @Test
    public void menuOpensSettingsWithItsActionBar() throws Exception {
        MainActivity activity = startWith();
        // The menu is read from appcompat's toolbar, whose id is action_bar.
        Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertEquals("Settings", menu.getItem(0).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // Starting SettingsActivity from the captured intent checks that the delegate-backed
        // action bar exists and shows.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        assertTrue(settings.getSupportActionBar().isShowing());
    }

    @Test
    public void spaceFormatterScalesBy1024() {
        SpaceFormatter formatter = new SpaceFormatter();
        // Exactly 1024 bytes stays in B; KB starts above it. Whole values drop the decimal, so
        // 2048 gives "2 KB", while 1536 gives "1.5 KB".
        assertEquals("1024 B", formatter.format(1024));
        assertEquals("1.5 KB", formatter.format(1536));
        assertEquals("2 KB", formatter.format(2048));
        assertEquals("3 MB", formatter.format(3L * 1024 * 1024));
        assertEquals("1.5 GB", formatter.format(1536L * 1024 * 1024));
    }
}
