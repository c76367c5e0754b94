/*
 * Pattern counterpart of Activity_Login. It reads the same extras, compares the drawn pattern
 * string with the stored one, and on a match unlocks through Activity_Login.unlock. A mismatch
 * shows a toast, clears the grid and takes a break-in photo. Back goes to the home screen while a
 * locked app is being guarded.
 */
package app.lock.app.patternlockactivities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import app.lock.app.activities.Activity_Alerts;
import app.lock.app.activities.Activity_Login;
import app.lock.app.activities.Activity_Settings;
import app.lock.app.utils.AppConstants;
import app.lock.tm.R;

public class Confirm_Pattern_Activity extends AppCompatActivity {
    PatternView patternView;
    SharedPreferences sharedPreferences;
    String str_AppName = "";
    String str_Data = "";
    String str_PackageName = "";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Activity_Settings.applyTheme(this);
        setContentView(R.layout.activity_pattern);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            str_Data = extras.getString("DATA");
            str_AppName = extras.getString("APP_NAME");
            str_PackageName = extras.getString("APP_PACKAGE_NAME");
        }
        sharedPreferences = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);
        TextView infoText = (TextView) findViewById(R.id.textViewPatternInfo);
        if (str_AppName != null && !str_AppName.equals("")) {
            infoText.setText("Draw your pattern to open " + str_AppName);
        } else {
            infoText.setText("Draw your pattern");
        }
        patternView = (PatternView) findViewById(R.id.patternView);
        patternView.setOnPatternListener(new PatternView.OnPatternListener() {
            @Override
            public void onPatternDrawn(String pattern) {
                // The two values are compared as PatternView's dash-joined cell strings, so order
                // matters: "0-4-8" matches a stored "0-4-8", but "8-4-0" does not.
                if (pattern.equals(sharedPreferences.getString(AppConstants.PATTERN, ""))) {
                    Activity_Login.unlock(Confirm_Pattern_Activity.this, str_PackageName);
                    return;
                }
                Toast.makeText(Confirm_Pattern_Activity.this, "Wrong pattern", Toast.LENGTH_SHORT).show();
                // Cleared so that the next stroke starts on an empty grid.
                patternView.clearPattern();
                // The photo is attempted after the visible feedback, and it returns at once when
                // the camera permission is missing.
                Activity_Alerts.takeBreakInPhoto(Confirm_Pattern_Activity.this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (!Activity_Login.goHome(this, str_PackageName)) {
            super.onBackPressed();
        }
    }
}
