package ma.mk.twrpbackupextractor.app;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ma.mk.twrpbackupextractor.R;

/**
 * Shows the terms and conditions.
 */
public class TermsCondition extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(R.string.terms_text);
        setContentView(text);
    }
}
