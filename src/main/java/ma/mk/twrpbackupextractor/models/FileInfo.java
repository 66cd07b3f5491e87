package ma.mk.twrpbackupextractor.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * A file or folder of the list, with its thumbnail once decoded.
 */
public class FileInfo {
    private final File file;
    private Bitmap bitmap;

    public FileInfo(File file) {
        this.file = file;
    }

    public boolean isDirectory() {
        // Each call asks the file system anew; a file removed since listing gives false here and 0
        // from size().
        return file.isDirectory();
    }

    public String path() {
        return file.getAbsolutePath();
    }

    public String name() {
        return file.getName();
    }

    public long size() {
        return file.length();
    }

    public boolean hasCachedBitmap() {
        return bitmap != null;
    }

    /**
     * Decodes the file as an image scaled down by powers of two to about maxSize pixels and keeps
     * it; null when the file is no image.
     */
    public synchronized Bitmap bitmap(int maxSize) {
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path(), options);
            if (options.outWidth <= 0) {
                // No image, as for every backup part: the file is not read a second time.
                return null;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Halves while both sides stay at least maxSize: 4000x3000 with maxSize 500 gives
            // inSampleSize 4, a 1000x750 bitmap.
            while (options.outWidth / (options.inSampleSize * 2) >= maxSize && options.outHeight / (options.inSampleSize * 2) >= maxSize) {
                options.inSampleSize *= 2;
            }
            // A failed decode leaves bitmap null, so the next call tries again.
            bitmap = BitmapFactory.decodeFile(path(), options);
        }
        return bitmap;
    }
}
