/*
 * Formats a byte count for display, dividing by 1024 up to three times to reach KB, MB or GB.
 */
package ma.mk.twrpbackupextractor.utils;

import java.util.Locale;

public class SpaceFormatter {

    public String format(long size) {

        double size2 = size;
        String suffix = "B";
        if (size2 > 1024) {
            size2 = size2 / 1024;
            suffix = "KB";
        }
        if (size2 > 1024) {
            size2 = size2 / 1024;
            suffix = "MB";
        }
        if (size2 > 1024) {
            size2 = size2 / 1024;
            suffix = "GB";
        }
        // Whole values print with no decimals, others with one: 2048 gives 2 KB, 1536 gives 1.5
        // KB, and 1024 stays 1024 B because each test is strict.
        if (size2 % 1 == 0) {
            return String.format(Locale.getDefault(), "%d %s", (long) size2, suffix);
        }
        return String.format(Locale.getDefault(), "%.1f %s", size2, suffix);

    }

}
