/*
 * Sets the unlock pattern by asking for it twice. The first drawing is held in firstPattern, and a
 * matching second drawing is committed. A mismatch starts over. Two extras decide whether saving
 * also makes pattern the lock type and whether the app then goes on to MainActivity.
 */
package app.lock.app.patternlockactivities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import app.lock.app.activities.Activity_Settings;
import app.lock.app.activities.MainActivity;
import app.lock.app.utils.AppConstants;
import app.lock.tm.R;

public class Set_Pattern_Activity extends AppCompatActivity {
    /**
     * Empty means the next drawing is taken as the first one.
     */
    String firstPattern = "";
    TextView infoText;
    PatternView patternView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Activity_Settings.applyTheme(this);
        setContentView(R.layout.activity_pattern);
        setTitle("Set Pattern");
        infoText = (TextView) findViewById(R.id.textViewPatternInfo);
        infoText.setText("Draw an unlock pattern");
        patternView = (PatternView) findViewById(R.id.patternView);
        patternView.setOnPatternListener(new PatternView.OnPatternListener() {
            @Override
            public void onPatternDrawn(String pattern) {
                // Cleared on every report so that each stage starts on an empty grid.
                patternView.clearPattern();
                if (firstPattern.equals("")) {
                    firstPattern = pattern;
                    infoText.setText("Draw the pattern again to confirm");
                    return;
                }
                if (!firstPattern.equals(pattern)) {
                    // A mismatch discards the first drawing as well, so both drawings must be made
                    // again.
                    firstPattern = "";
                    infoText.setText("The patterns do not match. Draw an unlock pattern");
                    return;
                }
                SharedPreferences.Editor edit = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE).edit();
                edit.putString(AppConstants.PATTERN, pattern);
                // Set only when this screen was opened as the chosen lock type. A plain change of
                // pattern keeps the current lock type.
                if (getIntent().getBooleanExtra(AppConstants.LOCK_TYPE, false)) {
                    edit.putString(AppConstants.LOCK_TYPE, "pattern");
                }
                // Pattern and lock type are written in one synchronous commit, so
                // Activity_Settings reads both updated in its onResume.
                edit.commit();
                Toast.makeText(Set_Pattern_Activity.this, "Pattern saved", Toast.LENGTH_SHORT).show();
                // Opened by Activity_Navigation (no pattern yet) the app goes on to its main screen;
                // opened from Activity_Settings it goes back there.
                if (!getIntent().getBooleanExtra("FROM_SETTINGS", false)) {
                    startActivity(new Intent(Set_Pattern_Activity.this, MainActivity.class));
                }
                finish();
            }
        });
    }
}
