package ma.mk.twrpbackupextractor.app;

import ma.mk.twrpbackupextractor.R;

/**
 * Shows the terms and conditions.
 */
public class TermsCondition extends PrivacyPolicyActivity {

    @Override
    protected int text() {
        // Only the text differs; the view and its padding come from PrivacyPolicyActivity.
        return R.string.terms_text;
    }
}
