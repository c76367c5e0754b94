/*
 * Lists the launchable apps that are not yet locked and locks one when its switch is flipped.
 * LoadAppsTask queries launcher activities off the main thread, sorts them by label, fills four
 * parallel lists and drops packages already stored by dbHelper, then attaches the adapter.
 * packageNames and appLabels hold every unlocked app, while visiblePackages and visibleLabels hold
 * the subset that matches the search query, which is all the adapter shows. Locking waits for a
 * fade, writes the app to dbHelper and removes it from all four lists.
 */
package app.lock.app.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Activity_UnLocked extends AppCompatActivity {
	/**
	 * Index i of packageNames and appLabels describes one app, as does index i of visiblePackages
	 * and visibleLabels, so every add or remove must touch both lists of a pair to keep them
	 * aligned.
	 */
	ArrayList<String> packageNames, visiblePackages, appLabels, visibleLabels;
	RelativeLayout noAppsLayout;
	ListView listView;
	ProgressBar progressBar;
	DatabaseHelper dbHelper;
	InterstitialAd interstitialAd;
	/**
	 * selectedPosition is the adapter position of the last switch flipped, taken from that
	 * switch's tag.
	 */
	int themeIndex, selectedPosition;

	public Activity_UnLocked() {
		this.packageNames = new ArrayList<>();
		this.visiblePackages = new ArrayList<>();
		this.appLabels = new ArrayList<>();
		this.visibleLabels = new ArrayList<>();
		this.selectedPosition = 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing preference gives index 0, the base theme.
		this.themeIndex = getSharedPreferences
				(AppConstants.PREFS_NAME, MODE_PRIVATE).getInt(AppConstants.KEY_THEME_INDEX, 0);
		// The theme has to be set before setContentView so the inflated views use its styles.
		applyTheme();
		this.setContentView(R.layout.activity_locked);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.setTitle("Unlocked Applications");
		this.dbHelper = new DatabaseHelper(this);
		listView = (ListView) this.findViewById(R.id.ListView1);
		progressBar = (ProgressBar) this.findViewById(R.id.progressBar2);
		noAppsLayout = (RelativeLayout) this.findViewById(R.id.layNoPhoto);
		// Stays hidden unless LoadAppsTask finishes with no unlocked apps.
		noAppsLayout.setVisibility(View.GONE);
		TextView textView = (TextView) this.findViewById(R.id.textViewNoPhoto);
		ImageView imageView = (ImageView) this.findViewById(R.id.imageViewNoPhoto);
		textView.setText(this.getResources().getString(R.string.msgAllLockedApps));
		imageView.setBackgroundResource(R.drawable.ic_unlock);
		// The adapter is attached only in onPostExecute, after the lists are filled.
		new LoadAppsTask().execute();
		setupAds();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_search, menu);
		SearchManager searchManager =
				(SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView =
				(SearchView) menu.findItem(R.id.menu_search).getActionView();
		searchView.setSearchableInfo
				(searchManager.getSearchableInfo(getComponentName()));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextChange(String query) {
				// Rebuilds the visible lists from the full lists with a case-insensitive substring
				// match. An empty query matches every app. LoadAppsTask fills the lists on its own
				// thread: wait for it to finish.
				synchronized (Activity_UnLocked.this) {
					visiblePackages = new ArrayList<>();
					visibleLabels = new ArrayList<>();
					// For the query "ma", the labels Camera, Maps and Gmail keep Maps and Gmail,
					// because "Camera" holds "me" but not "ma".
					for (int i = 0; i < appLabels.size(); i++) {
						if (appLabels.get(i).toLowerCase().contains(query.toLowerCase())) {
							visiblePackages.add(packageNames.get(i));
							visibleLabels.add(appLabels.get(i));
						}
					}
				}
				adapter.notifyDataSetChanged();
				// Returning false lets the SearchView also apply its default handling.
				return false;
			}

			public boolean onQueryTextSubmit(String newText) {
				return false;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Rows come from visiblePackages by position, and getItem and getItemId return placeholders,
	 * so the switch's tag carries the position instead.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		public int getCount() {
			return visiblePackages.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint({"ViewHolder", "InflateParams"})
		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			// A new row is inflated on every call and v is not reused, so each row starts with
			// fresh state and a fresh listener.
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.activity_main_list_items, null);
			TextView label = (TextView) view.findViewById(R.id.textViewName);
			TextView sub = (TextView) view.findViewById(R.id.textViewSubText);
			ImageView img = (ImageView) view.findViewById(R.id.imageView2);
			SwitchCompat check = (SwitchCompat) view.findViewById(R.id.checkBox);
			// Every listed app is unlocked, so the switch starts off, and setting it before the
			// listener is attached keeps this call from starting a lock.
			check.setChecked(false);
			check.setTag(position);
			check.setFocusable(true);
			check.setClickable(true);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// fadeOutAndRemove reads selectedPosition right away to capture the package
					// before any other row changes it.
					selectedPosition = Integer.parseInt(buttonView.getTag().toString());
					View parent = (View) buttonView.getParent();
					fadeOutAndRemove(parent);
				}
			});
			try {
				// If the package is no longer installed, a toast is shown and the row keeps its
				// layout's default text and image.
				ApplicationInfo app = getPackageManager().getApplicationInfo
						(visiblePackages.get(position), 0);
				Drawable icon = getPackageManager().getApplicationIcon(app);
				String name = getPackageManager().getApplicationLabel(app).toString();

				// Only an exact, case-sensitive "Contacts" label gets the longer text.
				if (name.equals("Contacts")) {
					label.setText("Contacts/Outgoing Calls");
				} else {
					label.setText(name);
				}
				img.setImageDrawable(icon);
				// FLAG_SYSTEM has the bit value 1, so masking with it gives 1 for system apps and
				// 0 for others.
				sub.setText(((app.flags & ApplicationInfo.FLAG_SYSTEM) == 1) ?
						"System application" : "Third-party application");
			} catch (PackageManager.NameNotFoundException e) {
				Toast.makeText(Activity_UnLocked.this, "error in getting icon", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			return view;
		}
	};

	/**
	 * Fades the row out over 500 ms and only then locks the app and drops it from the lists.
	 * The row's package is taken now and found again when the fade ends, since another row may be
	 * flipped meanwhile.
	 */
	private void fadeOutAndRemove(View view) {
		final String packageName = visiblePackages.get(selectedPosition);
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, .0f);
		fadeOut.setDuration(500);
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(fadeOut);
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// The package is looked up again because a search during the fade may have rebuilt
				// the visible lists.
				int selectedPosition = visiblePackages.indexOf(packageName);
				dbHelper.insertLockedApp
						(visibleLabels.get(selectedPosition),
								visiblePackages.get(selectedPosition));
				// With a filter active the two indexes differ: with packageNames [A, B, C] and
				// only B visible, visible index 0 maps to full index 1, and each pair is trimmed
				// at its own index.
				int selIndex = packageNames.indexOf(visiblePackages.get(selectedPosition));
				packageNames.remove(selIndex);
				appLabels.remove(selIndex);
				visiblePackages.remove(selectedPosition);
				visibleLabels.remove(selectedPosition);
				adapter.notifyDataSetChanged();
			}
		});
		animatorSet.start();
	}

	private class LoadAppsTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> appList = getPackageManager().queryIntentActivities(intent, 0);
			// The list is sorted alphabetically, ignoring case, outside the lock, since the sort
			// touches only the local appList.
			Collections.sort(appList, new Comparator<ResolveInfo>() {
				@Override
				public int compare(ResolveInfo a, ResolveInfo b) {
					String outputA = a.loadLabel(getPackageManager()).toString();
					String outputB = b.loadLabel(getPackageManager()).toString();
					return outputA.compareToIgnoreCase(outputB);
				}
			});
			// collectApps must run before removeLockedFromList, which prunes what collectApps
			// added.
			synchronized (Activity_UnLocked.this) {
				collectApps(appList);
				removeLockedFromList();
			}
			return "";
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.setVisibility(View.GONE);
			listView.setAdapter(adapter);
			// This checks packageNames and not the visible lists, so the empty view means no
			// unlocked apps at all.
			noAppsLayout.setVisibility((packageNames.size() == 0) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * An app with several launcher activities appears in appList more than once, and the contains
	 * check keeps only its first, alphabetical entry. All four lists get each entry in the same
	 * order, so the visible lists start as copies of the full ones, and a package that cannot be
	 * resolved is skipped in all four.
	 */
	private void collectApps(List<ResolveInfo> appList) {
		for (int i = 0; i < appList.size(); i++) {
			String p = appList.get(i).activityInfo.applicationInfo.packageName;
			if (!packageNames.contains(p)) {
				ApplicationInfo app = null;
				try {
					app = getPackageManager().getApplicationInfo(p, 0);
					String label = getPackageManager().getApplicationLabel(app).toString();
					appLabels.add(label);
					visibleLabels.add(label);
					packageNames.add(p);
					visiblePackages.add(p);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Does nothing before an interstitial exists or before it has loaded.
	 */
	private void showInterstitialIfLoaded() {
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	/**
	 * Runs right after collectApps, while the visible lists still equal the full ones, so the
	 * index found in packageNames is valid for all four lists. Locked packages absent from the
	 * list are skipped.
	 */
	private void removeLockedFromList() {
		Cursor curAppLocked = dbHelper.getLockedApps();
		if (curAppLocked != null && curAppLocked.moveToFirst()) {
			do {
				String id = curAppLocked.getString(curAppLocked.getColumnIndex("AppLockColumnID"));
				String name = curAppLocked.getString(curAppLocked.getColumnIndex("AppLockColumnName"));
				String pName = curAppLocked.getString(curAppLocked.getColumnIndex("AppLockColumnPackageName"));
				int selIndex = this.packageNames.indexOf(pName);
				// continue in a do-while jumps to the moveToNext condition, so the cursor still
				// advances.
				if (selIndex == -1) continue;
				this.packageNames.remove(selIndex);
				this.visiblePackages.remove(selIndex);
				this.appLabels.remove(selIndex);
				this.visibleLabels.remove(selIndex);
			} while (curAppLocked.moveToNext());
		}
		curAppLocked.close();
	}

	/**
	 * Maps themeIndex 0 to 15 to a style, and any other value leaves the theme unchanged.
	 */
	private void applyTheme() {
		if (this.themeIndex == 0) {
			this.setTheme(R.style.AppThemeForAll);
		}
		if (this.themeIndex == 1) {
			this.setTheme(R.style.AppThemeForAll1);
		}
		if (this.themeIndex == 2) {
			this.setTheme(R.style.AppThemeForAll2);
		}
		if (this.themeIndex == 3) {
			this.setTheme(R.style.AppThemeForAll3);
		}
		if (this.themeIndex == 4) {
			this.setTheme(R.style.AppThemeForAll4);
		}
		if (this.themeIndex == 5) {
			this.setTheme(R.style.AppThemeForAll5);
		}
		if (this.themeIndex == 6) {
			this.setTheme(R.style.AppThemeForAll6);
		}
		if (this.themeIndex == 7) {
			this.setTheme(R.style.AppThemeForAll7);
		}
		if (this.themeIndex == 8) {
			this.setTheme(R.style.AppThemeForAll8);
		}
		if (this.themeIndex == 9) {
			this.setTheme(R.style.AppThemeForAll9);
		}
		if (this.themeIndex == 10) {
			this.setTheme(R.style.AppThemeForAll10);
		}
		if (this.themeIndex == 11) {
			this.setTheme(R.style.AppThemeForAll11);
		}
		if (this.themeIndex == 12) {
			this.setTheme(R.style.AppThemeForAll12);
		}
		if (this.themeIndex == 13) {
			this.setTheme(R.style.AppThemeForAll13);
		}
		if (this.themeIndex == 14) {
			this.setTheme(R.style.AppThemeForAll14);
		}
		if (this.themeIndex == 15) {
			this.setTheme(R.style.AppThemeForAll15);
		}
	}

	private void setupAds() {
		AdView ad = (AdView) this.findViewById(R.id.adView);
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
		ad.loadAd(adRequest);
		ad.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}
		});
		loadInterstitialAd();
		loadInterstitialAd();
	}

	/**
	 * Each call replaces interstitialAd with a new instance and request, and its listener shows
	 * the ad as soon as it loads, without waiting for any user action.
	 */
	private void loadInterstitialAd() {
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getResources().getString(R.string.adsInterstitialID));
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
		interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdLoaded() {
				showInterstitialIfLoaded();
			}
		});
	}
}
