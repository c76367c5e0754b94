/*
 * Main screen of an app locker: it lists launcher apps with a lock switch each and keeps a
 * locked-app database in step with those switches. Three fixed entries (system settings, the app
 * store and the package installer) always sit at positions 0–2 of the shown lists; they are drawn
 * as switches in the list header, and the list adapter starts at position 3. Each time the
 * activity resumes, it rebuilds its state in a fixed order: loadLockedApps reads the database,
 * addLauncherApps appends launcher apps not already listed, the adapter is reattached and
 * setupSecurityApps binds the header. Search replaces the shown lists with a filtered copy, and
 * closing search or opening the drawer runs the same rebuild. The activity also handles the drawer
 * menu, a theme color picker that restarts the screen, ads, a rating prompt, runtime permissions
 * and storage paths saved in preferences.
 */
package app.lock.app.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.lock.app.ServiceWindowChangeDetecting;
import app.lock.app.utils.AppConstants;
import app.lock.app.utils.CircularImageView;
import app.lock.app.utils.DatabaseHelper;
import app.lock.app.vault.Activity_Vault;
import app.lock.tm.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements the navigation listener, but its callback only closes the drawer; each drawer row
 * gets its own click handler in setupDrawerItems.
 */
public class MainActivity
		extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener {
	/**
	 * Request codes that route each permission result to its branch in onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 101;
	private static final int PERMISSIONS_REQUEST_CODE_CAMERA = 100;

	SharedPreferences prefs;
	SearchView searchView;
	DrawerLayout drawerLayout;
	/**
	 * Index into the 16 theme styles and theme colors, 0 being the default; applyTheme reads it
	 * before any view is inflated.
	 */
	int themeIndex;
	/**
	 * Stored primary color, used to tint headers and dialog titles and to mark the selected swatch
	 * in the color picker.
	 */
	int primaryColor;
	AdView adView;
	TextView emailText;
	LinearLayout securityAppsLayout;
	Dialog colorDialog;
	/**
	 * Header switches for list positions 0, 1 and 2; their listeners are removed before each
	 * setChecked so that restoring state does not write to the database.
	 */
	SwitchCompat appSwitch1;
	SwitchCompat appSwitch2;
	SwitchCompat appSwitch3;
	ListView listView;
	/**
	 * Non-selectable list header holding the three security-app rows and the shortcut tiles.
	 */
	ViewGroup headerView;
	DatabaseHelper appLockDatabase;
	NavigationView navigationView;
	private GoogleApiClient apiClient;
	/**
	 * Queried and sorted once in onCreate, then reused by every rebuild.
	 */
	List<ResolveInfo> launcherActivities = new ArrayList<>();
	/**
	 * The four label and package lists are parallel: index i of a label list names the package at
	 * index i of the matching package list. The all* lists hold every loaded entry; the list*
	 * lists hold what is shown and are replaced by a filtered copy on search.
	 */
	ArrayList<String> allAppLabels = new ArrayList<>();
	ArrayList<String> listAppLabels = new ArrayList<>();
	ArrayList<String> allPackageNames = new ArrayList<>();
	ArrayList<String> listPackageNames = new ArrayList<>();
	/**
	 * In-memory copy of the packages stored as locked; each switch toggles by testing membership
	 * here rather than by its checked value.
	 */
	List<String> lockedPackageNames = new ArrayList<>();
	/**
	 * Paired by index with themeColorsDark, so swatch i saves both colors i together with index i.
	 */
	ArrayList<Integer> themeColors = new ArrayList<>();
	ArrayList<Integer> themeColorsDark = new ArrayList<>();
	/**
	 * Replaced by every loadAds call, so only the newest interstitial can be shown.
	 */
	InterstitialAd interstitialAd;

	/**
	 * One swatch per theme color. A click stores the color, its dark variant and the index, then
	 * restarts the screen so the new theme is applied.
	 */
	private BaseAdapter colorAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return themeColors.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint({ "ViewHolder", "InflateParams" })
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored; the grid holds only
			// 16 items.
			final View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_theme_color_list_items, null);
			final CircularImageView viewColor = mView.findViewById(R.id.viewColor1);
			ImageView viewImage = mView.findViewById(R.id.ImageViewColor1);
			// The tag carries the position into the click handler, which reads it back instead of
			// capturing it.
			mView.setTag(position);
			viewColor.setImageDrawable(new ColorDrawable(themeColors.get(position)));
			// The check mark appears on the swatch whose color equals primaryColor; with nothing
			// stored, primaryColor defaults to colorPrimary, which is swatch 0.
			viewImage.setVisibility(themeColors.get(position) == primaryColor ? View.VISIBLE : View.GONE);
			mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SharedPreferences.Editor editor = prefs.edit();
					// For example, tapping swatch 4 stores colorPrimary4, colorPrimaryDark4 and
					// index 4, and applyTheme later maps index 4 to AppTheme4.
					editor.putInt(AppConstants.KEY_PRIMARY_COLOR, themeColors.get((int) view.getTag()));
					editor.putInt(AppConstants.KEY_PRIMARY_COLOR_DARK, themeColorsDark.get((int) view.getTag()));
					editor.putInt(AppConstants.KEY_THEME_INDEX, (int) view.getTag());
					editor.apply();
					// The dialog is dismissed before this activity finishes, so it is not left
					// attached to a closing window.
					if (colorDialog.isShowing()) {
						colorDialog.dismiss();
					}
					// The theme is only set in onCreate, so this screen finishes instead of
					// redrawing; the next screen shown is Activity_Navigation_Hidden.
					startActivity(new Intent(MainActivity.this, Activity_Navigation_Hidden.class));
					finish();


				}
			});


			return mView;
		}
	};
	/**
	 * Shows list* entries from index 3 on, because entries 0–2 are drawn in the header by
	 * setupSecurityApps.
	 */
	private BaseAdapter appListAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			// For example, 3 security entries plus 40 launcher apps give 43 entries and 40 rows.
			return listPackageNames.size() - 3;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint({ "ViewHolder", "InflateParams" })
		@Override
		public View getView(int p, View convertView, ViewGroup parent) {
			// the first three entries are shown in the list header
			final int position = p + 3;
			// The rows are inflated fresh each time, so every row builds a new switch and
			// listener.
			View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_main_list_items, null);
			TextView textViewAppName = mView.findViewById(R.id.textViewName);
			TextView textViewAppType = mView.findViewById(R.id.textViewSubText);
			ImageView imageViewAppIcon = mView.findViewById(R.id.imageView2);
			SwitchCompat appLockSwitch = mView.findViewById(R.id.checkBox);
			// The tag holds the shifted index, so the listener can index list* directly without
			// adding 3 again.
			appLockSwitch.setTag(position);
			try {
				// If the package is not installed, the lookup throws and the row keeps the
				// layout's default text and icon, but its switch still toggles the entry.
				ApplicationInfo ai = getPackageManager().getApplicationInfo(listPackageNames.get(position), 0);
				Drawable appIcon = getPackageManager().getApplicationIcon(ai);
				String appName = getPackageManager().getApplicationLabel(ai).toString();
				if (appName.equals("Contacts")) {
					appName = "Contacts/Outgoing Calls";
				}
				String type = "";
				// Testing the FLAG_SYSTEM bit chooses the subtitle; every other app is labelled
				// third-party.
				if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
					type = "System application";
				} else {
					type = "Third-party application";
				}
				textViewAppName.setText(appName);
				textViewAppType.setText(type);
				imageViewAppIcon.setImageDrawable(appIcon);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}


			// The checked state is set before the listener is attached at 201, so restoring it
			// does not trigger a database write.
			if (lockedPackageNames.contains(listPackageNames.get(position))) {
				appLockSwitch.setChecked(true);
			} else {
				appLockSwitch.setChecked(false);
			}

			appLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					// The toggle ignores the new checked value: if the package is in
					// lockedPackageNames it is removed and its row deleted, and otherwise it is
					// added and inserted with its label. Switch, list and database stay in step
					// only while lockedPackageNames mirrors the database.
					int pos = (int) compoundButton.getTag();
					if (lockedPackageNames.contains(listPackageNames.get(pos))) {
						// set unlocked
						lockedPackageNames.remove(listPackageNames.get(pos));


						// update database
						String ID = appLockDatabase.getIdByPackageName(listPackageNames.get(pos));
						// The database row is found by package name, and that ID is then used for
						// the delete.
						appLockDatabase.deleteLockedApp(ID);
					} else {
						// set locked
						lockedPackageNames.add(listPackageNames.get(pos));
						// update database
						appLockDatabase.insertLockedApp(listAppLabels.get(pos), listPackageNames.get(pos));
					}
				}
			});

			return mView;
		}
	};

	/**
	 * Only shows the interstitial once it has loaded; it is called from the load listener set in
	 * loadAds.
	 */
	private void showInterstitialAd() {
		if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
			this.interstitialAd.show();
		}
	}

	/**
	 * Rebuilds both lists from scratch with 16 pairs on every call. Index 0 is the default color,
	 * and the order must match the style order in applyTheme, because the saved index selects
	 * both.
	 */
	private void loadThemeColors() {
		themeColors = new ArrayList<>();
		themeColorsDark = new ArrayList<>();

		// default primary color
		themeColors.add(this.getResources().getColor(R.color.colorPrimary));
		themeColorsDark.add(this.getResources().getColor(R.color.colorPrimaryDark));
		// add colors
		themeColors.add(this.getResources().getColor(R.color.colorPrimary1));
		themeColorsDark.add(this.getResources().getColor(R.color.colorPrimaryDark1));
		themeColors.add(this.getResources().getColor(R.color.colorPrimary2));
		themeColorsDark.add(this.getResources().getColor(R.color.colorPrimaryDark2));
		themeColors.add(this.getResources().getColor(R.color.colorPrimary3));
		themeColorsDark.add(this.getResources().getColor(R.color.colorPrimaryDark3));
		themeColors.add(this.getResources().getColor(R.color.colorPrimary4));
		themeColorsDark.add(this.getResources().getColor(R.color.colorPrimaryDark4));
		themeColors.add(this.getResources().getColor(R.color.colorPrimary5));
		themeColorsDark.add(this.getResources().getColor(R.color.colorPrimaryDark5));
		themeColors.add(this.getResources().getColor(R.color.colorPrimary6));
		themeColorsDark.add(this.getResources().getColor(R.color.colorPrimaryDark6));
		themeColors.add(this.getResources().getColor(R.color.colorPrimary7));
		themeColorsDark.add(this.getResources().getColor(R.color.colorPrimaryDark7));
		themeColors.add(this.getResources().getColor(R.color.colorPrimary8));
		themeColorsDark.add(this.getResources().getColor(R.color.colorPrimaryDark8));
		themeColors.add(this.getResources().getColor(R.color.colorPrimary9));
		themeColorsDark.add(this.getResources().getColor(R.color.colorPrimaryDark9));
		themeColors.add(this.getResources().getColor(R.color.colorPrimary10));
		themeColorsDark.add(this.getResources().getColor(R.color.colorPrimaryDark10));
		themeColors.add(this.getResources().getColor(R.color.colorPrimary11));
		themeColorsDark.add(this.getResources().getColor(R.color.colorPrimaryDark11));
		themeColors.add(this.getResources().getColor(R.color.colorPrimary12));
		themeColorsDark.add(this.getResources().getColor(R.color.colorPrimaryDark12));
		themeColors.add(this.getResources().getColor(R.color.colorPrimary13));
		themeColorsDark.add(this.getResources().getColor(R.color.colorPrimaryDark13));
		themeColors.add(this.getResources().getColor(R.color.colorPrimary14));
		themeColorsDark.add(this.getResources().getColor(R.color.colorPrimaryDark14));
		themeColors.add(this.getResources().getColor(R.color.colorPrimary15));
		themeColorsDark.add(this.getResources().getColor(R.color.colorPrimaryDark15));
	}

	/**
	 * Clears all five lists, adds the three security entries so they land at indices 0–2, then
	 * adds each stored package. A package that is no longer installed throws and is skipped, so it
	 * is neither listed nor counted as locked. For example, with the settings package and one chat
	 * app stored, the lists hold 3 security entries plus the chat app at index 3, and
	 * lockedPackageNames holds both packages.
	 */
	private void loadLockedApps() {
		allAppLabels = new ArrayList<>();
		listAppLabels = new ArrayList<>();
		allPackageNames = new ArrayList<>();
		listPackageNames = new ArrayList<>();
		lockedPackageNames = new ArrayList<>();
		addSecurityApps();
		Cursor data = appLockDatabase.getLockedApps();
		String packageName;

		if (data != null) {
			if (data.moveToFirst()) {
				do {
					// These two column reads are discarded; only the package name is used.
					data.getString(data.getColumnIndex("AppLockColumnID"));
					data.getString(data.getColumnIndex("AppLockColumnName"));
					packageName = data.getString(data.getColumnIndex("AppLockColumnPackageName"));
					try {
						ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, 0);
						String appName = getPackageManager().getApplicationLabel(ai).toString();
						// A stored security package is already at 0–2, so only lockedPackageNames
						// gains it; this also keeps duplicate rows from adding a second list
						// entry.
						if (!allPackageNames.contains(packageName)) {
							allAppLabels.add(appName);
							listAppLabels.add(appName);
							allPackageNames.add(packageName);
							listPackageNames.add(packageName);
						}
						lockedPackageNames.add(packageName);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

				} while (data.moveToNext());
			}
			// The cursor is closed only after the loop has read every row.
			data.close();
		}


	}

	/**
	 * Wires each drawer row to close the drawer first and then open a screen, an external link or
	 * a dialog.
	 */
	private void setupDrawerItems() {
		LinearLayout Home = findViewById(R.id.layHome);
		LinearLayout Settings = findViewById(R.id.laySettings);
		LinearLayout LinLayAlerts = findViewById(R.id.layAlerts);
		LinearLayout Vault = findViewById(R.id.layVault);
		LinearLayout About = findViewById(R.id.layAbout);
		LinearLayout Share = findViewById(R.id.layShare);
		LinearLayout RateApp = findViewById(R.id.layRate);
		LinearLayout More = findViewById(R.id.layMore);
		LinearLayout Website = findViewById(R.id.layWebsite);
		LinearLayout Locked = findViewById(R.id.layLocked);
		LinearLayout UnLocked = findViewById(R.id.layUnlocked);
		LinearLayout AppColor = findViewById(R.id.layAppColor);
		LinearLayout FakeIcon = findViewById(R.id.layFakeIcon);
		LinearLayout HideIcon = findViewById(R.id.layHideIcon);
		LinearLayout Pro = findViewById(R.id.laypro);
		LinearLayout AllOff = findViewById(R.id.layAllOff);


		Website.setOnClickListener(new View.OnClickListener()

		{
			@Override
			public void onClick(View v) {
				drawerLayout.closeDrawer(navigationView);
				startActivity(new Intent(MainActivity.this, Activity_Website.class));

			}
		});
		Home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Home is this screen, so closing the drawer is all it does.
				drawerLayout.closeDrawer(navigationView);

			}
		});
		Settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawer(navigationView);
				startActivity(new Intent(MainActivity.this, Activity_Settings.class));

			}
		});

		Vault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawer(navigationView);
				startActivity(new Intent(MainActivity.this, Activity_Vault.class));

			}
		});
		LinLayAlerts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawer(navigationView);
				startActivity(new Intent(MainActivity.this, Activity_Alerts.class));

			}
		});

		About.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				drawerLayout.closeDrawer(navigationView);

				final Dialog dialog = new Dialog(MainActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_about);
				TextView ok = dialog.findViewById(R.id.textView2);
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						dialog.dismiss();

					}
				});
				dialog.show();
				// Each loadAds call builds a new interstitial and requests a new banner; the
				// interstitial shows itself as soon as it loads.
				loadAds();
				loadAds();
			}
		});
		Share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawer(navigationView);
				shareApp();
			}
		});

		RateApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.closeDrawer(navigationView);
				// The store link comes from a string resource, so it can change without a code
				// change.
				Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_store_link)));
				startActivity(rateIntent);

			}
		});
		More.setOnClickListener(new View.OnClickListener()

		{
			@Override
			public void onClick(View v) {
				drawerLayout.closeDrawer(navigationView);
				Intent moreAppsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.link_developer_account)));
				startActivity(moreAppsIntent);

			}
		});
		Pro.setOnClickListener(new View.OnClickListener()

		{
			@Override
			public void onClick(View v) {
				drawerLayout.closeDrawer(navigationView);
				Intent proIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.link_pro)));
				startActivity(proIntent);

			}
		});


		Locked.setOnClickListener(new View.OnClickListener()

		{
			@Override
			public void onClick(View v) {
				drawerLayout.closeDrawer(navigationView);

				startActivity(new Intent(MainActivity.this, Activity_Locked.class));

			}
		});

		UnLocked.setOnClickListener(new View.OnClickListener()

		{
			@Override
			public void onClick(View v) {
				drawerLayout.closeDrawer(navigationView);

				startActivity(new Intent(MainActivity.this, Activity_UnLocked.class));

			}
		});
		AppColor.setOnClickListener(new View.OnClickListener()

		{
			@Override
			public void onClick(View v) {
				drawerLayout.closeDrawer(navigationView);

				// The color dialog is created here, and its swatch click restarts the activity.
				showThemeColorDialog();

				loadAds();
				loadAds();

			}
		});
		HideIcon.setOnClickListener(new View.OnClickListener()

		{
			@Override
			public void onClick(View v) {
				drawerLayout.closeDrawer(navigationView);

				startActivity(new Intent(MainActivity.this, Activity_Hide_App_Icon.class));

			}
		});

		FakeIcon.setOnClickListener(new View.OnClickListener()

		{
			@Override
			public void onClick(View v) {
				drawerLayout.closeDrawer(navigationView);

				startActivity(new Intent(MainActivity.this, Activity_Fake_Icon.class));

			}
		});
		AllOff.setOnClickListener(new View.OnClickListener()

		{
			@Override
			public void onClick(View v) {
				drawerLayout.closeDrawer(navigationView);

				// Unlocking happens only after the confirmation dialog's positive button.
				showAllSecurityOffDialog();

				loadAds();
				loadAds();
			}
		});

	}

	/**
	 * Binds header rows 1–3 to list* indices 0–2, so loadLockedApps must have run first and those
	 * indices must hold the real security packages. The listeners are removed before setChecked
	 * and added again at the end, so restoring state never writes to the database.
	 */
	private void setupSecurityApps() {
		ImageView imageView1 = headerView.findViewById(R.id.imageViewIcon1);
		TextView textViewName1 = headerView.findViewById(R.id.textViewName1);
		TextView textViewSubText1 = headerView.findViewById(R.id.textViewSubText1);
		appSwitch1 = headerView.findViewById(R.id.checkBox1);

		ImageView imageView2 = headerView.findViewById(R.id.imageViewIcon2);
		TextView textViewName2 = headerView.findViewById(R.id.textViewName2);
		TextView textViewSubText2 = headerView.findViewById(R.id.textViewSubText2);
		appSwitch2 = headerView.findViewById(R.id.checkBox2);

		ImageView imageView3 = headerView.findViewById(R.id.imageViewIcon3);
		TextView textViewName3 = headerView.findViewById(R.id.textViewName3);
		TextView textViewSubText3 = headerView.findViewById(R.id.textViewSubText3);
		appSwitch3 = headerView.findViewById(R.id.checkBox3);
		appSwitch1.setOnCheckedChangeListener(null);
		appSwitch2.setOnCheckedChangeListener(null);
		appSwitch3.setOnCheckedChangeListener(null);

		try {
			// Name and icon come from the package manager, not from listAppLabels; if the lookup
			// fails, the row keeps its layout defaults.
			ApplicationInfo ai = getPackageManager().getApplicationInfo(listPackageNames.get(0), 0);
			Drawable appIcon = getPackageManager().getApplicationIcon(ai);
			String appName = getPackageManager().getApplicationLabel(ai).toString();

			String type = "Prevent uninstalling or force-stop applcation";
			textViewName1.setText(appName);
			textViewSubText1.setText(type);
			imageView1.setImageDrawable(appIcon);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The checked state comes from membership in lockedPackageNames, which loadLockedApps
		// filled from the database.
		if (lockedPackageNames.contains(listPackageNames.get(0))) {
			appSwitch1.setChecked(true);
		} else {
			appSwitch1.setChecked(false);
		}


		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(listPackageNames.get(1), 0);
			Drawable appIcon = getPackageManager().getApplicationIcon(ai);
			String appName = getPackageManager().getApplicationLabel(ai).toString();

			String type = "Prevent installing or uninstalling applcation";
			textViewName2.setText(appName);
			textViewSubText2.setText(type);
			imageView2.setImageDrawable(appIcon);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (lockedPackageNames.contains(listPackageNames.get(1))) {
			appSwitch2.setChecked(true);
		} else {
			appSwitch2.setChecked(false);
		}

		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(listPackageNames.get(2), 0);
			Drawable appIcon = getPackageManager().getApplicationIcon(ai);
			String appName = getPackageManager().getApplicationLabel(ai).toString();

			String type = "Prevent installing or uninstalling applcation";
			textViewName3.setText(appName);
			textViewSubText3.setText(type);
			imageView3.setImageDrawable(appIcon);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (lockedPackageNames.contains(listPackageNames.get(2))) {
			appSwitch3.setChecked(true);
		} else {
			appSwitch3.setChecked(false);
		}


		// Uses the same membership toggle as the list rows, with the position fixed at 0; the next
		// two listeners use 1 and 2.
		appSwitch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				int pos = 0;

				if (lockedPackageNames.contains(listPackageNames.get(pos))) {
					// set unlocked
					lockedPackageNames.remove(listPackageNames.get(pos));


					// update database
					String ID = appLockDatabase.getIdByPackageName(listPackageNames.get(pos));
					appLockDatabase.deleteLockedApp(ID);
				} else {
					// set locked
					lockedPackageNames.add(listPackageNames.get(pos));
					// update database
					appLockDatabase.insertLockedApp(listAppLabels.get(pos), listPackageNames.get(pos));
				}
			}
		});
		appSwitch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				int pos = 1;

				if (lockedPackageNames.contains(listPackageNames.get(pos))) {
					// set unlocked
					lockedPackageNames.remove(listPackageNames.get(pos));


					// update database
					String ID = appLockDatabase.getIdByPackageName(listPackageNames.get(pos));
					appLockDatabase.deleteLockedApp(ID);
				} else {
					// set locked
					lockedPackageNames.add(listPackageNames.get(pos));
					// update database
					appLockDatabase.insertLockedApp(listAppLabels.get(pos), listPackageNames.get(pos));
				}
			}
		});

		appSwitch3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				int pos = 2;

				if (lockedPackageNames.contains(listPackageNames.get(pos))) {
					// set unlocked
					lockedPackageNames.remove(listPackageNames.get(pos));


					// update database
					String ID = appLockDatabase.getIdByPackageName(listPackageNames.get(pos));
					appLockDatabase.deleteLockedApp(ID);
				} else {
					// set locked
					lockedPackageNames.add(listPackageNames.get(pos));
					// update database
					appLockDatabase.insertLockedApp(listAppLabels.get(pos), listPackageNames.get(pos));
				}
			}
		});

		// Shown again here because submitting a search or expanding the search view hides it.
		securityAppsLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Must run before setContentView, since a theme set after inflation does not restyle existing
	 * views. An index outside 0–15 matches no branch and leaves the theme declared for the
	 * activity.
	 */
	private void applyTheme() {
		//apply theme to the application


		if (themeIndex == 0) {
			this.setTheme(R.style.AppTheme);

		}
		if (themeIndex == 1) {
			this.setTheme(R.style.AppTheme1);

		}
		if (themeIndex == 2) {
			this.setTheme(R.style.AppTheme2);

		}
		if (themeIndex == 3) {
			this.setTheme(R.style.AppTheme3);

		}
		if (themeIndex == 4) {
			this.setTheme(R.style.AppTheme4);

		}
		if (themeIndex == 5) {
			this.setTheme(R.style.AppTheme5);

		}
		if (themeIndex == 6) {
			this.setTheme(R.style.AppTheme6);

		}
		if (themeIndex == 7) {
			this.setTheme(R.style.AppTheme7);

		}
		if (themeIndex == 8) {
			this.setTheme(R.style.AppTheme8);

		}
		if (themeIndex == 9) {
			this.setTheme(R.style.AppTheme9);

		}
		if (themeIndex == 10) {
			this.setTheme(R.style.AppTheme10);

		}
		if (themeIndex == 11) {
			this.setTheme(R.style.AppTheme11);

		}
		if (themeIndex == 12) {
			this.setTheme(R.style.AppTheme12);

		}
		if (themeIndex == 13) {
			this.setTheme(R.style.AppTheme13);

		}
		if (themeIndex == 14) {
			this.setTheme(R.style.AppTheme14);

		}
		if (themeIndex == 15) {
			this.setTheme(R.style.AppTheme15);

		}
	}

	/**
	 * Each call creates a new interstitial and loads both the banner from the layout and the
	 * interstitial with one request. The interstitial's listener shows it as soon as it loads, so
	 * each call can show a full-screen ad.
	 */
	private void loadAds() {
		// Create an ad.
		this.interstitialAd = new InterstitialAd(this);

		this.interstitialAd.setAdUnitId(getResources().getString(R.string.adsInterstitialID));
		this.adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();

		this.adView.loadAd(adRequest);
		this.interstitialAd.loadAd(adRequest);

		this.adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}
		});
		this.interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				showInterstitialAd();
			}
		});
	}

	private boolean isAccessibilityServiceEnabled(Context context) {
		// The entry to look for has the form package/canonical class name, which is how the system
		// lists enabled accessibility services.
		final String service = getPackageName() + "/" + ServiceWindowChangeDetecting.class.getCanonicalName();
		// Stays 0 if the setting is missing, which leads to the disabled branch and a result of
		// false.
		int accessibilityEnabled = 0;
		try {
			accessibilityEnabled = Settings.Secure.getInt(
					context.getApplicationContext().getContentResolver(),
					Settings.Secure.ACCESSIBILITY_ENABLED);
			Log.v("TAG", "accessibilityEnabled = " + accessibilityEnabled);
		} catch (android.provider.Settings.SettingNotFoundException e) {
			Log.e("TAG", "Error finding setting, default accessibility to not found: "
					+ e.getMessage());
		}
		// The system setting is a colon-separated list; for example "a/a.S1:b/b.S2" yields two
		// entries, and each is compared case-insensitively with the expected name.
		TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

		if (accessibilityEnabled == 1) {
			Log.v("TAG", "***ACCESSIBILITY IS ENABLED*** -----------------");
			String settingValue = Settings.Secure.getString(
					context.getApplicationContext().getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue != null) {
				mStringColonSplitter.setString(settingValue);
				while (mStringColonSplitter.hasNext()) {
					String accessibilityService = mStringColonSplitter.next();

					Log.v("TAG", "-------------- > accessibilityService :: " + accessibilityService + " " + service);
					if (accessibilityService.equalsIgnoreCase(service)) {
						Log.v("TAG", "We've found the correct setting - accessibility is switched on!");
						return true;
					}
				}
			}
		} else {
			Log.v("TAG", "***ACCESSIBILITY IS DISABLED***");
		}

		// Reached when accessibility is off, when the service list is null, or when no entry
		// matches.
		return false;
	}

	/**
	 * Installed means getPackageInfo found the package; a NameNotFoundException means it is
	 * absent.
	 */
	private boolean isPackageInstalled(String packageName) {
		try {
			getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Appends each launcher package once, in the sorted order of the list passed in. Packages
	 * already present, such as the security entries or stored locked apps, keep their earlier
	 * index, and a package with several launcher activities keeps the first label seen.
	 */
	private void addLauncherApps(List<ResolveInfo> activities) {
		for (int i = 0; i < activities.size(); i++) {
			String packageName = activities.get(i).activityInfo.applicationInfo.packageName;
			String appName = activities.get(i).loadLabel(getPackageManager()).toString();


			if (!allPackageNames.contains(packageName)) {

				allPackageNames.add(packageName);
				listPackageNames.add(packageName);

				allAppLabels.add(appName);
				listAppLabels.add(appName);
			}
		}
	}

	private void requestCameraPermission() {
		// Runtime permission checks apply from Android M on; older versions grant permissions at
		// install time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

				requestPermissions(new String[]{android.Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CODE_CAMERA);
			}
		}
	}

	/**
	 * On M and later, a missing storage permission triggers a request and a return, and
	 * setupStorage then runs from onRequestPermissionsResult once access is granted. If storage is
	 * already granted, camera is requested next and setupStorage runs at once; below M it runs
	 * directly.
	 */
	private void requestStoragePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

				requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
				return;
			} else {
				requestCameraPermission();
			}
		}
		setupStorage();
	}

	/**
	 * Counts calls in the "RATE_APP" store; the prompt appears only when the count has reached 10
	 * and the state is still LATER. For example, from a fresh install, calls 1–10 raise the count
	 * to 10, and call 11 resets it to 0 and shows the dialog. After RATED or NEVER, the count
	 * stays at 10 and nothing more happens.
	 */
	private void checkRateApp() {
		SharedPreferences pref = getSharedPreferences("RATE_APP", Context.MODE_PRIVATE);
		String rateApp = pref.getString("rate_app", "LATER");

		int triggerCount = pref.getInt("rate_app_count", 0);

		if (triggerCount < 10) {
			triggerCount++;
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("rate_app_count", triggerCount);
			// commit writes synchronously, so the new count is stored before the next check.
			editor.commit();

		} else if (rateApp.equals("LATER")) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("rate_app_count", 0);
			editor.commit();
			showRateDialog();
		}
	}

	/**
	 * Sends a plain-text message with the app name and store link through the system chooser.
	 */
	private void shareApp() {

		String shareBody = "Install " + getResources().getString(R.string.app_name) + " - It can lock your Apps and hide your photos and videos. install link: " + getResources().getString(R.string.app_store_link);
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, "Share Via"));
	}

	/**
	 * Each of the three buttons changes the stored state before dismissing: rate sets RATED and
	 * opens the store, later resets the count so ten more calls pass before the next prompt, and
	 * no thanks sets NEVER.
	 */
	private void showRateDialog() {
		final Dialog dialog = new Dialog(MainActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_rate_app);

		TextView rateApp = dialog.findViewById(R.id.TextView02);
		TextView remindLater = dialog.findViewById(R.id.textView2);
		TextView noThanks = dialog.findViewById(R.id.TextView03);

		// Rating sets RATED and opens the store link, so checkRateApp never shows this dialog
		// again.
		rateApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				SharedPreferences pref = getSharedPreferences("RATE_APP", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("rate_app", "RATED");
				editor.commit();

				dialog.dismiss();
				Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_store_link)));
				startActivity(rateIntent);

			}
		});

		// Only the counter is reset; the state stays LATER, so checkRateApp shows the prompt again
		// after ten more calls.
		remindLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				SharedPreferences pref = getSharedPreferences("RATE_APP", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("rate_app_count", 0);
				editor.commit();

				dialog.dismiss();
			}
		});

		noThanks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				SharedPreferences pref = getSharedPreferences("RATE_APP", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("rate_app", "NEVER");
				editor.commit();

				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Must be called on empty lists so the three entries take indices 0–2, which setupSecurityApps
	 * and the adapter offset rely on. The third package is whichever installer package the device
	 * has, and its label is the same either way.
	 */
	private void addSecurityApps() {

		//Settings
		allPackageNames.add("com.android.settings");
		listPackageNames.add("com.android.settings");
		allAppLabels.add("Settings");
		listAppLabels.add("Settings");




		//Google Play Store
		allPackageNames.add("com.android.vending");
		listPackageNames.add("com.android.vending");
		allAppLabels.add("Google Play Store");
		listAppLabels.add("Google Play Store");

		if (isPackageInstalled("com.google.android.packageinstaller")) {
			allPackageNames.add("com.google.android.packageinstaller");
			listPackageNames.add("com.google.android.packageinstaller");

		} else {
			allPackageNames.add("com.android.packageinstaller");
			listPackageNames.add("com.android.packageinstaller");
		}
		allAppLabels.add("Package Installer");
		listAppLabels.add("Package Installer");

	}

	/**
	 * On yes, every stored row is deleted and onResume is called directly, rebuilding the lists
	 * and switches from the now empty database.
	 */
	private void showAllSecurityOffDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("All Security Off");
		alert.setMessage("Are you sure you want to unlock all apps?");
		alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				appLockDatabase.deleteAllLockedApps();
				onResume();
			}
		});

		alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.show();

	}

	/**
	 * Tints the drawer header and the main header with the stored primary color.
	 */
	private void applyHeaderColor() {
		RelativeLayout headLay = findViewById(R.id.layDrawerHeader);
		RelativeLayout headLay2 = findViewById(R.id.layMainHeader);
		headLay.setBackgroundColor(primaryColor);
		headLay2.setBackgroundColor(primaryColor);
	}

	/**
	 * Stores the root of the first external volume by removing the app-specific files suffix; for
	 * example, /storage/emulated/0/Android/data/<package>/files becomes /storage/emulated/0. If a
	 * second volume is listed, it creates APP_FOLDER and then FILE_FOLDER under that volume's
	 * files directory.
	 */
	private void setupStorage() {
		File[] ext = android.support.v4.content.ContextCompat.getExternalFilesDirs(this, null);
		SharedPreferences.Editor editor = prefs.edit();

		String primaryStorage = ext[0].getAbsolutePath().replace("/Android/data/" + getPackageName() + "/files", "");
		editor.putString(AppConstants.KEY_PRIMARY_STORAGE, primaryStorage);
		editor.apply();
		if (ext.length > 1) {
			if (!new File(ext[1].getAbsolutePath() + "/" + AppConstants.APP_FOLDER).exists()) {
				new File(ext[1].getAbsolutePath() + "/" + AppConstants.APP_FOLDER).mkdir();
			}
			if (!new File(ext[1].getAbsolutePath() + "/" + AppConstants.APP_FOLDER + "/" + AppConstants.FILE_FOLDER).exists()) {
				// The secondary keys are written only when this mkdir creates the folder; if the
				// folder already exists, the values stored before are kept.
				if (new File(ext[1].getAbsolutePath() + "/" + AppConstants.APP_FOLDER + "/" + AppConstants.FILE_FOLDER).mkdir()) {
					editor = prefs.edit();
					// The replace removes the literal suffix only if the built path contains it;
					// otherwise the full path is stored as is.
					String secondStorage = (ext[1].getAbsolutePath() + "/" + AppConstants.APP_FOLDER + "/" + AppConstants.FILE_FOLDER).replace("/Android/data/" + getPackageName() + "/files/.applock_DoNotDelete/.file", "");
					editor.putString(AppConstants.KEY_SECONDARY_STORAGE, secondStorage);
					editor.putString(AppConstants.KEY_SECONDARY_STORAGE_FOLDER, ext[1].getAbsolutePath() + "/" + AppConstants.APP_FOLDER + "/" + AppConstants.FILE_FOLDER);
					editor.apply();
				}
			}
		}

	}

	/**
	 * The dialog leads to the system accessibility settings. The service check runs only in
	 * onCreate, so returning from settings does not show the dialog again on this screen.
	 */
	private void showAccessibilityDialog() {
		final Dialog dialog = new Dialog(MainActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_accessibility);

		TextView headingColor = dialog.findViewById(R.id.textView5);
		headingColor.setBackgroundColor(primaryColor);
		LinearLayout layAccessibility = dialog.findViewById(R.id.layAccessibility);

		layAccessibility.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent accessibilityIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
				startActivityForResult(accessibilityIntent, 0);
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * loadThemeColors must run before the adapter is set, because getCount reads themeColors. The
	 * dialog is kept in a field so the swatch click can dismiss it.
	 */
	private void showThemeColorDialog() {
		colorDialog = new Dialog(MainActivity.this);
		colorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		colorDialog.setContentView(R.layout.dialog_theme_color);
		TextView textViewTitle = colorDialog.findViewById(R.id.textViewTitle);
		textViewTitle.setBackgroundColor(primaryColor);
		GridView colorGridView = colorDialog.findViewById(R.id.gridViewAppColor);

		loadThemeColors();

		colorGridView.setAdapter(colorAdapter);

		colorDialog.show();
	}

	/**
	 * The selected item is read but not used; the only effect is closing the drawer.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		item.getItemId();

		drawerLayout.closeDrawer(GravityCompat.START);


		return true;
	}

	/**
	 * Builds a new index action on each call, one for onStart and one for onStop.
	 */
	public com.google.android.gms.appindexing.Action getIndexApiAction() {
		com.google.android.gms.appindexing.Thing object = new com.google.android.gms.appindexing.Thing.Builder()

				.setName("Main Page")
				.setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
				.build();
		return new com.google.android.gms.appindexing.Action.Builder("http://schema.org/ViewAction").setObject(object).setActionStatus("http://schema.org/CompletedActionStatus").build();
	}

	/**
	 * Back first closes an open drawer and only otherwise leaves the screen; any exception during
	 * this is swallowed.
	 */
	@Override
	public void onBackPressed() {
		try {
			DrawerLayout drawer = findViewById(R.id.drawer_layout);
			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			} else {
				super.onBackPressed();
			}
		} catch (Exception ignored) {
		}
	}


	/**
	 * The theme must be set before setContentView, and the header must be added before an adapter
	 * is set. The lists are not filled here: launcherActivities is prepared, and onResume, which
	 * follows onCreate, builds the list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = this.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);

		prefs = getApplicationContext().getSharedPreferences("MyPref", 0); // 0 - for private mode
		prefs.edit();

		// Read before setContentView so applyTheme can set the theme before any view is inflated.
		themeIndex = prefs.getInt(AppConstants.KEY_THEME_INDEX, 0);
		applyTheme();
		setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		drawerLayout = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		// The toggle links the toolbar's menu button to the drawer and keeps its icon in step with
		// the drawer state.
		drawerLayout.setDrawerListener(toggle);
		toggle.syncState();

		// When the drawer opens while search is expanded, search is collapsed and the full list is
		// rebuilt, the same way the search close listener does it.
		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// searchView is assigned in onCreateOptionsMenu, which runs after onCreate.
				if (!searchView.isIconified()) {
					searchView.onActionViewCollapsed();
					securityAppsLayout.setVisibility(View.VISIBLE);
					loadLockedApps();
					addLauncherApps(launcherActivities);
					listView.setAdapter(appListAdapter);
					setupSecurityApps();
				}
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerClosed(View drawerView) {
			}


		});

		navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		appLockDatabase = new DatabaseHelper(this);
		emailText = (TextView) findViewById(R.id.textViewEmail);


		emailText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});

		listView = findViewById(R.id.listView1);
		// inflate header
		headerView = (ViewGroup) getLayoutInflater().inflate(R.layout.content_main_header, listView, false);
		listView.addHeaderView(headerView, null, false);
		securityAppsLayout = headerView.findViewById(R.id.laySecurityApps);
		RelativeLayout RellayVault = headerView.findViewById(R.id.RellayVault);
		RellayVault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(MainActivity.this, Activity_Vault.class));

			}
		});
		RelativeLayout RellaySettings = headerView.findViewById(R.id.RellaSettngs);
		RellaySettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(MainActivity.this, Activity_Settings.class));

			}
		});

		RelativeLayout RellaAlerts = headerView.findViewById(R.id.RellayAlerts);
		RellaAlerts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(MainActivity.this, Activity_Alerts.class));

			}
		});


		RelativeLayout RellaAllSecurityOff = headerView.findViewById(R.id.RellayAllSecurityOff);
		RellaAllSecurityOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAllSecurityOffDialog();
			}
		});


		setupDrawerItems();


		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
		builder.addApi(com.google.android.gms.appindexing.AppIndex.API);
		apiClient = builder.build();
		prefs = this.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
		// The default matches themeColors index 0, so a fresh install marks swatch 0 as selected.
		primaryColor = prefs.getInt(AppConstants.KEY_PRIMARY_COLOR, getResources().getColor(R.color.colorPrimary));
		// This value is read and discarded.
		prefs.getInt(AppConstants.KEY_PRIMARY_COLOR_DARK, getResources().getColor(R.color.colorPrimary));
		applyHeaderColor();

		// Starts the storage, then camera, permission chain; setupStorage runs here or from the
		// permission callback.
		requestStoragePermission();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Sorted case-insensitively by label; addLauncherApps keeps this order. Each comparison
		// loads both labels again from the package manager.
		launcherActivities = getPackageManager().queryIntentActivities(mainIntent, 0);
		// Sort the list.
		Collections.sort(launcherActivities, new Comparator<ResolveInfo>() {
			@Override
			public int compare(ResolveInfo resolveInfo, ResolveInfo resolveInfo2) {
				return resolveInfo.loadLabel(getPackageManager()).toString().compareToIgnoreCase(
						resolveInfo2.loadLabel(getPackageManager()).toString());
			}
		});

		// Checked once per creation; a missing service brings up the dialog that leads to the
		// system settings.
		if (!isAccessibilityServiceEnabled(getApplicationContext())) {
			showAccessibilityDialog();
		}

		loadAds();

		// Counts this creation toward the rating prompt threshold.
		checkRateApp();

		loadAds();
	}

	/**
	 * Keeps the search view in a field for the drawer listener and wires search, plus menu items
	 * that each open a store page.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_search, menu);


		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		menu.findItem(R.id.More_Apps);
		menu.findItem(R.id.More_Apps).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://play.google.com/store/search?q=pub%3Aexampledev&c=apps"));
				startActivity(i);
				return true;
			}
		});


		menu.findItem(R.id.L1);
		menu.findItem(R.id.L1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.trafficsigns.pk"));
				startActivity(i);
				return true;
			}
		});


		menu.findItem(R.id.L2);
		menu.findItem(R.id.L2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.publicsaftey.all"));
				startActivity(i);
				return true;
			}
		});


		menu.findItem(R.id.L3);
		menu.findItem(R.id.L3).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.mandidesign.pk"));
				startActivity(i);
				return true;
			}
		});


		menu.findItem(R.id.L4);
		menu.findItem(R.id.L4).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.mufaradat.pk"));
				startActivity(i);
				return true;
			}
		});


		menu.findItem(R.id.L5);
		menu.findItem(R.id.L5).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://play.google.com/store/apps/details?id=app.lock.tm"));
				startActivity(i);
				return true;
			}
		});




		// Submitting a query keeps the all* entries whose label contains the query, ignoring case,
		// and then inserts three placeholders at 0–2 so the adapter's offset of 3 still lines up.
		// For example, a query matching two apps gives 5 entries and 2 rows. The hidden header
		// never shows the placeholders. Typing alone does not filter, because onQueryTextChange
		// does nothing.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				securityAppsLayout.setVisibility(View.GONE);
				listPackageNames = new ArrayList<>();
				listAppLabels = new ArrayList<>();

				for (int i = 0; i < allAppLabels.size(); i++) {
					if (allAppLabels.get(i).toLowerCase().contains(query.toLowerCase())) {
						listPackageNames.add(allPackageNames.get(i));
						listAppLabels.add(allAppLabels.get(i));
					}
				}
				// placeholders for the three header entries skipped by the list adapter
				listPackageNames.add(0, "DummyPackage1");
				listPackageNames.add(1, "DummyPackage2");
				listPackageNames.add(2, "DummyPackage3");
				listAppLabels.add(0, "Dummy1");
				listAppLabels.add(1, "Dummy2");
				listAppLabels.add(2, "Dummy3");


				// The adapter is already attached and reads list* on each call, so a notify is
				// enough to show the new size and rows.
				appListAdapter.notifyDataSetChanged();
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		// Closing search restores the header and rebuilds the full list from the database, in the
		// same order as onResume.
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {

				securityAppsLayout.setVisibility(View.VISIBLE);

				loadLockedApps();

				addLauncherApps(launcherActivities);

				listView.setAdapter(appListAdapter);

				setupSecurityApps();
				return false;
			}
		});

		// Hides the security rows as soon as the search field expands, before any query is
		// submitted.
		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				securityAppsLayout.setVisibility(View.GONE);
			}
		});

		return true;
	}


	/**
	 * The banner is released before the activity is torn down.
	 */
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}


	/**
	 * A storage grant repeats the granted branch of requestStoragePermission: camera is requested,
	 * then storage paths are saved. A denial only shows a toast, so setupStorage does not run.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					requestCameraPermission();
					setupStorage();
				} else {
					Toast.makeText(this, "WRITE_EXTERNAL_STORAGE permission is necessary for Break-in Alerts", Toast.LENGTH_SHORT).show();
				}
				return;
			case PERMISSIONS_REQUEST_CODE_CAMERA:
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, "CAMERA permission is necessary for Break-in Alerts", Toast.LENGTH_SHORT).show();
				}
				return;
		}
	}

	/**
	 * Rebuilds everything from the database each time the activity comes to the foreground, so the
	 * switches match the stored locked apps. Any exception during the rebuild is caught and
	 * dropped.
	 */
	@Override
	public void onResume() {
		try {
			super.onResume();

			// The adapter is detached before the lists it reads are replaced, and the header
			// listeners are removed so no toggle fires during the rebuild.
			listView.setAdapter(null);
			if (appSwitch1 != null) {
				appSwitch1.setOnCheckedChangeListener(null);
			}
			if (appSwitch2 != null) {
				appSwitch2.setOnCheckedChangeListener(null);
			}
			if (appSwitch3 != null) {
				appSwitch3.setOnCheckedChangeListener(null);
			}

			loadLockedApps();
			addLauncherApps(launcherActivities);
			listView.setAdapter(appListAdapter);
			setupSecurityApps();

			if (this.adView != null) {
				this.adView.resume();
			}

		} catch (Exception e) {
		}
	}

	/**
	 * The client is connected before the index action starts, and onStop ends the action before
	 * disconnecting.
	 */
	@Override
	public void onStart() {
		super.onStart();

		apiClient.connect();
		com.google.android.gms.appindexing.AppIndex.AppIndexApi.start(apiClient, getIndexApiAction());
	}

	@Override
	public void onStop() {
		super.onStop();

		com.google.android.gms.appindexing.AppIndex.AppIndexApi.end(apiClient, getIndexApiAction());
		apiClient.disconnect();
	}



}
