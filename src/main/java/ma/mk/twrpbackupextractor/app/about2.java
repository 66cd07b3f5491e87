/*
 * Builds and shows the About dialog for the settings screen. It puts the about text, with links
 * made clickable, into an inflated layout or a plain TextView, and sets a title made from the
 * about2 string plus the installed version name.
 */
package ma.mk.twrpbackupextractor.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.InflateException;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ma.mk.twrpbackupextractor.R;

public class about2 {

    /**
     * Reads versionName from this package's own PackageInfo and falls back to "Unknown" if the
     * package lookup fails.
     */
    private static String VersionName(Context c) {
        String version;
        try {
            version = c.getPackageManager().getPackageInfo(
                    c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "Unknown";
        }
        return version;
    }
    @SuppressLint("InflateParams")
    public static void Show(SettingsActivity c) {

        SpannableString s = new SpannableString(c.getString(R.string.about));
        View v;
        TextView tv;

        try{
            // The parent comes from findViewById on the activity; when no aboutLayout view is
            // present it is null, and inflate returns the new layout itself.
            v = c.getLayoutInflater().inflate(R.layout.about2, c.findViewById(R.id.aboutLayout));
            tv = v.findViewById(R.id.aboutText);
        }
        catch (InflateException e) {
            // fall back to a plain TextView if the layout cannot be inflated
            tv = new TextView(c);
            v = tv;
        }
        tv.setText(s);
        // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
        // text into tappable links.
        Linkify.addLinks(tv, Linkify.ALL);

        new AlertDialog.Builder(c)
                .setTitle(c.getString(R.string.about2) + " " + VersionName(c))
                .setCancelable(true)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton("OK", null)
                .setView(v)
                .show();

    }

    }
