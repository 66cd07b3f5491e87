package ma.mk.twrpbackupextractor.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ma.mk.twrpbackupextractor.R;
import ma.mk.twrpbackupextractor.models.FileInfo;

public class ThumbnailLoader {

    /**
     * The target size is in density-independent pixels and becomes physical pixels in the
     * constructor.
     */
    private static final int MAX_DP = 24;

    private final int maxSize;
    private final ExecutorService threadPool;

    public ThumbnailLoader(Resources resources) {
        maxSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_DP, resources.getDisplayMetrics());
        // Ten workers decode thumbnails in parallel; the pool is never shut down.
        threadPool = Executors.newFixedThreadPool(10);
    }

    public void load(FileInfo fileInfo, ImageView target) {
        // The view remembers the file it shows now; a row reused for a folder clears this.
        target.setTag(fileInfo);
        if (fileInfo.hasCachedBitmap()) {
            // A cached bitmap is set straight away, with no fade.
            target.setImageBitmap(fileInfo.bitmap(maxSize));
        } else {
            threadPool.submit(() -> {
               Bitmap bitmap = fileInfo.bitmap(maxSize);
               // The bitmap is applied on the UI thread, unless the view was recycled for another
               // row while it loaded.
               target.post(() -> {
                   if (target.getTag() != fileInfo) {
                       return;
                   }
                   target.setImageBitmap(bitmap);
                   Animation fadeIn = AnimationUtils.loadAnimation(target.getContext(), R.anim.fadein);
                   target.startAnimation(fadeIn);
               });
            });
        }
    }

}
