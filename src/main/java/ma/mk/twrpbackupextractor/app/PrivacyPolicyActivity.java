/*
 * Shows a string resource as the whole screen, in a padded TextView built in code; a subclass
 * chooses the resource by overriding text().
 */
package ma.mk.twrpbackupextractor.app;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ma.mk.twrpbackupextractor.R;

/**
 * Shows the privacy policy.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // The padding is in raw pixels, 32 on each side, and is not scaled for density.
        text.setPadding(32, 32, 32, 32);
        text.setText(text());
        setContentView(text);
    }

    /** The string resource shown; TermsCondition shows its own. */
    protected int text() {
        return R.string.privacy_text;
    }
}
