/*
 * PIN lock screen, opened either for this app itself or for a locked app whose name and package
 * arrive as extras. A matching PIN unlocks through unlock. A wrong one shakes the field, clears it
 * and triggers a break-in photo. A forgotten PIN can be reset by answering the stored security
 * question, which leads to Activity_PIN_Setup. unlock and goHome are shared with
 * Confirm_Pattern_Activity, so both lock screens end and go back the same way.
 */
package app.lock.app.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.lock.app.utils.AppConstants;
import app.lock.tm.R;

public class Activity_Login extends AppCompatActivity {
    EditText pinEditText;
    SharedPreferences sharedPreferences;
    String str_AppName = "";
    String str_Data = "";
    String str_PackageName = "";

    // Without a package the app itself was opened; otherwise the locked app shows again and
    // ServiceWindowChangeDetecting lets it through. Confirm_Pattern_Activity unlocks the same way.
    public static void unlock(Activity activity, String packageName) {
        // Null and empty both mean the app itself, so the main screen is opened before this screen
        // finishes.
        if (packageName == null || packageName.equals("")) {
            activity.startActivity(new Intent(activity, MainActivity.class));
        }
        activity.finish();
    }

    // Back must not lead into the locked app: with a package it goes to the home screen.
    public static boolean goHome(Activity activity, String packageName) {
        // Returning false tells the caller to fall back to its normal back behaviour.
        if (packageName == null || packageName.equals("")) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Home is started as a new task so it comes to the front over the locked app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
        return true;
    }

    private void showForgotPinDialog() {
        final EditText answerEditText = new EditText(this);
        answerEditText.setHint("Answer");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Forgot PIN");
        builder.setMessage(sharedPreferences.getString(AppConstants.SECURITY_QUESTION, ""));
        builder.setView(answerEditText);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String answer = answerEditText.getText().toString().trim();
                // Both sides are trimmed and compared ignoring case, so an entry of " Rex "
                // matches a stored "rex".
                if (answer.equalsIgnoreCase(sharedPreferences.getString(AppConstants.SECURITY_ANSWER, "").trim())) {
                    // A correct answer goes straight to setting a new PIN without the package
                    // extras, so afterwards the setup flow ends at the main screen rather than at
                    // the locked app.
                    startActivity(new Intent(Activity_Login.this, Activity_PIN_Setup.class));
                    finish();
                } else {
                    Toast.makeText(Activity_Login.this, "Wrong answer", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Activity_Settings.applyTheme(this);
        setContentView(R.layout.activity_login);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Each of these is null when its extra is absent. The checks below treat null the same
            // as empty.
            str_Data = extras.getString("DATA");
            str_AppName = extras.getString("APP_NAME");
            str_PackageName = extras.getString("APP_PACKAGE_NAME");
        }
        sharedPreferences = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);
        TextView titleText = (TextView) findViewById(R.id.textViewLoginTitle);
        if (str_AppName != null && !str_AppName.equals("")) {
            titleText.setText("Enter PIN to open " + str_AppName);
        } else {
            titleText.setText("Enter PIN");
        }
        pinEditText = (EditText) findViewById(R.id.editTextPin);
        ((Button) findViewById(R.id.buttonUnlock)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comparison is exact and case-sensitive, and the entry is not trimmed.
                if (pinEditText.getText().toString().equals(sharedPreferences.getString(AppConstants.PIN, ""))) {
                    unlock(Activity_Login.this, str_PackageName);
                    return;
                }
                pinEditText.startAnimation(AnimationUtils.loadAnimation(Activity_Login.this, R.anim.shake));
                pinEditText.setText("");
                // A photo is attempted on every wrong entry, after the field has been cleared.
                Activity_Alerts.takeBreakInPhoto(Activity_Login.this);
            }
        });
        ((Button) findViewById(R.id.buttonForgotPin)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showForgotPinDialog();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (!goHome(this, str_PackageName)) {
            super.onBackPressed();
        }
    }
}
