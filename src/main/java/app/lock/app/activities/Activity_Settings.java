/*
 * Settings screen and home of the theme used by every screen. The radio group switches the stored
 * lock type between pin and pattern, sending the user to set a pattern first when none is stored.
 * The buttons open PIN change and pattern setting. onResume resets the radio selection from the
 * preferences, so a pattern choice left unsaved shows as pin again.
 */
package app.lock.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import app.lock.app.patternlockactivities.Set_Pattern_Activity;
import app.lock.app.utils.AppConstants;
import app.lock.tm.R;

public class Activity_Settings extends AppCompatActivity {
    // The 16 colour themes, in the order of the swatches whose position is stored as KEY_THEME_INDEX.
    static final int[] THEMES = {R.style.AppThemeForAll, R.style.AppThemeForAll1, R.style.AppThemeForAll2,
            R.style.AppThemeForAll3, R.style.AppThemeForAll4, R.style.AppThemeForAll5, R.style.AppThemeForAll6,
            R.style.AppThemeForAll7, R.style.AppThemeForAll8, R.style.AppThemeForAll9, R.style.AppThemeForAll10,
            R.style.AppThemeForAll11, R.style.AppThemeForAll12, R.style.AppThemeForAll13, R.style.AppThemeForAll14,
            R.style.AppThemeForAll15};

    SharedPreferences sharedPreferences;
    RadioGroup radioGroup;

    // Gives the activity the theme the user picked, as Activity_PIN_Change.applyTheme does.
    public static void applyTheme(Activity activity) {
        // An index outside the array leaves the activity's own theme. Callers run this before
        // setContentView so the theme applies to the inflated layout.
        int theme = activity.getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE).getInt(AppConstants.KEY_THEME_INDEX, 0);
        if (theme >= 0 && theme < THEMES.length) {
            activity.setTheme(THEMES[theme]);
        }
    }

    private void openSetPattern(boolean asLockType) {
        Intent intent = new Intent(this, Set_Pattern_Activity.class);
        // Set_Pattern_Activity then comes back here instead of opening MainActivity.
        intent.putExtra("FROM_SETTINGS", true);
        // Chosen as the lock type: it becomes "pattern" only once the pattern is saved.
        intent.putExtra(AppConstants.LOCK_TYPE, asLockType);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        applyTheme(this);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Settings");
        sharedPreferences = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroupLockType);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                // Choosing pattern with no pattern stored does not change the lock type here.
                // Set_Pattern_Activity writes it once the pattern is confirmed.
                if (checkedId == R.id.radioButtonPattern) {
                    if (sharedPreferences.getString(AppConstants.PATTERN, "").equals("")) {
                        openSetPattern(true);
                    } else {
                        edit.putString(AppConstants.LOCK_TYPE, "pattern");
                        edit.commit();
                    }
                } else {
                    // Every choice other than the pattern button is stored as "pin".
                    edit.putString(AppConstants.LOCK_TYPE, "pin");
                    edit.commit();
                }
            }
        });
        ((Button) findViewById(R.id.buttonChangePin)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Activity_Settings.this, Activity_PIN_Change.class));
            }
        });
        ((Button) findViewById(R.id.buttonChangePattern)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing false only replaces the stored pattern and leaves the lock type as it
                // is.
                openSetPattern(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the stored lock type, which is still "pin" when Set_Pattern_Activity was left unsaved.
        if (sharedPreferences.getString(AppConstants.LOCK_TYPE, "pin").equals("pattern")) {
            // check runs the change listener only when the selection actually differs, and then it
            // rewrites the value just read.
            radioGroup.check(R.id.radioButtonPattern);
        } else {
            radioGroup.check(R.id.radioButtonPin);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }
}
