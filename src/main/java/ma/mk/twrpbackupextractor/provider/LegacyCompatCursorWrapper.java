/*
 * Wraps a provider cursor so that readers of the legacy MediaStore columns find them. The
 * constructor appends each missing name after the wrapped cursor's own names and keeps its index.
 * The overrides answer those indices themselves and pass every other index to the wrapped cursor.
 * Added columns therefore start at the wrapped cursor's column count.
 */
package ma.mk.twrpbackupextractor.provider;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Passes the wrapped cursor through and, where it lacks them, adds the legacy columns "_data"
 * (always null: no file path is handed out) and "mime_type" (from the display name's extension).
 */
public class LegacyCompatCursorWrapper extends CursorWrapper {
    /**
     * Holds the wrapped cursor's names in their order, followed by the added ones.
     */
    private final String[] columnNames;
    /**
     * -1 when the wrapped cursor has its own _data column. Otherwise this is the index just past
     * its columns: with display name and size, _data is 2 and mime_type 3, making the four columns
     * ProviderTest counts.
     */
    private final int dataIndex;
    private final int mimeTypeIndex;

    public LegacyCompatCursorWrapper(Cursor cursor) {
        super(cursor);
        List<String> names = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
        dataIndex = addMissing(names, MediaStore.MediaColumns.DATA);
        mimeTypeIndex = addMissing(names, MediaStore.MediaColumns.MIME_TYPE);
        columnNames = names.toArray(new String[0]);
    }

    /** Adds the column when absent and gives its index, or -1 when the wrapped cursor has it. */
    private static int addMissing(List<String> names, String name) {
        // A name the wrapped cursor already has is left to that cursor, so its value is never
        // overridden.
        if (names.contains(name)) {
            return -1;
        }
        names.add(name);
        return names.size() - 1;
    }

    private boolean isAdded(int columnIndex) {
        // Both indices may be -1, so the sign check keeps -1 from matching an absent added column.
        return columnIndex >= 0 && (columnIndex == dataIndex || columnIndex == mimeTypeIndex);
    }

    private String mimeType() {
        // Asks the wrapped cursor directly, so the name comes from the current row of the
        // underlying data.
        int nameIndex = super.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        String name = nameIndex < 0 ? null : super.getString(nameIndex);
        // A name with no dot, such as "README", has no extension and gets no MIME type.
        if (name == null || name.lastIndexOf('.') < 0) {
            return null;
        }
        // Takes the part after the last dot: "archive.tar.GZ" gives "gz". Locale.ROOT keeps
        // lowercasing the same whatever the device locale.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String[] getColumnNames() {
        // Returns a copy, so a caller's change to the array cannot alter this cursor's columns.
        return columnNames.clone();
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    @Override
    public int getColumnIndex(String columnName) {
        int index = Arrays.asList(columnNames).indexOf(columnName);
        // Only an added column is resolved here; every other name is looked up by the wrapped
        // cursor, as it would be without the wrapper.
        return isAdded(index) ? index : super.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        int index = getColumnIndex(columnName);
        // The wrapper's own lookup decides, so an added column counts as present even though the
        // wrapped cursor would throw for it.
        if (index < 0) {
            throw new IllegalArgumentException("column '" + columnName + "' does not exist");
        }
        return index;
    }

    @Override
    public int getType(int columnIndex) {
        if (columnIndex == dataIndex) {
            return FIELD_TYPE_NULL;
        } else if (columnIndex == mimeTypeIndex) {
            // Worked out again on each call from the current row's display name, so its answer
            // follows the cursor's position.
            return mimeType() == null ? FIELD_TYPE_NULL : FIELD_TYPE_STRING;
        }
        return super.getType(columnIndex);
    }

    @Override
    public boolean isNull(int columnIndex) {
        // For added columns, null-ness follows getType: _data is always null, and mime_type is
        // null when the extension maps to no type.
        return isAdded(columnIndex) ? getType(columnIndex) == FIELD_TYPE_NULL : super.isNull(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        if (columnIndex == dataIndex) {
            return null;
        } else if (columnIndex == mimeTypeIndex) {
            return mimeType();
        }
        return super.getString(columnIndex);
    }
}
