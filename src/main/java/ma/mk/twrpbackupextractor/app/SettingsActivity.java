/*
 * Builds the settings screen from the preferences XML and attaches a click handler to each
 * preference key it finds. Privacy, terms and about open another screen or a dialog, and the
 * more-apps entry opens a store page. The storage entry opens the extraction Output folder in a
 * file manager, and the clear entry empties that folder after the user confirms. When
 * FolderFragment.getExternalSdCardPath reports a card, a dialog offers internal or external
 * storage; the external choice relies on getRemovablePath, which checks each candidate folder with
 * isFileWritable. Several branches also show a StartApp ad, and fonts come from the ViewPump setup
 * in onCreate together with the wrapper in attachBaseContext.
 */
package ma.mk.twrpbackupextractor.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.startapp.sdk.adsbase.SDKAdPreferences;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import ma.mk.twrpbackupextractor.R;
import ma.mk.twrpbackupextractor.fragments.FolderFragment;

import org.apache.commons.io.FileUtils;

public class SettingsActivity extends AppCompatPreferenceActivity {
    String absolutepath;
    /**
     * Ad object bound to this activity; it is used for the loadAd call in the internal-storage
     * branch and for the instance showAd before the clear dialog, while the other branches use the
     * static StartAppAd.showAd.
     */
    private StartAppAd startAppAd = new StartAppAd(SettingsActivity.this);

    @Override

    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // Registers a Calligraphy interceptor that applies the default font to views carrying the
        // fontPath attribute; it only affects contexts wrapped by ViewPumpContextWrapper, which
        // attachBaseContext does.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("SFProDisplay-RegularItalic.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());



        // Starts the ad SDK with the IDs given here and an age preference of 13; the later showAd
        // calls depend on this having run.
        StartAppSDK.init(this, "135001710", "204484057", new SDKAdPreferences().setAge(13), false);
        StartAppAd.disableSplash();

        //noinspection ConstantConditions
        getSupportActionBar().setHomeButtonEnabled(true);
        // Shows the up arrow in the action bar; the ConstantConditions suppression above assumes
        // the action bar is never null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The preferences must be inflated before any findPreference call, or every lookup below
        // returns null and no listener is attached.
        addPreferencesFromResource(R.xml.preferences);

        // Each listener is attached only when its key exists in the XML; returning true from a
        // listener marks the click as handled.
        Preference privacyPref = getPreferenceManager().findPreference("privacy");
        if (privacyPref != null) {
            privacyPref.setOnPreferenceClickListener((Preference pref) -> {
                Intent i = new Intent(SettingsActivity.this, PrivacyPolicyActivity.class);
                startActivity(i);
                return true;
            });
        }

        Preference aboutPref = getPreferenceManager().findPreference("about");
        if (aboutPref != null) {
            aboutPref.setOnPreferenceClickListener((Preference pref) -> {
                // show the about dialog
                about2.Show(SettingsActivity.this);
                return true;
            });
        }

