/*
 * Lets the user pick which launcher entry the app appears under. A grid shows eight icon and label
 * pairs. Tapping one disables all eight navigation activity aliases through the PackageManager,
 * enables the alias at that position, and stores its label in shared preferences. The stored label
 * is read in onCreate, and the adapter compares it with each grid label to mark the current
 * choice, so the two lists and the switch cases in applyIconChoice must stay in the same index
 * order. A choice also resets the hide-icon preference to "false". Banner and interstitial ads are
 * requested at the end of onCreate, and the interstitial is shown as soon as it loads.
 */
package app.lock.app.activities;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.lock.app.utils.AppConstants;
import app.lock.tm.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class Activity_Fake_Icon extends AppCompatActivity {

    /**
     * Null until loadInterstitialAd runs; showInterstitialAd checks for that before showing.
     */
    InterstitialAd interstitialAd;

    GridView gridView;
    SharedPreferences themePrefs, prefs;

    /**
     * Read from preferences in onCreate before applyTheme runs; only values 0 to 15 map to a
     * style.
     */
    int themeIndex;
    /**
     * Label of the current choice. The adapter shows the selected marker on every cell whose label
     * equals it, and applyIconChoice updates it after saving.
     */
    String selectedLabel;
    /**
     * Parallel to iconLabels: index i of both lists describes grid cell i and matches case i of
     * applyIconChoice. Both lists are rebuilt by populateIcons.
     */
    ArrayList<Integer> iconResIds = new ArrayList<Integer>();
    ArrayList<String> iconLabels = new ArrayList<String>();

    /**
     * Save in the preferences the chosen label.
     */
    private void saveSelectedLabel(final String pLabel) {
        // apply writes asynchronously. The hide flag is set to "false" because choosing an icon
        // enables a launcher alias, and the hide screen reads this key to set its switch.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(AppConstants.KEY_FAKE_ICON_LABEL, pLabel);
        edit.putString(AppConstants.KEY_HIDE_APP_ICON, "false");
        edit.apply();
    }

    /**
     * Sets an activity alias enabled and save the chosen label.
     */
    private void applyIconChoice(int position) {
        // Callers must disable every alias first, since this method only enables the chosen one.
        // Each case pairs a fully qualified component name with the label that populateIcons put
        // at the same index. For example, tapping cell 2 enables Activity_Navigation_Calculator
        // and saves the label_fake_calculator text. Position 0 lives in the activities package,
        // and the others sit directly under app.lock.app.
        String lLabel;

        switch (position) {
            case 0: {
                enableComponent("app.lock.app.activities.Activity_Navigation");
                lLabel = getResources().getString(R.string.app_name);
                break;
            }
            case 1: {
                enableComponent("app.lock.app.Activity_Navigation_Battery");
                lLabel = getResources().getString(R.string.label_fake_battery);
                break;
            }
            case 2: {
                enableComponent("app.lock.app.Activity_Navigation_Calculator");
                lLabel = getResources().getString(R.string.label_fake_calculator);
                break;
            }
            case 3: {
                enableComponent("app.lock.app.Activity_Navigation_Calendar");
                lLabel = getResources().getString(R.string.label_fake_calendar);
                break;
            }
            case 4: {
                enableComponent("app.lock.app.Activity_Navigation_Messages");
                lLabel = getResources().getString(R.string.label_fake_messages);
                break;
            }
            case 5: {
                enableComponent("app.lock.app.Activity_Navigation_Music");
                lLabel = getResources().getString(R.string.label_fake_music);
                break;
            }
            case 6: {
                enableComponent("app.lock.app.Activity_Navigation_Search");
                lLabel = getResources().getString(R.string.label_fake_search);
                break;
            }
            case 7: {
                enableComponent("app.lock.app.Activity_Navigation_Settings");
                lLabel = getResources().getString(R.string.label_fake_settings);
                break;
            }
            // Position outside 0 to 7: no alias is enabled, no label is saved, and the grid is
            // only redrawn.
            default:
                iconAdapter.notifyDataSetChanged();
                return;
        }

        saveSelectedLabel(lLabel);
        selectedLabel = lLabel;
        // Redraws the grid so the marker moves to the cell whose label now equals selectedLabel.
        iconAdapter.notifyDataSetChanged();
    }

    /**
     * Disables an activity alias.
     */
    private void disableComponent(final String pComponentName) {
        // Takes a suffix appended to "app.lock.app", so ".Activity_Navigation_Music" names
        // app.lock.app.Activity_Navigation_Music in this package. DONT_KILL_APP keeps the process
        // running, so this screen stays open while the launcher entry changes.
        getPackageManager().setComponentEnabledSetting(new ComponentName(this.getPackageName(), "app.lock.app" + pComponentName),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Enables an activity alias.
     */
    private void enableComponent(final String pComponentName) {
        // Unlike disableComponent, this takes a full class name, resolved against this context's
        // package.
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, pComponentName),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    private void showInterstitialAd() {
        // Shows the ad only once loading has finished; it is called from the interstitial's load
        // listener.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Adds to our arrayList every icon and label.
     */
    private void populateIcons() {
        // New lists on each call, so repeated calls do not append duplicates. The adapter reads
        // these fields directly, so it sees the new lists.
        iconResIds = new ArrayList<Integer>();
        iconLabels = new ArrayList<String>();

        iconResIds.add(R.drawable.app_icon);
        iconResIds.add(R.mipmap.ic_fake_battery);
        iconResIds.add(R.mipmap.ic_fake_calculator);
        iconResIds.add(R.mipmap.ic_fake_calendar);
        iconResIds.add(R.mipmap.ic_fake_messages);
        iconResIds.add(R.mipmap.ic_fake_music);
        iconResIds.add(R.mipmap.ic_fake_search);
        iconResIds.add(R.mipmap.ic_fake_settings);

        // Labels come from resources, and applyIconChoice saves the same strings, so equality with
        // selectedLabel identifies the chosen cell.
        iconLabels.add(getResources().getString(R.string.app_name));
        iconLabels.add(getResources().getString(R.string.label_fake_battery));
        iconLabels.add(getResources().getString(R.string.label_fake_calculator));
        iconLabels.add(getResources().getString(R.string.label_fake_calendar));
        iconLabels.add(getResources().getString(R.string.label_fake_messages));
        iconLabels.add(getResources().getString(R.string.label_fake_music));
        iconLabels.add(getResources().getString(R.string.label_fake_search));
        iconLabels.add(getResources().getString(R.string.label_fake_settings));
    }

    private void applyTheme() {

        // Must run before setContentView to affect the inflated views. Any index outside 0 to 15
        // leaves the activity's default theme.
        if (themeIndex == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (themeIndex == 1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (themeIndex == 2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (themeIndex == 3) {
            setTheme(R.style.AppThemeForAll3);
        }
        if (themeIndex == 4) {
            setTheme(R.style.AppThemeForAll4);
        }
        if (themeIndex == 5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (themeIndex == 6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (themeIndex == 7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (themeIndex == 8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (themeIndex == 9) {
            setTheme(R.style.AppThemeForAll9);
        }
        if (themeIndex == 10) {
            setTheme(R.style.AppThemeForAll10);
        }
        if (themeIndex == 11) {
            setTheme(R.style.AppThemeForAll11);
        }
        if (themeIndex == 12) {
            setTheme(R.style.AppThemeForAll12);
        }
        if (themeIndex == 13) {
            setTheme(R.style.AppThemeForAll13);
        }
        if (themeIndex == 14) {
            setTheme(R.style.AppThemeForAll14);
        }
        if (themeIndex == 15) {
            setTheme(R.style.AppThemeForAll15);
        }
    }

    private void initBannerAd() {
        // Create an ad request.
        AdView adView = (AdView) findViewById(R.id.adView);
        // Requests a banner for the adView found in the layout, so setContentView must already
        // have run.
        AdRequest adRequestBanner = new AdRequest.Builder()
                .build();
        // Start loading the ad in the background.
        adView.loadAd(adRequestBanner);

        //Listener for Ad
        adView.setAdListener(new AdListener() {

            // The override only calls through to the superclass and adds no behaviour.
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });

        loadInterstitialAd();
    }

    private void loadInterstitialAd() {

        // Each call creates a new InterstitialAd, replacing the previous one. The listener shows
        // the ad as soon as it loads, so it appears while this screen is open without any user
        // action.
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

    /**
     * Initialize the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is read and applied here, before setContentView inflates the layout.
        themePrefs = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);
        themeIndex = themePrefs.getInt(AppConstants.KEY_THEME_INDEX, 0);
        themePrefs.getInt(AppConstants.KEY_PRIMARY_COLOR,
                android.support.v4.content.ContextCompat.getColor(this, R.color.colorPrimary));

        applyTheme();

        // Inflate the layout.
        setContentView(R.layout.activity_fake_icon);

        // Indicate we want to use the back button.
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Change activity title.
        this.setTitle(getResources().getString(R.string.fake_icon));

        // retrieve the preferences
        prefs = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);
        // The app_name default marks cell 0 as selected when no choice has been saved.
        selectedLabel = prefs.getString(AppConstants.KEY_FAKE_ICON_LABEL,getString(R.string.app_name));

        // Checking for the GridView of our Icons
        gridView = (GridView) findViewById(R.id.gridView1);
        // Check for the Icons
        populateIcons();
        // Initializing icon adapter who process view of icons
        gridView.setAdapter(iconAdapter);

        // Each tap first disables all eight aliases, then applyIconChoice enables the tapped one,
        // so for positions 0 to 7 exactly one of these aliases ends up enabled.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                disableComponent(".activities.Activity_Navigation");
                disableComponent(".Activity_Navigation_Battery");
                disableComponent(".Activity_Navigation_Calculator");
                disableComponent(".Activity_Navigation_Calendar");
                disableComponent(".Activity_Navigation_Messages");
                disableComponent(".Activity_Navigation_Music");
                disableComponent(".Activity_Navigation_Search");
                disableComponent(".Activity_Navigation_Settings");

                applyIconChoice(position);
            }
        });

        //Initialize Banner ad
        initBannerAd();

    }

    /**
     * Handles our menu choice.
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

    /**
     * Process view of our icons
     */
    BaseAdapter iconAdapter = new BaseAdapter() {
        // The cell count follows iconResIds. iconLabels must be at least as long, or getView fails
        // on the label lookup.
        public int getCount() {
            return iconResIds.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View iconView = LayoutInflater.from(Activity_Fake_Icon.this).inflate(R.layout.activity_fake_icon_list_items, null);
            ImageView imageViewIcon = (ImageView) iconView.findViewById(R.id.imageViewIcon);
            ImageView imageViewIconSelected = (ImageView) iconView.findViewById(R.id.imageViewIconSelected);
            TextView viewIconName = (TextView) iconView.findViewById(R.id.TextViewIconName);

            imageViewIcon.setImageResource(iconResIds.get(position));
            viewIconName.setText(iconLabels.get(position));
            // The marker is matched by label text, not position, so two cells with equal strings
            // would both show it.
            imageViewIconSelected.setVisibility(iconLabels.get(position).equals(selectedLabel) ? View.VISIBLE : View.GONE);

            return iconView;
        }
    };

}
