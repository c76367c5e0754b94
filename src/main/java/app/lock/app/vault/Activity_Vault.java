/*
 * Hosts the vault screen, a two-tab pager of image and video folders, styled from the user's saved
 * theme. onCreate reads the theme index and primary colour from shared preferences and applies the
 * theme before inflating the layout. It then seeds each folder table with a default folder if that
 * table is empty, builds the tabs, asks for storage write permission on newer Android versions and
 * starts loading a banner and an interstitial ad. The lifecycle callbacks pause, resume and
 * destroy the banner along with the activity.
 */
package app.lock.app.vault;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import app.lock.tm.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import app.lock.app.utils.AppConstants;
import app.lock.app.utils.DatabaseHelper;

public class Activity_Vault extends AppCompatActivity {

    /**
     * themeIndex picks one of sixteen styles in applyTheme, and primaryColor tints the tab strip;
     * onCreate reads both before any view exists.
     */
    int themeIndex, primaryColor;

    AdView adView;
    InterstitialAd interstitialAd;

    ViewPager viewPager;
    TabLayout tabLayout;

    DatabaseHelper dbHelper;

    /**
     * From API 23 on, storage write access is granted at run time; on older versions nothing is
     * asked here. Request code 101 must match the case handled in onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                requestPermissions(permissions, 101);
            }
        }
    }

    private void applyTabColor() {
        tabLayout.setBackgroundColor(primaryColor);
    }

    /**
     * Gives each media type at least one folder by adding a default one when its table returns no
     * rows. A null cursor skips the seeding for that type, and any cursor that is returned is
     * closed.
     */
    private void ensureDefaultFolders() {
        Cursor cursor = dbHelper.getImageFolders();
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                dbHelper.insertImageFolder("My Images");
            }
            cursor.close();
        }
        cursor = dbHelper.getVideoFolders();
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                dbHelper.insertVideoFolder("My Videos");
            }
            cursor.close();
        }
    }

    /**
     * Runs from the interstitial's load callback; the isLoaded check keeps show from being called
     * on an ad that is not ready.
     */
    private void showInterstitial() {
        if (interstitialAd != null)
            if (interstitialAd.isLoaded())
                interstitialAd.show();
    }

    private void setupViewPager() {
        VaultPagerAdapter vaultAdapter = new VaultPagerAdapter(getSupportFragmentManager());
        vaultAdapter.addFragment(new ImagesFragment(), "Images");
        vaultAdapter.addFragment(new FolderListFragment(), "Videos");
        viewPager.setAdapter(vaultAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Must run before setContentView, because a theme set afterwards does not restyle views that
     * are already inflated. For example, index 3 selects MyNoActionBarShadowTheme3, and any value
     * outside 0 to 15 leaves the manifest theme in place.
     */
    private void applyTheme() {
        if (themeIndex == 0) {setTheme(R.style.MyNoActionBarShadowTheme);}
        if (themeIndex == 1) {setTheme(R.style.MyNoActionBarShadowTheme1);}
        if (themeIndex == 2) {setTheme(R.style.MyNoActionBarShadowTheme2);}
        if (themeIndex == 3) {setTheme(R.style.MyNoActionBarShadowTheme3);}
        if (themeIndex == 4) {setTheme(R.style.MyNoActionBarShadowTheme4);}
        if (themeIndex == 5) {setTheme(R.style.MyNoActionBarShadowTheme5);}
        if (themeIndex == 6) {setTheme(R.style.MyNoActionBarShadowTheme6);}
        if (themeIndex == 7) {setTheme(R.style.MyNoActionBarShadowTheme7);}
        if (themeIndex == 8) {setTheme(R.style.MyNoActionBarShadowTheme8);}
        if (themeIndex == 9) {setTheme(R.style.MyNoActionBarShadowTheme9);}
        if (themeIndex == 10) {setTheme(R.style.MyNoActionBarShadowTheme10);}
        if (themeIndex == 11) {setTheme(R.style.MyNoActionBarShadowTheme11);}
        if (themeIndex == 12) {setTheme(R.style.MyNoActionBarShadowTheme12);}
        if (themeIndex == 13) {setTheme(R.style.MyNoActionBarShadowTheme13);}
        if (themeIndex == 14) {setTheme(R.style.MyNoActionBarShadowTheme14);}
        if (themeIndex == 15) {setTheme(R.style.MyNoActionBarShadowTheme15);}
    }

    /**
     * The banner and the interstitial share one AdRequest. The interstitial's listener shows it as
     * soon as it loads, so the full-screen ad appears shortly after the screen opens.
     */
    private void setupAds() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.adsInterstitialID));
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        interstitialAd.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitial();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);
        themeIndex = preferences.getInt(AppConstants.KEY_THEME_INDEX, 0);
        // Falls back to the app's colorPrimary when no colour has been saved.
        primaryColor = preferences.getInt(AppConstants.KEY_PRIMARY_COLOR, getResources().getColor(R.color.colorPrimary));

        applyTheme();
        setContentView(R.layout.vault_activity_vault);

        // Zero elevation removes the action bar's shadow so that it sits flush against the tab
        // strip below it.
        getSupportActionBar().setElevation(0.0F);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("Vault");

        dbHelper = new DatabaseHelper(this);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);

        applyTabColor();

        ensureDefaultFolders();

        setupViewPager();

        requestStoragePermission();

        setupAds();

        setupAds();
    }

    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow enabled in onCreate closes this screen rather than going to a parent
        // activity.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        switch (requestCode) {
            case 101:
                // An empty result array means the request was interrupted; in that case, as on a
                // denial, the user only sees a toast and nothing else changes.
                if (grantResult.length == 0 || grantResult[0] != PackageManager.PERMISSION_GRANTED)
                    Toast.makeText(this, "WRITE_EXTERNAL_STORAGE permission is necessary for Vault", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onResume() {
        if (adView != null)
            adView.resume();
        super.onResume();
    }

}
