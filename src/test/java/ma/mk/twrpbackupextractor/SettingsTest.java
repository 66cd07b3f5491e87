/*
 * Robolectric tests for the settings screen. Each test taps a preference by its key and checks
 * what results: a started intent, a dialog, a toast, or changes to files under the app's Output
 * folder. JUnit builds a new instance for each test, so every test gets a freshly set-up activity.
 * Intents started by the activity queue up in Robolectric and are read back in order with
 * nextStarted.
 */
package ma.mk.twrpbackupextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import ma.mk.twrpbackupextractor.app.PrivacyPolicyActivity;
import ma.mk.twrpbackupextractor.app.SettingsActivity;
import ma.mk.twrpbackupextractor.app.TermsCondition;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
    /**
     * Expected default Output location. The storage test compares intent data against this path
     * string, and the clear-folder test creates and fills the folder here.
     */
    private final File output = new File(Environment.getExternalStorageDirectory(), "Android/data/ma.mk.twrpbackupextractor/files/Output");

    private void click(String key) {
        Preference preference = activity.getPreferenceScreen().findPreference(key);
        preference.performClick(activity.getPreferenceScreen());
        // Runs work posted to the main looper, so the dialog, toast or started activity from the
        // click exists before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the Output folder row and answers External. */
    private void openStorageOnExternal() {
        click("storage");
        ExtractTest.chooseExternal();
    }

    private Intent nextStarted() {
        // Robolectric removes the intent it returns, so each call yields the next started
        // activity, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String shownText(Class<? extends Activity> type, Intent intent) {
        // Builds and sets up the target activity with the captured intent, then treats the first
        // child of the content frame as a TextView. This assumes the page shows its text as that
        // single root view.
        ViewGroup content = Robolectric.buildActivity(type, intent).setup().get().findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void privacyAndTermsOpenTheirPages() {
        click("privacy");
        Intent privacy = nextStarted();
        assertEquals(PrivacyPolicyActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals(activity.getString(R.string.privacy_text), shownText(PrivacyPolicyActivity.class, privacy));

        click("terms");
        Intent terms = nextStarted();
        assertEquals(TermsCondition.class.getName(), terms.getComponent().getClassName());
        assertEquals(activity.getString(R.string.terms_text), shownText(TermsCondition.class, terms));
    }

    @Test
    public void aboutShowsVersionAndLink() {
        click("about");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        // Only the suffix of the title is checked, so any app-name prefix passes as long as the
        // title ends in " 1.0".
        assertTrue(title.getText().toString().endsWith(" 1.0"));
        TextView about = dialog.findViewById(R.id.aboutText);
        URLSpan[] links = about.getUrls();
        // Only the first link in the about text is verified.
        assertEquals("https://play.google.com/store/apps/details?id=ma.mk.twrpbackupextractor", links[0].getURL());
    }

    @Test
    public void wipareOpensTheStoreListing() {
        click("wipare");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=ma.mk.simpleqrreader"), view.getData());
    }

    @Test
    public void storageOpensTheOutputFolderInAChooser() {
        click("storage");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The intent data holds the plain folder path, with no URI scheme, so its string equals
        // output.getPath().
        assertEquals(output.getPath(), open.getData().toString());
        assertEquals("application/*", open.getType());
    }

    @Test
    @Config(shadows = ExtractTest.ShadowContextWithUnmountedCard.class)
    public void externalOptionOpensTheCardsOutputOrSaysThereIsNone() throws Exception {
        // Case one: with a directory at this known card path, the external option opens
        // Backups/Output beneath it.
        File card = new File("/storage/extSdCard");
        assertTrue(card.mkdirs());
        try {
            openStorageOnExternal();
            Intent open = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("/storage/extSdCard/Backups/Output", open.getData().toString());
        } finally {
            // Removed in finally so the second case, and later tests, do not see this card.
            FileUtils.deleteDirectory(card);
        }

        // Case two: a card directory at an unrecognized path starts nothing and shows the nocard
        // toast instead.
        File unknownCard = new File("/storage/settings-test-card");
        assertTrue(unknownCard.mkdirs());
        try {
            openStorageOnExternal();
            assertEquals(null, nextStarted());
            assertEquals(activity.getString(R.string.nocard), ShadowToast.getTextOfLatestToast());
        } finally {
            unknownCard.delete();
        }
    }

    @Test
    public void clearFolderEmptiesOutputAfterYes() throws Exception {
        // Three states are covered in order. A missing folder gives empty2, an existing empty
        // folder gives empty, and a folder with content asks for confirmation.
        click("clearfolder");
        assertEquals(activity.getString(R.string.empty2), ShadowToast.getTextOfLatestToast());

        output.mkdirs();
        click("clearfolder");
        assertEquals(activity.getString(R.string.empty), ShadowToast.getTextOfLatestToast());

        new File(output, "system/etc").mkdirs();
        Files.write(new File(output, "system/etc/hosts").toPath(), new byte[]{1});
        Files.write(new File(output, "boot.img").toPath(), new byte[]{1});
        click("clearfolder");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Declining keeps both top-level entries, the system directory and boot.img.
        assertEquals(2, output.list().length);

        click("clearfolder");
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming deletes the contents, nested ones included, but leaves the Output folder
        // itself in place.
        assertTrue(output.isDirectory());
        assertEquals(0, output.list().length);
        assertEquals(activity.getString(R.string.empty3), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upArrowGoesBack() {
        ArrayList<View> up = new ArrayList<>();
        // Finds the action bar's Up button by its appcompat content description, then checks that
        // clicking it finishes the activity.
        activity.getWindow().getDecorView().findViewsWithText(up, activity.getString(androidx.appcompat.R.string.abc_action_bar_up_description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        up.get(0).performClick();
        assertTrue(activity.isFinishing());
    }
}
