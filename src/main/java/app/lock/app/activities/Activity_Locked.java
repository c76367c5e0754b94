/*
 * Shows the apps recorded as locked in the local database, lets the user take each one out of the
 * locked set by flipping its switch, and filters the list by a search query. onCreate applies the
 * saved theme and then starts LoadLockedAppsTask, which fills the full lists (packageNames,
 * appLabels) and their filtered copies off the main thread. The adapter draws rows only from the
 * filtered lists, and the search listener rebuilds those from the full ones. Turning a switch off
 * fades its row, deletes the database record and removes the app from all four lists. A banner and
 * an interstitial ad are requested at startup, and the interstitial is shown as soon as it loads.
 */
package app.lock.app.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.lock.app.utils.AppConstants;
import app.lock.app.utils.DatabaseHelper;
import app.lock.tm.R;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class Activity_Locked extends AppCompatActivity {
    DatabaseHelper dbHelper;
    ListView listView;
    ProgressBar progressBar;
    /**
     * packageNames and appLabels are parallel lists: entry i of one belongs with entry i of the
     * other, and the filtered pair works the same way, so every add or remove must touch both
     * members of a pair at the same index.
     */
    ArrayList<String> packageNames = new ArrayList<>();
    ArrayList<String> filteredPackageNames = new ArrayList<>();
    ArrayList<String> appLabels = new ArrayList<>();
    ArrayList<String> filteredAppLabels = new ArrayList<>();
    RelativeLayout noPhotoLayout;
    int theme;

    InterstitialAd interstitialAd;

    /**
     * Index into the filtered lists of the row whose switch was last flipped; the switch listener
     * sets it just before calling animateRemoveItem, which reads it at once.
     */
    int selectedPosition = 0;
    /**
     * getItem and getItemId return placeholders; rows are looked up only by position in
     * filteredPackageNames.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getCount() {
            // The count follows the filtered list, so a search with no matches shows an empty list
            // while packageNames still holds every locked app.
            return filteredPackageNames.size();
        }

        @Override
        @SuppressLint({"ViewHolder", "InflateParams"})
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call instead of reusing the recycled view, so each
            // row gets a fresh switch with its own listener and tag.
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_main_list_items, null);
            TextView textView = (TextView) itemView.findViewById(R.id.textViewName);
            TextView subTextView = (TextView) itemView.findViewById(R.id.textViewSubText);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView2);
            SwitchCompat switchCompat = (SwitchCompat) itemView.findViewById(R.id.checkBox);
            // Every row on this screen is a locked app, so the switch starts on; any change to it,
            // which in practice means switching it off, starts the removal.
            switchCompat.setChecked(true);
            // The tag stores the row position so the listener can tell which filtered entry this
            // switch belongs to.
            switchCompat.setTag(i);
            switchCompat.setFocusable(true);
            switchCompat.setClickable(true);
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The tag holds the Integer set above; parsing its string form gives the
                    // position back.
                    selectedPosition = Integer.parseInt(compoundButton.getTag().toString());
                    // The switch's parent is treated as the row view to fade out.
                    animateRemoveItem((View) compoundButton.getParent());
                }
            });
            try {
                // Icon and label come from the package manager rather than the label lists, so the
                // row shows the currently installed name.
                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(filteredPackageNames.get(i), 0);
                Drawable applicationIcon = getPackageManager().getApplicationIcon(applicationInfo);
                String applicationLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                // Only the exact label "Contacts" is rewritten, and only for display; the search
                // still matches against the label stored in appLabels.
                if (applicationLabel.equals("Contacts")) {
                    applicationLabel = "Contacts/Outgoing Calls";
                }
                textView.setText(applicationLabel);
                imageView.setImageDrawable(applicationIcon);
                // bit 1 is ApplicationInfo.FLAG_SYSTEM
                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                    subTextView.setText("System application");
                } else {
                    subTextView.setText("Third-party application");
                }
            } catch (PackageManager.NameNotFoundException e) {
                Toast.makeText(Activity_Locked.this, "error in getting icon", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
            return itemView;
        }
    };

    /**
     * Runs loadLockedApps on a background thread, and attaches the adapter only after the lists
     * are filled.
     */
    private class LoadLockedAppsTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            loadLockedApps();
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            listView.setAdapter(adapter);
            // The empty-state layout depends on the full packageNames list, so it appears only
            // when the database returned no locked apps at all.
            noPhotoLayout.setVisibility(packageNames.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The theme index is read and applied before setContentView, because setTheme does not
        // restyle views that have already been inflated.
        theme = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE).getInt(AppConstants.KEY_THEME_INDEX, 0);
        applyTheme();
        setContentView(R.layout.activity_locked);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Locked Applications");
        dbHelper = new DatabaseHelper(this);
        listView = (ListView) findViewById(R.id.ListView1);
        progressBar = (ProgressBar) findViewById(R.id.progressBar2);
        noPhotoLayout = (RelativeLayout) findViewById(R.id.layNoPhoto);
        noPhotoLayout.setVisibility(View.GONE);
        TextView textView = (TextView) findViewById(R.id.textViewNoPhoto);
        ImageView imageView = (ImageView) findViewById(R.id.imageViewNoPhoto);
        textView.setText(getResources().getString(R.string.msgNoLockedApps));
        imageView.setBackgroundResource(R.drawable.ic_lock);
        // Loading is asynchronous: until onPostExecute runs, the list has no adapter and the
        // progress bar is visible.
        new LoadLockedAppsTask().execute();
        loadAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Matching is a case-insensitive substring test on the label. For example, the query
            // "cam" matches "Camera" and "My Camera". An empty query matches every label, so
            // clearing the search restores the full list.
            @Override
            public boolean onQueryTextChange(String query) {
                // loadLockedApps fills the lists on the task's thread: wait for it to finish.
                synchronized (Activity_Locked.this) {
                    // New filtered lists replace the old ones, and both take entries from the same
                    // index i of the full lists, so package and label stay paired.
                    filteredPackageNames = new ArrayList<>();
                    filteredAppLabels = new ArrayList<>();
                    for (int i = 0; i < appLabels.size(); i++) {
                        if (appLabels.get(i).toLowerCase().contains(query.toLowerCase())) {
                            filteredPackageNames.add(packageNames.get(i));
                            filteredAppLabels.add(appLabels.get(i));
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                // Returning false leaves the SearchView's default handling of the query in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String str) {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the up arrow is handled here, and it closes the screen; every other item goes to
        // the default handling.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    /**
     * Fades the given row out over 500 ms. Only when the fade ends does it delete the app's
     * database record, remove the app from both pairs of lists and redraw, so the row stays
     * visible until the animation finishes.
     */
    private void animateRemoveItem(View view) {
        // Another row may be flipped during the fade: its end finds this row again by package.
        final String packageName = filteredPackageNames.get(selectedPosition);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
        fadeOut.setDuration(500);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(fadeOut);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                int selectedPosition = filteredPackageNames.indexOf(packageName);
                // The record id is looked up by package name and then deleted, which takes the app
                // out of the locked set stored in the database.
                String appId = dbHelper.getIdByPackageName(filteredPackageNames.get(selectedPosition));
                dbHelper.deleteLockedApp(appId);
                // While a search is active, the full-list index differs from the filtered one. For
                // example, if the filter leaves only "Camera" at position 0 and packageNames holds
                // it at 3, the full pair is trimmed at 3 and the filtered pair at 0.
                int selIndex = packageNames.indexOf(filteredPackageNames.get(selectedPosition));
                packageNames.remove(selIndex);
                appLabels.remove(selIndex);
                filteredPackageNames.remove(selectedPosition);
                filteredAppLabels.remove(selectedPosition);
                // After the redraw, getView rebuilds every row, so the tags are reassigned to the
                // shifted positions.
                adapter.notifyDataSetChanged();
            }
        });
        animatorSet.start();
    }

    /**
     * Shows the interstitial only if one has finished loading; the load listener in
     * loadInterstitialAd calls it.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Synchronized on the activity, the same lock the search listener takes. Walks the cursor from
     * its first row to its last, adding each package to both package lists and its label to both
     * label lists.
     */
    private synchronized void loadLockedApps() {
        packageNames = new ArrayList<>();
        filteredPackageNames = new ArrayList<>();
        Cursor cursor = dbHelper.getLockedApps();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                cursor.getString(cursor.getColumnIndex("AppLockColumnID"));
                cursor.getString(cursor.getColumnIndex("AppLockColumnName"));
                String packageName = cursor.getString(cursor.getColumnIndex("AppLockColumnPackageName"));
                packageNames.add(packageName);
                filteredPackageNames.add(packageName);
                try {
                    String appLabel = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(packageName, 0)).toString();
                    appLabels.add(appLabel);
                    filteredAppLabels.add(appLabel);
                } catch (PackageManager.NameNotFoundException e) {
                    // If the app is no longer installed, its package name is used as the label, so
                    // every package still has a paired label and the indexes stay aligned.
                    appLabels.add(packageName);
                    filteredAppLabels.add(packageName);
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Maps a stored index from 0 to 15 to the matching style; the checks are independent, but at
     * most one of them can match. Any other value leaves the activity's default theme in place.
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

    private void loadAds() {
        // Requests a banner ad into the layout's adView, then sets up the interstitial.
        AdView adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
        loadInterstitialAd();
        loadInterstitialAd();
    }

    private void loadInterstitialAd() {
        // Each call creates a new interstitial and replaces the field. Its listener shows the ad
        // as soon as it finishes loading, so it appears without any user action.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.adsInterstitialID));
        com.google.android.gms.ads.AdRequest request = new com.google.android.gms.ads.AdRequest.Builder().build();
        interstitialAd.loadAd(request);
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitialAd();
            }
        });
    }
}
