/*
 * Shows the hidden videos of one folder as a grid of square thumbnails, reloaded from the database
 * helper's hidden-file rows each time the screen resumes. A long press or the edit menu starts
 * selection mode, where taps toggle entries in two parallel lists: the hidden paths and their
 * recorded original paths. The bottom bar then shares, deletes or unhides the selection. Delete
 * and unhide run as background tasks that read those lists, reload the grid and leave selection
 * mode through onBackPressed. The floating button opens the folder picker for adding videos and
 * passes it the same folder name.
 */
package app.lock.app.vault.videos;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.lock.app.model.VideoItem;
import app.lock.app.utils.AppConstants;
import app.lock.app.utils.DatabaseHelper;
import app.lock.app.utils.FileUtils;
import app.lock.tm.R;

import android.support.v4.provider.DocumentFile;

import com.bumptech.glide.DrawableTypeRequest;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class Activity_Videos_Hidden extends AppCompatActivity implements OnClickListener, OnItemLongClickListener {

	/**
	 * Folder whose hidden videos are listed. It stays empty unless the launching intent carries
	 * FOLDER_NAME, and it is passed on to the single-video and gallery-folder screens.
	 */
	String folderName = "";
	GridView gridView;
	/**
	 * Replaced by a new list on every loadVideos call, so grid positions index into the latest
	 * load.
	 */
	ArrayList<VideoItem> items;
	DatabaseHelper database;
	RelativeLayout noPhotoLayout;
	FloatingActionButton fab;

	/**
	 * Side length in pixels of each square grid cell, recomputed in loadVideos before the adapter
	 * is set.
	 */
	int thumbSize = 100;

	/**
	 * True while taps toggle selection instead of opening a video. A long press or the edit menu
	 * turns it on, and onBackPressed turns it off.
	 */
	boolean selectionMode = false;

	LinearLayout deleteLayout, hideLayout, shareLayout, bottomMenuLayout,topLayout;

	/**
	 * Hidden file paths of the selected items. selectedNames holds the matching original paths at
	 * the same indices, so the two lists must always be changed together.
	 */
	ArrayList<String> selectedPaths;
	ArrayList<String> selectedNames;

	TextView selectCountText;
	ImageView hideIcon, deleteIcon, shareIcon, selectAllIcon;

	int themeIndex;
	int primaryColor;
	/**
	 * Assigned only when the options menu is created and may still be null before then, which is
	 * why every use checks it first.
	 */
	MenuItem editMenuItem;

	com.google.android.gms.ads.InterstitialAd interstitialAd;

	SharedPreferences prefs;

	/**
	 * Large and extra-large screens count as tablets and get 5 grid columns, others get 3.
	 */
	private boolean isTabletLayout(Context context) {
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}

	/**
	 * The lists are created here rather than in onCreate, so the adapter and click handlers never
	 * see null.
	 */
	public Activity_Videos_Hidden() {
		items = new ArrayList<VideoItem>();
		selectedPaths = new ArrayList<String>();
		selectedNames = new ArrayList<String>();
	}

	/**
	 * Adds or removes the item at position in both selection lists, keyed by its hidden path, then
	 * refreshes the counter, the select-all icon and the grid. Example: with 4 videos and 3
	 * already selected, selecting the fourth sets the text to "Select Videos(4/4)" and switches
	 * the icon to checked.
	 */
	private void toggleSelection(int position) {
		if (selectedPaths.contains(items.get(position).getPath())) {
			selectedPaths.remove(items.get(position).getPath());
			selectedNames.remove(items.get(position).getOriginalPath());
		} else {
			selectedPaths.add(items.get(position).getPath());
			selectedNames.add(items.get(position).getOriginalPath());
		}
		selectCountText.setText("Select Videos(" + selectedPaths.size() + "/"
				+ items.size() + ")");

		if (selectedPaths.size() == items.size()) {
			selectAllIcon.setImageResource(R.drawable.ic_check);
		} else {
			selectAllIcon.setImageResource(R.drawable.ic_uncheck);
		}

		adapter.notifyDataSetChanged();

	}

	@Override
	public void onBackPressed() {
		// Back first leaves selection mode: it clears both lists and restores the add button, the
		// bars, the long-press listener and the back arrow. The screen closes only when selection
		// mode is already off. The delete and unhide tasks call this after they finish so the grid
		// returns to browsing.
		if (selectionMode) {
			selectedPaths.clear();
			selectedNames.clear();

			adapter.notifyDataSetChanged();

			selectionMode = false;
			fab.setVisibility(View.VISIBLE);

			bottomMenuLayout.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);

			// The long-press listener was removed when selection mode started, so it is attached
			// again here.
			gridView.setOnItemLongClickListener(this);

			getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);

			if(editMenuItem != null){
				editMenuItem.setVisible(true);
			}

		} else {
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		// Each bottom-bar button acts on the current selection lists.
		switch (view.getId()) {
		case R.id.layHide:
			unhideSelected();
			break;
		case R.id.layDelete:
			showDeleteConfirm();
			break;
		case R.id.layShare:
			shareSelected();
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme index and primary color are read, and the theme applied, before
		// setContentView, so the layout is inflated with the chosen style.
		prefs=getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
		themeIndex = prefs.getInt(AppConstants.KEY_THEME_INDEX, 0);
		primaryColor = prefs.getInt(AppConstants.KEY_PRIMARY_COLOR, getResources().getColor(R.color.colorPrimary));
		applyTheme();
		setContentView(R.layout.vault_activity_images_hidden);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		database = new DatabaseHelper(this);

		noPhotoLayout = (RelativeLayout) findViewById(R.id.layNoPhoto);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setBackgroundTintList(new ColorStateList(new int[][]{{0}}, new int[]{primaryColor}));
        fab.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Activity_Videos_Hidden.this, Activity_Videos_Gallery_Folders.class);
				intent.putExtra("FOLDER_NAME", folderName);
				startActivity(intent);
				
			}
		});

		// Without extras, folderName stays empty and no title is set.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			folderName = bundle.getString("FOLDER_NAME");
			setTitle(folderName);
		}

		gridView = (GridView) findViewById(R.id.gridView1);
		TextView noPhoto = (TextView) findViewById(R.id.textViewNoPhoto);
		ImageView noPhotoIcon = (ImageView) findViewById(R.id.imageViewNoPhoto);
		noPhoto.setText(getResources().getString(R.string.noVideoAvailable));
		noPhotoIcon.setBackgroundResource(R.drawable.ic_video_no);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In selection mode a tap only toggles the item. Otherwise the folder name and the
				// index into items, as last loaded, go to the single-video screen.
				if (selectionMode) {
					toggleSelection(position);

				} else {
					Intent i = new Intent(Activity_Videos_Hidden.this,
							Activity_Videos_Hidden_Single.class);
					i.putExtra("FOLDER_NAME", folderName);
					i.putExtra("POSITION", position);
					startActivity(i);
				}
			}
		});

		gridView.setOnItemLongClickListener(this);

			// Both selection bars start hidden and are shown only in selection mode.
			bottomMenuLayout = (LinearLayout) findViewById(R.id.layBottomMenu);
			bottomMenuLayout.setVisibility(View.GONE);
			topLayout= (LinearLayout) findViewById(R.id.layTop);
		topLayout.setVisibility(View.GONE);

			hideLayout = (LinearLayout) findViewById(R.id.layHide);
			hideLayout.setOnClickListener(this);
			deleteLayout = (LinearLayout) findViewById(R.id.layDelete);
			deleteLayout.setOnClickListener(this);
			shareLayout=(LinearLayout)findViewById(R.id.layShare);
			shareLayout.setOnClickListener(this);

			selectCountText = (TextView) findViewById(R.id.textViewSelectImages);

			selectAllIcon = (ImageView) findViewById(R.id.imageViewSelectAll);
			selectAllIcon.setImageResource(R.drawable.ic_uncheck);

			hideIcon = (ImageView) findViewById(R.id.imageViewHide);
			deleteIcon = (ImageView) findViewById(R.id.imageViewDelete);
			shareIcon=(ImageView)findViewById(R.id.imageViewShare);

			hideIcon.setColorFilter(Color.parseColor("#FFFFFF"));
			deleteIcon.setColorFilter(Color.parseColor("#FFFFFF"));
			shareIcon.setColorFilter(Color.parseColor("#FFFFFF"));
		selectAllIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Select-all works as a toggle. If every item is already selected, both lists are
				// replaced with empty ones. Otherwise both are rebuilt from every item's hidden
				// and original path in grid order, so they stay aligned by index. Example: with 2
				// of 5 selected, the lists become all 5 and the text reads "Select Videos(5/5)".
				if (selectedPaths.size() == items.size()) {
					selectedNames = new ArrayList<String>();
					selectedPaths = new ArrayList<String>();

					selectAllIcon.setImageResource(R.drawable.ic_uncheck);

				} else if (selectedPaths.size() >= 0) {
					selectedNames = new ArrayList<String>();
					selectedPaths = new ArrayList<String>();
					for (int i = 0; i < items.size(); i++) {
						selectedPaths.add(items.get(i).getPath());
						selectedNames.add(items.get(i).getOriginalPath());
					}
					selectAllIcon.setImageResource(R.drawable.ic_check);
				}
				selectCountText.setText("Select Videos(" + selectedPaths.size()
						+ "/" + items.size() + ")");
				adapter.notifyDataSetChanged();
			}
		});

		// On this screen the hide action is relabelled as unhide, and unhideSelected runs
		// DecryptVideosTask.
		TextView hideTitle = (TextView) findViewById(R.id.textViewHide);
		hideTitle.setText(getResources().getString(R.string.unhide));
		hideIcon.setImageResource(R.drawable.ic_unlock);

		loadInterstitialAd();

		loadInterstitialAd();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit, menu);
		editMenuItem = menu.getItem(0);
		if(items.size()==0){
			editMenuItem.setVisible(false);
		}else{
			editMenuItem.setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Starting selection mode hides the add button and shows both bars. It also removes this
		// long-press listener so later long presses do nothing, swaps the up arrow for a close
		// icon, and selects the pressed item.
		if (selectionMode) {
			selectionMode = false;
			fab.setVisibility(View.VISIBLE);
			bottomMenuLayout.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
		} else {
			selectionMode = true;
			fab.setVisibility(View.GONE);

			bottomMenuLayout.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.VISIBLE);
			gridView.setOnItemLongClickListener(null);

			getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);

			if(editMenuItem != null){
				editMenuItem.setVisible(false);
			}

			toggleSelection(position);
		}

		// Consumed, so the grid does not also take the press as a click that toggles it back.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// Edit starts selection mode the same way a long press does but selects nothing. Home goes
		// through onBackPressed, so it leaves selection mode before it closes the screen.
		int i = item.getItemId();
		if (i == R.id.action_edit) {
			if(!selectionMode){
				selectionMode = true;
				fab.setVisibility(View.GONE);
				
					bottomMenuLayout.setVisibility(View.VISIBLE);
					topLayout.setVisibility(View.VISIBLE);
				
				gridView.setOnItemLongClickListener(null);

				getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);

				if(editMenuItem != null){
					editMenuItem.setVisible(false);
				}

				selectCountText.setText("Select Videos(" + selectedPaths.size()
						+ "/" + items.size() + ")");
				selectAllIcon.setImageResource(R.drawable.ic_uncheck);
			}
			return true;
		}else if (i == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The empty layout stays shown until loadVideos finds rows. Reloading on every resume
		// makes changes made on screens opened from here appear on return.
		noPhotoLayout.setVisibility(View.VISIBLE);
		loadVideos();

	}


	/**
	 * Shows the interstitial only after it has loaded. It is called from the ad listener, so the
	 * ad appears as soon as loading completes.
	 */
	private void showInterstitialAd() {
		if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
			this.interstitialAd.show();
		}
	}

	/**
	 * Each call replaces interstitialAd with a new instance and starts a new request.
	 */
	private void loadInterstitialAd() {
		interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
		interstitialAd.setAdUnitId(getResources().getString(R.string.adsInterstitialID));
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest
				.Builder()
				.build();
		interstitialAd.loadAd(adRequest);
		interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdLoaded() {
				showInterstitialAd();
			}
		});
	}


	private void loadVideos() {
		// Fills a new list from this folder's rows of the video media type.
		items = new ArrayList<VideoItem>();
		Cursor c = database.getHiddenFiles(folderName, AppConstants.MEDIA_TYPE_VIDEO);
		if (c != null && c.moveToFirst()) {
			do {
				// Each row gives an id, the stored hidden path and the original path. count is the
				// cursor's total row count, so it is the same for every item.
				String id = String.valueOf(c.getInt(c.getColumnIndex("HiddenFilesColumnID")));
				String path = c.getString(c.getColumnIndex("HiddenFilesNewName"));
				String name = c.getString(c.getColumnIndex("HiddenFilesOldName"));
				String count = String.valueOf(c
						.getCount());
				items.add(new VideoItem(id, FileUtils.getFileName(path), path, count, name));
			} while (c.moveToNext());
		}
		// The cursor is closed even when it returned no rows.
		if (c != null) {
			c.close();
		}
		int columns = 5;
		if (isTabletLayout(this)) {
			columns = 5;
		} else {
			columns = 3;
		}
		// Splits the width displaySize.x into equal square cells after subtracting columns + 1 gaps of dpToPx(1).
		// Example: displaySize.x = 1080, dpToPx(1) = 3, 3 columns gives (1080 - 12) / 3 = 356.
		thumbSize = (ApplicationOwnGallery.displaySize.x - ((columns + 1) * ApplicationOwnGallery.dpToPx(1))) / columns;
		gridView.setColumnWidth(thumbSize);
		// Setting the adapter again makes the grid rebuild with the new list and cell size.
		gridView.setAdapter(adapter);
		if (items.size() == 0) {
			noPhotoLayout.setVisibility(View.VISIBLE);
		} else {
			noPhotoLayout.setVisibility(View.GONE);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			invalidateOptionsMenu();
		}

	}

	/**
	 * Maps saved indexes 0 to 15 to sixteen styles. Any other value sets no theme here.
	 */
	private void applyTheme() {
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

    /**
     * The adapter reads items and selectedPaths directly, so any change to either needs
     * notifyDataSetChanged. getItem returns null and getItemId returns 0, so nothing can rely on
     * them.
     */
    private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return items.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused. Size, selection overlay and thumbnail are set on every
			// call, so nothing from a previous position carries over.
			if (convertView == null) {
				convertView = ((LayoutInflater) Activity_Videos_Hidden.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vault_activity_images_hidden_list_items, parent, false);
			}

			LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.height = thumbSize;
            layoutParams.width = thumbSize;
            convertView.setLayoutParams(layoutParams);

			ImageView selectedBackground = (ImageView) convertView.findViewById(R.id.imageView2);
			ImageView checkIcon = (ImageView) convertView.findViewById(R.id.checkBox1);
			ImageView playIcon = (ImageView) convertView.findViewById(R.id.imageViewPlay);
			playIcon.setVisibility(View.VISIBLE);

			// Selection is matched by hidden path, so the overlay follows the file rather than the
			// position.
			if (!selectedPaths.contains(items.get(position).getPath())) {
				checkIcon.setVisibility(View.GONE);
				selectedBackground.setVisibility(View.GONE);
			} else {
				checkIcon.setVisibility(View.VISIBLE);
				selectedBackground.setVisibility(View.VISIBLE);
			}

			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);

			try {
				String path = items.get(position).getPath();
				// Glide loads the hidden file as a centre-cropped thumbnail, showing the
				// placeholder until it is ready. Exceptions while building the request are only
				// logged.
				DrawableTypeRequest request = com.bumptech.glide.Glide.with(convertView.getContext()).load(new File(path));
				request.centerCrop();
				request.placeholder(R.drawable.ic_video_placeholder);
				request.into(imageView);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	};

	/**
	 * Deletion starts only after the user confirms. Cancel does nothing and keeps the selection.
	 */
	private void showDeleteConfirm() {
		android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);

		alert.setTitle("Delete video");
		alert.setMessage("Are you sure you want to delete selected videos?");
		alert.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new DeleteVideosTask().execute();
			}
		});

		alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Canceled.
			}
		});

		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.show();
	}

	/**
	 * Deletes each selected hidden file and its database row in the background, behind a progress
	 * dialog the user cannot cancel.
	 */
	private class DeleteVideosTask extends AsyncTask<String, String, Boolean> {

		ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(String... params) {
			boolean success = false;
			// The returned flag reflects only the last file's delete. A database row is removed
			// only when its file was actually deleted, so a failed delete leaves the video listed.
			for (int i = 0; i < selectedPaths.size(); i++) {
				String hiddenName = selectedPaths.get(i);
				File file = new File(hiddenName);

				success = file.delete();

				if (success) {
					items.remove(selectedPaths.get(i));
					database.deleteHiddenFile(hiddenName);
				}
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Reloads the grid, then leaves selection mode through onBackPressed, which clears
			// both lists.
			loadVideos();
			onBackPressed();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(Activity_Videos_Hidden.this);
			progressDialog.setTitle("Deleting video");
			progressDialog.setMessage("Please wait..");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Puts each selected video back at its recorded original path, with a donut progress dialog
	 * showing bytes done out of the total and the current file number.
	 */
	private class DecryptVideosTask extends AsyncTask<String, String, Boolean> {

		Dialog dialog;

		DonutProgress donutProgress;
		TextView titleView, subTextView, countView;

		long totalBytes = 0, copiedBytes = 0, lastPublishTime = 0;

		@Override
		protected Boolean doInBackground(String... params) {
			// Reads selectedPaths and selectedNames by the same index and relies on them staying
			// aligned.
			for (int i = 0; i < selectedPaths.size(); i++) {
				String src = selectedPaths.get(i);
				String des = selectedNames.get(i);

				String fileName = FileUtils.getFileName(des);

				// 0: the file is moved back by renaming, 1: it is copied and the hidden file deleted
				int storageType = FileUtils.getStorageType(Activity_Videos_Hidden.this, des);

				// A rename completes in one step, so progress jumps by the file's full length
				// before the rename.
				if (storageType == 0) {
					copiedBytes += new File(src).length();
					publishProgress(String.valueOf(i + 1),
							String.valueOf(totalBytes),
							String.valueOf(copiedBytes));

					// The media scan and row removal happen only when the rename succeeds. On
					// failure the file stays hidden and listed.
					if (new File(src).renameTo(new File(des))) {
						FileUtils.scanMedia(Activity_Videos_Hidden.this, des);
						database.deleteHiddenFile(src);
					}
				} else if (storageType == 1) {
					boolean success = false;
					// With no SD card URI saved, or no original folder found through it, the video
					// is copied into the unhide folder under the storage path instead of its
					// original location. des is updated so the media scan targets the new file.
					if (FileUtils.getDocumentFile(des.substring(0, des.lastIndexOf("/")), Activity_Videos_Hidden.this) == null) {
						String file_path = prefs.getString(AppConstants.KEY_SECONDARY_STORAGE,"") + "/" + prefs.getString(AppConstants.PREF_SD_CARD_FOLDER,"");
						String fileURI = file_path + "/" + fileName;
						des = fileURI;
					
						InputStream in = null;
						OutputStream out = null;
						try {
							in = new FileInputStream(src);

							out = new FileOutputStream(fileURI);
							// Copies in 8 KB blocks and adds each block's length to copiedBytes,
							// which keeps growing across files.
							byte[] buf = new byte[8192];
							int len;

							while ((len = in.read(buf)) > 0) {
								out.write(buf, 0, len);

								copiedBytes += len;
								long curTime = System.currentTimeMillis();

								// Progress is published at most once per PROGRESS_UPDATE_INTERVAL
								// milliseconds, so large copies do not flood the UI thread.
								if (curTime - lastPublishTime > AppConstants.PROGRESS_UPDATE_INTERVAL) {
									lastPublishTime = curTime;

									publishProgress(String.valueOf(i + 1),
											String.valueOf(totalBytes),
											String.valueOf(copiedBytes));
								}

							}

							in.close();
							out.close();

							success = true;

						} catch (IOException e) {
							e.printStackTrace();
							success = false;
						} finally {
							FileUtils.closeStreams(in, out);
						}

					}

					else {

						// Otherwise a new document with the original file name is created in the
						// original folder through the storage access framework, and the bytes are
						// written to its content URI.
						DocumentFile destDocument = FileUtils.getDocumentFile(des.substring(0, des.lastIndexOf("/")), Activity_Videos_Hidden.this).createFile("", fileName);

						InputStream in = null;
						OutputStream out = null;
						try {
							in = new FileInputStream(src);
							out = getContentResolver().openOutputStream(destDocument.getUri());
							byte[] buf = new byte[8192];
							int len;

							while ((len = in.read(buf)) > 0) {
								out.write(buf, 0, len);

								copiedBytes += len;

								long curTime = System.currentTimeMillis();

								if (curTime - lastPublishTime > AppConstants.PROGRESS_UPDATE_INTERVAL) {
									lastPublishTime = curTime;
									publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(copiedBytes));
								}

							}

							success = true;

							in.close();
							out.close();

						} catch (IOException e) {
							e.printStackTrace();
							success = false;
						} finally {
							FileUtils.closeStreams(in, out);
						}

					}

					// The hidden file is deleted, rescanned and removed from the database only
					// after a full copy. If the copy fails, it stays hidden and listed.
					if (success) {
						if (new File(src).delete()) {
							FileUtils.scanMedia(Activity_Videos_Hidden.this, des);
							database.deleteHiddenFile(src);
						}
					}

				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The lists are replaced before the reload so no cell shows as selected. selectionMode
			// is still on, so onBackPressed leaves selection mode instead of finishing.
			selectedPaths = new ArrayList<String>();
			selectedNames = new ArrayList<String>();
			loadVideos();
			adapter.notifyDataSetChanged();
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			onBackPressed();
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Values arrive as strings: file number, total bytes and bytes copied. The percentage
			// uses long division before the float conversion. Example: 52428800 copied of
			// 209715200 gives 5242880000 / 209715200 = 25.
			super.onProgressUpdate(progress);

			try {
				String fileIndex = progress[0];
				long total = Long.parseLong(progress[1]);
				long copied = Long.parseLong(progress[2]);

				String t = FileUtils.formatSize(total);
				String c = FileUtils.formatSize(copied);

				float perc = (copied * 100 / total);

				donutProgress.setProgress((int) perc);

				subTextView.setText(c + "/" + t);

				countView.setText(fileIndex + "/" + selectedPaths.size());

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			// Before the task starts, the total size is found on the UI thread by summing the
			// lengths of the selected hidden files, and the counter starts at file 1.
			dialog = new Dialog(Activity_Videos_Hidden.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_progress_dialog_custom);
			dialog.setCancelable(false);

			donutProgress = (DonutProgress) dialog.findViewById(R.id.donut_progress);

			titleView = (TextView) dialog.findViewById(R.id.textViewTitle);
			titleView.setText("Decrypting..");

			subTextView = (TextView) dialog.findViewById(R.id.textViewSubText);

			countView = (TextView) dialog.findViewById(R.id.textViewNumberOfFiles);

			long total = 0;
			for (int i = 0; i < selectedPaths.size(); i++) {
				total += new File(selectedPaths.get(i)).length();
			}

			totalBytes = total;

			donutProgress.setMax(100);
			subTextView.setText("0/" + FileUtils.formatSize(totalBytes));

			countView.setText("1/" + selectedPaths.size());

			donutProgress.setProgress(0);

			dialog.show();
		}

	}
	
	/**
	 * Shares the hidden file paths, not the original paths.
	 */
	private void shareSelected() {
		FileUtils.shareFiles(this,selectedPaths);
	}

	private void unhideSelected() {
		// With nothing selected, unhiding only shows a toast.
		if (selectedPaths.size() == 0) {
			Toast.makeText(Activity_Videos_Hidden.this, "No videos selected",
					Toast.LENGTH_SHORT).show();
		} else {
			new DecryptVideosTask().execute();
		}
	}

}
