/*
 * Start screen. It starts the ad SDK and asks for storage permissions when write access is
 * missing. On a fresh start it shows a FolderFragment for the external storage root. addFragment
 * replaces the shown folder in the activity's content frame. Its single menu item opens
 * SettingsActivity.
 */
package ma.mk.twrpbackupextractor.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.startapp.sdk.adsbase.SDKAdPreferences;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;

import ma.mk.twrpbackupextractor.R;
import ma.mk.twrpbackupextractor.fragments.FolderFragment;

/**
 * Start screen: browses the external storage directory, one FolderFragment per folder.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Built when the activity object is constructed, with the activity as its context.
     */
    public StartAppAd startAppAd = new StartAppAd(MainActivity.this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SDK setup runs before anything else on the screen; the splash call that follows turns
        // off the SDK's start splash.
        StartAppSDK.init(this, "135001710", "204484057", new SDKAdPreferences().setAge(13), false);
        StartAppAd.disableSplash();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Both read and write are requested, but only the write grant is checked above.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        // A recreated activity gets its fragments back from the FragmentManager.
        if (savedInstanceState == null) {
            // The root folder is not put on the back stack, so Back from it leaves the activity.
            addFragment(FolderFragment.newInstance(Environment.getExternalStorageDirectory().getAbsolutePath()), false);
        }
    }

    /**
     * Shows the folder in place of the current one; on the back stack, Back returns to the
     * folder before.
     */
    public void addFragment(FolderFragment fragment, boolean addToBackStack) {
        // android.R.id.content is the activity's own content frame, so no layout is inflated for
        // the folders.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // commit is asynchronous; the transaction runs on a later main-thread pass, which the
        // tests reach by idling the main looper.
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selected item opens settings, which holds while onCreateOptionsMenu adds its
        // single item.
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }
}
