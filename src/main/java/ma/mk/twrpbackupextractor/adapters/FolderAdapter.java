/*
 * Binds a list of FileInfo entries to row_file rows and reuses recycled rows. A folder row gets
 * the folder drawable and no size. A file row gets a placeholder background and its formatted
 * size, then asks the ThumbnailLoader for an image. setData replaces the whole contents and sends
 * a single change notification.
 */
package ma.mk.twrpbackupextractor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ma.mk.twrpbackupextractor.R;
import ma.mk.twrpbackupextractor.models.FileInfo;
import ma.mk.twrpbackupextractor.utils.SpaceFormatter;
import ma.mk.twrpbackupextractor.utils.ThumbnailLoader;

/**
 * The rows of a folder: icon, name and, for a file, its size.
 */
public class FolderAdapter extends ArrayAdapter<FileInfo> {
    private final SpaceFormatter spaceFormatter = new SpaceFormatter();
    private final ThumbnailLoader thumbnailLoader;

    public FolderAdapter(Context context) {
        super(context, R.layout.row_file);
        thumbnailLoader = new ThumbnailLoader(context.getResources());
    }

    public void setData(List<FileInfo> list) {
        // With notification off, clear and addAll each skip their own refresh, so the list redraws
        // once, on the explicit call below.
        setNotifyOnChange(false);
        clear();
        addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still carries whatever the earlier binding left on its icon and size, so
        // both branches below reset every field they use.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.row_file, parent, false);
        FileInfo fileInfo = getItem(position);
        ImageView icon = row.findViewById(R.id.icon);
        TextView size = row.findViewById(R.id.size);
        ((TextView) row.findViewById(R.id.name)).setText(fileInfo.name());

        if (fileInfo.isDirectory()) {
            // Clears the placeholder and tag that a file binding may have left. BrowseTest checks
            // that a thumbnail still loading for the row's earlier file does not replace this
            // folder icon.
            icon.setBackground(null);
            icon.setTag(null);
            icon.setImageResource(R.drawable.folder);
            size.setText(null);
        } else {
            // The placeholder shows while, or when, the file decodes to no thumbnail.
            icon.setBackgroundResource(R.drawable.file_placeholder);
            // Drops a thumbnail from the row's earlier file, so that the placeholder background
            // shows through.
            icon.setImageBitmap(null);
            size.setText(spaceFormatter.format(fileInfo.size()));
            thumbnailLoader.load(fileInfo, icon);
        }
        return row;
    }
}
