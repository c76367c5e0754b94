/*
 * Lets the user remove the app's launcher entry with a switch. Turning it on disables the eight
 * navigation activity aliases through the PackageManager. Turning it off re-enables only the
 * default Activity_Navigation alias. Either way, the hide flag and the fake-icon label (reset to
 * the app name) are written to shared preferences. Two links open the dialer's call-button screen
 * and this app's system details page, each closing this screen afterwards. Theme and accent colour
 * come from the same preferences and are applied before the layout is inflated, and an
 * interstitial ad is requested on creation and shown once it loads.
 */
package app.lock.app.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.lock.app.utils.AppConstants;
import app.lock.tm.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class Activity_Hide_App_Icon extends AppCompatActivity implements View.OnClickListener {

    /**
     * Null until loadInterstitialAd runs; showInterstitialAd checks for that.
     */
    InterstitialAd interstitialAd;

    /**
     * accentColor falls back to colorPrimary when unset and is used to colour the hide label.
     */
    int themeIndex, accentColor;
    SharedPreferences prefs;

    /**
     * Disables an activity alias.
     */
    private void disableComponent(final String pComponentName) {
        // Takes a suffix appended to "app.lock.app", so ".Activity_Navigation_Search" names
        // app.lock.app.Activity_Navigation_Search. DONT_KILL_APP keeps this screen running while
        // the launcher changes.
        getPackageManager().setComponentEnabledSetting(new ComponentName(this.getPackageName(), "app.lock.app" + pComponentName),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Enables an activity alias.
     */
    private void enableComponent(final String pComponentName) {
        // Takes a full class name resolved against this context's package, unlike
        // disableComponent.
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, pComponentName),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    private void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Must run before setContentView; an index outside 0 to 15 keeps the default theme.
     */
    private void applyTheme() {
        // Check if user change theme
        if (themeIndex==0){
            setTheme(R.style.AppThemeForAll);
        }
        if (themeIndex==1){
            setTheme(R.style.AppThemeForAll1);
        }
        if (themeIndex==2){
            setTheme(R.style.AppThemeForAll2);
        }
        if (themeIndex==3){
            setTheme(R.style.AppThemeForAll3);
        }
        if (themeIndex==4){
            setTheme(R.style.AppThemeForAll4);
        }
        if (themeIndex==5){
            setTheme(R.style.AppThemeForAll5);
        }
        if (themeIndex==6){
            setTheme(R.style.AppThemeForAll6);
        }
        if (themeIndex==7){
            setTheme(R.style.AppThemeForAll7);
        }
        if (themeIndex==8){
            setTheme(R.style.AppThemeForAll8);
        }
        if (themeIndex==9){
            setTheme(R.style.AppThemeForAll9);
        }
        if (themeIndex==10){
            setTheme(R.style.AppThemeForAll10);
        }
        if (themeIndex==11){
            setTheme(R.style.AppThemeForAll11);
        }if (themeIndex==12){
            setTheme(R.style.AppThemeForAll12);
        }
        if (themeIndex==13){
            setTheme(R.style.AppThemeForAll13);
        }
        if (themeIndex==14){
            setTheme(R.style.AppThemeForAll14);
        }
        if (themeIndex==15){
            setTheme(R.style.AppThemeForAll15);
        }
    }

    private void loadInterstitialAd() {
        // Each call replaces the previous InterstitialAd, and its listener shows the ad as soon as
        // it loads.
        interstitialAd = new InterstitialAd(this);
        // Set the ad unit ID for the interstitial ad
        interstitialAd.setAdUnitId(getResources().getString(R.string.adsInterstitialID));
        //Request for Interstitial ad
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(interstitialRequest);
        // Set an AdListener for the interstitial ad
        interstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {
                showInterstitialAd();
            }
        });
    }

    @Override
    public void onClick(View view) {

        // Stays null for any other view id, and in that case the click does nothing.
        Intent intent = null;

        switch (view.getId()) {
            case R.id.textViewTryDialer: {
                // Raw action string for the call-button screen. startActivity throws if no
                // installed app handles it.
                intent = new Intent("android.intent.action.CALL_BUTTON");
                break;
            }
            case R.id.textViewTryManageSpace: {
                intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                // The "package" URI with this app's name selects this app's own details page.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                break;
            }
        }

        if (intent != null) {
            this.startActivity(intent);
            // Finishing after the start means back from the opened screen does not return here.
            this.finish();

        }
    }

    /**
     * Initialize the activity.
     */
    @Override
    protected void onCreate(final Bundle pBundle) {
        super.onCreate(pBundle);

        // retrieve the preferences
        prefs = getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);

        // Getting the user theme preference and set theme.
        themeIndex = prefs.getInt(AppConstants.KEY_THEME_INDEX, 0) ;
        // Read from the same preferences as the theme; it is applied to the hide label below.
        accentColor = prefs.getInt(AppConstants.KEY_PRIMARY_COLOR, getResources().getColor(R.color.colorPrimary));
        applyTheme();

        // Inflate the layout.
        setContentView(R.layout.activity_hide_app_icon);

        // Indicate we want to use the back button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Change activity title.
        this.setTitle("Hide App Icon");

        // Both links share this activity's onClick, which tells them apart by view id.
        TextView textViewTryDialer = (TextView) this.findViewById(R.id.textViewTryDialer);
        TextView textViewTryManageSpace = (TextView) this.findViewById(R.id.textViewTryManageSpace);

        textViewTryDialer.setOnClickListener(this);
        textViewTryManageSpace.setOnClickListener(this);

        // Color the label with the accent color.
        TextView textViewHideApp = (TextView) this.findViewById(R.id.textViewHideApp);
        textViewHideApp.setTextColor(accentColor);
        // Get the instance of SwitchCompat.
        SwitchCompat switchHideApp = (SwitchCompat) this.findViewById(R.id.SwitchHideApp);

        // Setup the switch button from preference.
        String hideAppVar = prefs.getString(AppConstants.KEY_HIDE_APP_ICON, "false");
        // A stored value other than "true" or "false" leaves the switch at its layout default. The
        // state is set before the listener is attached, so restoring it does not fire
        // onCheckedChanged and rewrite the components.
        if (hideAppVar.equals("false")) {
            switchHideApp.setChecked(false);
        } else if (hideAppVar.equals("true")) {
            switchHideApp.setChecked(true);
        }

        // Handles the switch button.
        switchHideApp.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        SharedPreferences.Editor edit;

                        // Code which is execute when the switch button state is on.
                        if (isChecked) {

                            // Disables every alias, including any fake icon chosen on the other
                            // screen, since this list matches the eight aliases that screen can
                            // enable.
                            disableComponent(".activities.Activity_Navigation");
                            disableComponent(".Activity_Navigation_Battery");
                            disableComponent(".Activity_Navigation_Calculator");
                            disableComponent(".Activity_Navigation_Calendar");
                            disableComponent(".Activity_Navigation_Messages");
                            disableComponent(".Activity_Navigation_Music");
                            disableComponent(".Activity_Navigation_Search");
                            disableComponent(".Activity_Navigation_Settings");
                            edit = prefs.edit();
                            edit.putString(AppConstants.KEY_HIDE_APP_ICON, "true");
                        }
                        // if false.
                        else {
                            // Showing the app again restores the default alias, not a previously
                            // chosen fake one; this is why the label is reset below to the app
                            // name.
                            enableComponent("app.lock.app.activities.Activity_Navigation");
                            edit = prefs.edit();
                            edit.putString(AppConstants.KEY_HIDE_APP_ICON, "false");
                        }
                        // Both branches reset the saved label, so the fake-icon grid marks the
                        // default cell afterwards.
                        edit.putString(AppConstants.KEY_FAKE_ICON_LABEL, getResources().getString(R.string.app_name));
                        edit.apply();
                    }
                });

        loadInterstitialAd();


        loadInterstitialAd();
    }

    /**
     * Handles our menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow closes the screen; other items go to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
