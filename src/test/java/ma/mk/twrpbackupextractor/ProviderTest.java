/*
 * Queries a FileProvider URI for a file under external storage and checks the one-row cursor it
 * returns. The row should hold the openable display name and size, plus the legacy _data column,
 * which reads as null, and mime_type, which comes from the name's extension.
 */
package ma.mk.twrpbackupextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    @Test
    public void sharedFileAnswersTheLegacyColumns() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file lies under Output, a path the provider's configuration has to cover for
        // getUriForFile to succeed.
        File file = new File(Environment.getExternalStorageDirectory(), "Output/notes.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});

        Uri uri = FileProvider.getUriForFile(context, "ma.mk.twrpbackupextractor.provider", file);
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            // Four columns: display name and size from the provider, plus _data and mime_type
            // appended after them.
            assertEquals(4, cursor.getColumnCount());
            assertEquals("notes.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            int data = cursor.getColumnIndex("_data");
            assertEquals("_data", cursor.getColumnName(data));
            assertTrue(cursor.isNull(data));
            assertNull(cursor.getString(data));
            // getColumnIndexOrThrow finds the appended column instead of throwing, and the .txt
            // extension maps to text/plain.
            assertEquals("text/plain", cursor.getString(cursor.getColumnIndexOrThrow("mime_type")));
        }
    }
}
