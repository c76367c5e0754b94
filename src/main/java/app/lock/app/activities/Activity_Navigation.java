/*
 * Sends an incoming lock request to the right screen, depending on what the user has set up, and
 * then finishes so it never stays on the back stack. It first checks fingerprint support and
 * stores "true" or "false" under FINGERPRINT_AVAILABLE for other screens to read. Setup is
 * enforced in order: with no PIN the user goes to PIN setup, then with no security question to its
 * setup, and only when both are set does the stored lock type choose pattern or PIN entry. The
 * DATA, APP_NAME and APP_PACKAGE_NAME extras are passed on unchanged to the entry screen.
 */
package app.lock.app.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import app.lock.app.patternlockactivities.Confirm_Pattern_Activity;
import app.lock.app.patternlockactivities.Set_Pattern_Activity;
import app.lock.app.utils.AppConstants;
import app.lock.tm.R;

import com.pro100svitlo.fingerprintAuthHelper.FingerprintAuthHelper;

public class Activity_Navigation extends AppCompatActivity implements com.pro100svitlo.fingerprintAuthHelper.FahListener {
    FingerprintAuthHelper fingerprintHelper;
    String str_AppName = "";
    String str_Data = "";
    String str_PackageName = "";

    /**
     * Builds the helper with this activity as both context and listener, and stores "true" only
     * when both isHardwareEnable and canListenByUser return true. Any exception is swallowed; the
     * stored flag then keeps its previous value and fingerprintHelper may stay null.
     */
    private void initFingerprintAuth() {
        try {
            FingerprintAuthHelper.Builder builder = new FingerprintAuthHelper.Builder(this, this);
            builder.setTryTimeOut(90000L);
            builder.setKeyName(MainActivity.class.getSimpleName());
            builder.setLoggingEnable(true);
            fingerprintHelper = builder.build();
            boolean supported = fingerprintHelper.isHardwareEnable();
            SharedPreferences.Editor edit = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE).edit();
            if (supported && fingerprintHelper.canListenByUser()) {
                edit.putString(AppConstants.FINGERPRINT_AVAILABLE, "true");
            } else {
                edit.putString(AppConstants.FINGERPRINT_AVAILABLE, "false");
            }
            edit.apply();
        } catch (Exception unused) {
        }
    }

    /**
     * The listener callbacks do nothing here; the helper is built only to check availability.
     */
    @Override
    public void onFingerprintListening(boolean listening, long milliseconds) {
    }

    @Override
    public void onFingerprintStatus(boolean authSuccessful, int errorType, CharSequence errorMess) {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_navigation);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The fields keep "" when there are no extras at all, but Bundle.getString returns
            // null for a missing key, so a key absent from otherwise present extras leaves its
            // field null.
            str_Data = extras.getString("DATA");
            str_AppName = extras.getString("APP_NAME");
            str_PackageName = extras.getString("APP_PACKAGE_NAME");
        }
        initFingerprintAuth();
        Intent intent;
        SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);
        String pin = sharedPreferences.getString(AppConstants.PIN, "");
        String securityQuestion = sharedPreferences.getString(AppConstants.SECURITY_QUESTION, "");
        // lockType defaults to "pin", so when no lock type has been saved the user goes to PIN
        // entry; a stored value other than "pattern" or "pin" matches no branch, and nothing is
        // started.
        String lockType = sharedPreferences.getString(AppConstants.LOCK_TYPE, "pin");
        String pattern = sharedPreferences.getString(AppConstants.PATTERN, "");
        if (pin.equals("")) {
            intent = new Intent(this, Activity_PIN_Setup.class);
            startActivity(intent);
        } else if (securityQuestion.equals("")) {
            startActivity(new Intent(this, Activity_Security_Question_Setup.class));
        } else if (lockType.equals("pattern")) {
            // A pattern lock with no saved pattern goes to pattern setup instead, and the extras
            // are not passed on.
            if (pattern.equals("")) {
                intent = new Intent(this, Set_Pattern_Activity.class);
            } else {
                intent = new Intent(this, Confirm_Pattern_Activity.class);
                intent.putExtra("DATA", str_Data);
                intent.putExtra("APP_NAME", str_AppName);
                intent.putExtra("APP_PACKAGE_NAME", str_PackageName);
            }
            startActivity(intent);
        } else if (lockType.equals("pin")) {
            intent = new Intent(this, Activity_Login.class);
            intent.putExtra("DATA", str_Data);
            intent.putExtra("APP_NAME", str_AppName);
            intent.putExtra("APP_PACKAGE_NAME", str_PackageName);
            startActivity(intent);
        }
        // finish runs on every path, including the one that starts no screen.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the case where initFingerprintAuth threw before the helper was
        // assigned.
        if (fingerprintHelper != null) {
            fingerprintHelper.onDestroy();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (fingerprintHelper != null) {
            fingerprintHelper.stopListening();
        }
    }
}
