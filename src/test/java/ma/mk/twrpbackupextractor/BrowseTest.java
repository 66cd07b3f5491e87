package ma.mk.twrpbackupextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import ma.mk.twrpbackupextractor.app.MainActivity;
import ma.mk.twrpbackupextractor.app.SettingsActivity;
import ma.mk.twrpbackupextractor.models.FileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Test
    public void startListsFoldersAndBackupParts() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Backups").mkdirs();
        Files.write(new File(root, "boot.ext4.win").toPath(), new byte[2048]);

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Backups", ((FileInfo) list.getItemAtPosition(0)).name());
        assertEquals("boot.ext4.win", ((FileInfo) list.getItemAtPosition(1)).name());
    }
}
