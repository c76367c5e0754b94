/*
 * Sets or replaces the PIN. Both fields must be non-empty and equal before the PIN is committed to
 * the shared preferences. A first-time setup then goes on to choosing a security question, while a
 * user who already has one goes to MainActivity.
 */
package app.lock.app.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.lock.app.utils.AppConstants;
import app.lock.tm.R;

public class Activity_PIN_Setup extends AppCompatActivity {
    EditText confirmPinEditText;
    TextView infoText;
    EditText pinEditText;

    private void shakeEditText(EditText editText) {
        editText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Activity_Settings.applyTheme(this);
        setContentView(R.layout.activity_pin_setup);
        setTitle("Set PIN");
        infoText = (TextView) findViewById(R.id.TextView03);
        infoText.setText("This PIN is required to launch " + getResources().getString(R.string.app_name));
        pinEditText = (EditText) findViewById(R.id.editText1);
        confirmPinEditText = (EditText) findViewById(R.id.EditText01);
        ((Button) findViewById(R.id.TextView02)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pin = pinEditText.getText().toString();
                String confirmPin = confirmPinEditText.getText().toString();
                // An empty first field shakes that field. An empty or different confirmation, e.g.
                // "1234" against "1243", shakes the second field.
                if (pin.equals("")) {
                    shakeEditText(pinEditText);
                    return;
                }
                if (confirmPin.equals("") || !pin.equals(confirmPin)) {
                    shakeEditText(confirmPinEditText);
                    return;
                }
                SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putString(AppConstants.PIN, pin);
                // commit writes synchronously, so the PIN is stored before the next screen can
                // read it.
                edit.commit();
                // The setup goes on with the security question until one is stored.
                if (sharedPreferences.getString(AppConstants.SECURITY_QUESTION, "").equals("")) {
                    startActivity(new Intent(Activity_PIN_Setup.this, Activity_Security_Question_Setup.class));
                } else {
                    startActivity(new Intent(Activity_PIN_Setup.this, MainActivity.class));
                }
                // Finished so that back from the next screen does not return to setup.
                finish();
            }
        });
    }
}
