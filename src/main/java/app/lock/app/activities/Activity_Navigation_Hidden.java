package app.lock.app.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.e;

import app.lock.app.patternlockactivities.Confirm_Pattern_Activity;
import app.lock.app.patternlockactivities.Set_Pattern_Activity;
import app.lock.app.utils.AppConstants;
import app.lock.tm.R;

import com.pro100svitlo.fingerprintAuthHelper.f;

public class Activity_Navigation_Hidden extends e implements com.pro100svitlo.fingerprintAuthHelper.c_2 {
    f fingerprintHelper;
    String str_AppName = "";
    String str_Data = "";
    String str_PackageName = "";

    private void initFingerprintAuth() {
        f.a_2 builder = new f.a_2(this, this);
        builder.a(90000L);
        builder.a(MainActivity.class.getSimpleName());
        builder.a(true);
        fingerprintHelper = builder.a();
        boolean supported = fingerprintHelper.c();
        SharedPreferences.Editor edit = getSharedPreferences(AppConstants.PREFS_NAME, 0).edit();
        String str = AppConstants.FINGERPRINT_AVAILABLE;
        if (supported && fingerprintHelper.a()) {
            edit.putString(str, "true");
        } else {
            edit.putString(str, "false");
        }
        edit.apply();
    }

    @Override
    public void a(boolean z, long j) {
    }

    @Override
    public void a(boolean z, int i, CharSequence charSequence) {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_navigation_hidden);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            str_Data = extras.getString("DATA");
            str_AppName = extras.getString("APP_NAME");
            str_PackageName = extras.getString("APP_PACKAGE_NAME");
            if (str_Data == null) {
                str_Data = "";
            }
            if (str_AppName == null) {
                str_AppName = "";
            }
            if (str_PackageName == null) {
                str_PackageName = "";
            }
        }
        initFingerprintAuth();
        Intent intent;
        SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.PREFS_NAME, 0);
        String string = sharedPreferences.getString(AppConstants.PIN, "");
        String string2 = sharedPreferences.getString(AppConstants.SECURITY_QUESTION, "");
        String string3 = sharedPreferences.getString(AppConstants.LOCK_TYPE, "pin");
        String string4 = sharedPreferences.getString(AppConstants.PATTERN, "");
        if (string.equals("")) {
            intent = new Intent(this, Activity_PIN_Setup.class);
            startActivity(intent);
        } else if (string2.equals("")) {
            startActivity(new Intent(this, Activity_Security_Question_Setup.class));
        } else if (string3.equals("pattern")) {
            if (string4.equals("")) {
                intent = new Intent(this, Set_Pattern_Activity.class);
            } else {
                intent = new Intent(this, Confirm_Pattern_Activity.class);
                intent.putExtra("DATA", str_Data);
                intent.putExtra("APP_NAME", str_AppName);
                intent.putExtra("APP_PACKAGE_NAME", str_PackageName);
            }
            startActivity(intent);
        } else if (string3.equals("pin")) {
            intent = new Intent(this, Activity_Login.class);
            intent.putExtra("DATA", str_Data);
            intent.putExtra("APP_NAME", str_AppName);
            intent.putExtra("APP_PACKAGE_NAME", str_PackageName);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fingerprintHelper.f();
    }

    @Override
    protected void onStop() {
        super.onStop();
        fingerprintHelper.j();
    }
}
