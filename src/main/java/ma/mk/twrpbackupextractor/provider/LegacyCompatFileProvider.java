/*
 * Shares files like the support library's FileProvider, but passes every query result through
 * LegacyCompatCursorWrapper before returning it.
 */
package ma.mk.twrpbackupextractor.provider;

import android.database.Cursor;
import android.net.Uri;

import androidx.core.content.FileProvider;

public class LegacyCompatFileProvider extends FileProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return new LegacyCompatCursorWrapper(super.query(uri, projection, selection, selectionArgs, sortOrder));
    }

}