        Preference moreApps = getPreferenceManager().findPreference("wipare");
        if (moreApps != null) {
            moreApps.setOnPreferenceClickListener((Preference pref) -> {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=ma.mk.simpleqrreader")));

                return true;
            });
        }
        Preference terms = getPreferenceManager().findPreference("terms");
        if (terms != null) {
            terms.setOnPreferenceClickListener((Preference pref) -> {
                Intent i = new Intent(SettingsActivity.this, TermsCondition.class);
                startActivity(i);
                return true;
            });
        }
        // Handles opening the Output folder; the clear-folder preference below is registered
        // inside this same null check, so it gets a listener only when the storage preference also
        // exists.
        Preference backupfolder = getPreferenceManager().findPreference("storage");
        if (backupfolder != null) {
            backupfolder.setOnPreferenceClickListener((Preference pref) -> {


                // A non-null card path leads to the internal/external choice dialog; otherwise the
                // else branch opens internal storage directly without asking.
                if (FolderFragment.getExternalSdCardPath() != null) {
                    new AlertDialog.Builder(this)
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle(R.string.backupfolder)
                            .setMessage(getString(R.string.opendirectory2))
                            .setPositiveButton(R.string.internal, (dialog, which) -> {
                                // The internal Output folder sits under the app's data directory
                                // in primary external storage, and the URI is parsed from its
                                // plain path string.
                                Uri myUri = Uri.parse(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/ma.mk.twrpbackupextractor/files/Output/").toString());
                                // On Samsung devices the stock file manager is launched if
                                // installed, in place of the generic chooser below.
                                if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {

                                    // The launch intent is null when the named file-manager
                                    // package is not installed, so control falls through to the
                                    // generic chooser.
                                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.sec.android.app.myfiles");
                                    if (launchIntent != null) {
                                        launchIntent.setData(myUri);
                                        launchIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivity(launchIntent);
                                        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
                                        StartAppAd.showAd(this);
                                        // Returning here skips the chooser, so only one file
                                        // manager is opened.
                                        return;
                                    }// null pointer check in case package name was not found
                                }


                                Intent open = new Intent(Intent.ACTION_VIEW);

                                // The view intent carries the folder URI with a broad application
                                // type, and the chooser lets the user pick the app that handles
                                // it.
                                open.setDataAndType(myUri, "application/*");
                                Intent picker = Intent.createChooser(open, getString(R.string.open));
                                if (picker != null) {
                                    startActivity(picker);
                                    StartAppAd.showAd(this);
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.nosupportedfilemanager), Toast.LENGTH_SHORT).show();
                                    StartAppAd.showAd(this);
                                }
                            })
                            .setNegativeButton(R.string.external, (dialog, which) -> {
                                // getRemovablePath returns null when no card is writable; its path
                                // already ends in a separator, and File drops the double slash.
                                String removablePath = getRemovablePath();
                                if (removablePath == null) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.nocard), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The removable path already ends in a separator, so for example
                                // "/storage/sdcard1/Backups/" becomes the Output folder inside
                                // that Backups directory.
                                Uri myUri = Uri.parse(new File(removablePath + "/Output").toString());
                                if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {


                                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.sec.android.app.myfiles");
                                    if (launchIntent != null) {
                                        launchIntent.setData(myUri);
                                        launchIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivity(launchIntent);

                                        StartAppAd.showAd(this);
                                        return;
                                    }
                                }
                                Intent open = new Intent(Intent.ACTION_VIEW);

                                open.setDataAndType(myUri, "application/*");
                                Intent picker = Intent.createChooser(open, getString(R.string.open));
                                if (picker != null) {
                                    startActivity(picker);
                                    StartAppAd.showAd(this);
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.nosupportedfilemanager), Toast.LENGTH_SHORT).show();
                                    StartAppAd.showAd(this);
                                }
                            })

