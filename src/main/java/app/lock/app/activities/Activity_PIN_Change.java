/*
 * Lets the user replace the stored PIN. The button accepts the entry only when both fields are
 * non-empty and equal, then writes the PIN to shared preferences and closes the screen. It reuses
 * the PIN setup layout with its own title and info text, and a shake animation marks the field
 * that needs correcting. The saved theme index is applied before the layout is inflated, and the
 * up arrow closes the screen without saving.
 */
package app.lock.app.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.lock.app.utils.AppConstants;
import app.lock.tm.R;

public class Activity_PIN_Change extends AppCompatActivity {
    EditText confirmPinEditText;
    TextView infoText;
    EditText pinEditText;
    int theme;

    /**
     * Plays the shake animation on the field to show that its input was rejected.
     */
    private void shakeEditText(EditText editText) {
        editText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The theme must be set before setContentView, or the inflated views would not use it.
        theme = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE).getInt(AppConstants.KEY_THEME_INDEX, 0);
        applyTheme();
        setContentView(R.layout.activity_pin_setup);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Change PIN");
        infoText = (TextView) findViewById(R.id.TextView03);
        infoText.setText("This PIN is required to launch " + getResources().getString(R.string.app_name));
        pinEditText = (EditText) findViewById(R.id.editText1);
        confirmPinEditText = (EditText) findViewById(R.id.EditText01);
        ((Button) findViewById(R.id.TextView02)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: an empty PIN shakes only the first field. Otherwise an
                // empty or mismatched confirmation shakes the second. For example, "1234" with ""
                // or with "1243" shakes the confirmation field, and "1234" with "1234" is saved.
                String pin = pinEditText.getText().toString();
                String confirmPin = confirmPinEditText.getText().toString();
                if (pin.equals("")) {
                    shakeEditText(pinEditText);
                    return;
                }
                if (confirmPin.equals("") || !pin.equals(confirmPin)) {
                    shakeEditText(confirmPinEditText);
                } else if (pin.equals(confirmPin)) {
                    SharedPreferences.Editor edit = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE).edit();
                    edit.putString(AppConstants.PIN, pin);
                    // commit writes synchronously, so the new PIN is already stored when finish
                    // returns control to the previous screen.
                    edit.commit();
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the up arrow is handled; it closes the screen and leaves the old PIN in place.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    /**
     * Maps a stored index from 0 to 15 to the matching style; any other value leaves the
     * activity's default theme.
     */
    private void applyTheme() {
        if (theme == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (theme == 1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (theme == 2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (theme == 3) {
            setTheme(R.style.AppThemeForAll3);
        }


        if (theme == 4) {
            setTheme(R.style.AppThemeForAll4);
        }


        if (theme == 5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (theme == 6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (theme == 7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (theme == 8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (theme == 9) {
            setTheme(R.style.AppThemeForAll9);
        }

        if (theme == 10) {
            setTheme(R.style.AppThemeForAll10);
        }

        if (theme == 11) {
            setTheme(R.style.AppThemeForAll11);
        }

        if (theme == 12) {
            setTheme(R.style.AppThemeForAll12);
        }


        if (theme == 13) {
            setTheme(R.style.AppThemeForAll13);
        }

        if (theme == 14) {
            setTheme(R.style.AppThemeForAll14);
        }


        if (theme == 15) {
            setTheme(R.style.AppThemeForAll15);
        }
    }
}