                            .show();


                } else if (FolderFragment.getExternalSdCardPath() == null) {


                    // Same internal Output folder as in the dialog branch; this path runs when no
                    // card is reported, and it returns true after launching the file manager so
                    // the click still counts as handled.
                    Uri myUri = Uri.parse(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/ma.mk.twrpbackupextractor/files/Output/").toString());
                    if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {


                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.sec.android.app.myfiles");
                        if (launchIntent != null) {
                            launchIntent.setData(myUri);
                            launchIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(launchIntent);

                            StartAppAd.showAd(this);
                            return true;
                        }
                    }
                    Intent open = new Intent(Intent.ACTION_VIEW);

                    open.setDataAndType(myUri, "application/*");
                    Intent picker = Intent.createChooser(open, getString(R.string.open));
                    if (picker != null) {
                        startActivity(picker);
                        StartAppAd.showAd(this);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.nosupportedfilemanager), Toast.LENGTH_SHORT).show();
                        StartAppAd.showAd(this);
                    }

                }


                return true;
            });
            Preference clearfolder = getPreferenceManager().findPreference("clearfolder");
            if (clearfolder != null) {
                clearfolder.setOnPreferenceClickListener((Preference pref) -> {
                    // Only the internal Output folder is cleared; Output folders on a card are not
                    // touched here.
                    File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/ma.mk.twrpbackupextractor/files/Output");
                    // listFiles gives null when the folder is missing or cannot be listed, so
                    // three outcomes follow: null shows empty2, an empty array shows empty, and
                    // any entries lead to the confirmation dialog.
                    File[] list = folder.listFiles();
                    if (list != null) {
                        if (list.length != 0) {

                            // The ad is shown before the confirmation dialog appears, and the
                            // dialog opens whatever the user later answers.
                            startAppAd.showAd();


                            new AlertDialog.Builder(this)
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setTitle(R.string.deletebackups)
                                    .setMessage(getString(R.string.clear2))
                                    .setPositiveButton(R.string.yes2, (dialog, which) -> {
                                        //delete backups

                                        try {
                                            // Removes everything inside Output, subfolders
                                            // included, but keeps Output itself; a failure is
                                            // logged and told in a toast.
                                            FileUtils.cleanDirectory(folder);
                                            Toast.makeText(SettingsActivity.this, R.string.empty3, Toast.LENGTH_LONG).show();


                                        } catch (IOException e) {

                                            e.printStackTrace();
                                            Toast.makeText(SettingsActivity.this, R.string.clearfailed, Toast.LENGTH_LONG).show();
                                        }
                                    })
                                    .setNegativeButton(R.string.no2, (dialog, which) -> {
                                        // do nothing
                                    })
                                    .show();

                        } else {
                            Toast.makeText(SettingsActivity.this, R.string.empty, Toast.LENGTH_LONG).show();
                            StartAppAd.showAd(this);
                        }
                    } else {
                        Toast.makeText(SettingsActivity.this, R.string.empty2, Toast.LENGTH_LONG).show();
                        StartAppAd.showAd(this);
                    }

                    return true;
                });


            }
        }


    }

    /**
     * Returns the first usable card folder, trying the SECONDARY_STORAGE variable, then fixed
     * mount points, then the app's second external files directory; the first two sources return a
     * writable Backups folder, and the last returns the app directory itself.
     */
    public String getRemovablePath() {
        String emulatedPath = null;
        String REMOVABLE_STORAGE = System.getenv("SECONDARY_STORAGE");
        if (REMOVABLE_STORAGE != null) {
            // SECONDARY_STORAGE may list several paths separated by colons, and only the first is
            // used; for example "/storage/sdcard1:/storage/usbdisk" gives
            // "/storage/sdcard1/Backups/".
            emulatedPath = REMOVABLE_STORAGE.split(":")[0] + File.separator + "Backups/";
            File test = new File(emulatedPath);

            // mkdir is true only when it creates the folder, so isDirectory accepts a folder that
            // already existed.
            if (test.mkdir() || test.isDirectory()) {
                if (isFileWritable(emulatedPath)) {
                    return emulatedPath;
                }
            }
            // Clearing the path makes the fixed mount-point checks run whenever the variable's
            // folder was unusable.
            emulatedPath = null;
        }
        if (emulatedPath == null) {
            // Mount points are checked in this order and the first that exists wins, even if a
            // later one is the writable card.
            if (new File("/Removable/MicroSD/").exists()) {
                emulatedPath = "/Removable/MicroSD/";
            } else if (new File("/storage/extSdCard/").exists()) {
                emulatedPath = "/storage/extSdCard/";
            } else if (new File("/storage/sdcard1/").exists()) {
                emulatedPath = "/storage/sdcard1/";
            } else if (new File("/storage/usbcard1/").exists()) {
                emulatedPath = "/storage/usbcard1/";
            } else if (new File("/storage/external_SD/").exists()) {
                emulatedPath = "/storage/external_SD/";
            }

            // If no known mount point exists emulatedPath is still null here, producing the
            // relative "nullBackups/", which is refused.
            emulatedPath = emulatedPath + "Backups/";
            File test = new File(emulatedPath);

            // Requiring an absolute path stops a relative folder from being created in the
            // process's working directory.
            if (test.isAbsolute() && (test.mkdir() || test.isDirectory())) {
                if (isFileWritable(emulatedPath)) {
                    return emulatedPath;
                }
            }
            emulatedPath = null;
        }
        // EXTRA TEST FOR EXTERNAL CARDS NOT RETURNED BY PREVIOUS METHODS
        if (emulatedPath == null) {
            File[] files;
            // Context.getExternalFilesDirs exists only from API 19, so older versions use the
            // compat helper.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                files = ContextCompat.getExternalFilesDirs(SettingsActivity.this, null);
            } else {
                files = getExternalFilesDirs(null);
            }
            // Index 0 is the primary storage directory, so index 1 is the first secondary volume;
            // an entry can be null when that volume is not mounted.
            if (files.length > 1 && files[1] != null) {
                // This path gets no Backups suffix, but a separator is appended so callers can add
                // "/Output" the same way as for the other results.
                return files[1].getAbsolutePath() + File.separator;
            }
        }
        // Reached only when the app-directory check also finds nothing, and then the value is
        // null.
        return emulatedPath;
    }

    /**
     * Probes writability by opening a probe file in the folder read-write and taking an exclusive
     * lock, then deleting the probe; any exception means not writable.
     */
    private boolean isFileWritable(String filePath) {
        try {
            File probe = new File(filePath, ".probe");
            //noinspection IOResourceOpenedButNotSafelyClosed
            RandomAccessFile f = new RandomAccessFile(probe, "rw");
            FileChannel ch = f.getChannel();
            // FileChannel.lock blocks until the exclusive lock is granted; opening with "rw"
            // already fails in a read-only folder.
            FileLock fl = ch.lock();
            fl.release();
            ch.close();
            f.close();
            // The result of delete is not checked, so true depends only on the open and the lock
            // succeeding.
            probe.delete();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here, before onCreate runs, makes inflation go through
        // ViewPump so the font interceptor can act.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onResume() {
        super.onResume();

    }

}
