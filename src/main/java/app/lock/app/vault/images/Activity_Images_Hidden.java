/*
 * Shows the hidden images of one vault folder in a grid and lets the user select some of them to
 * unhide, delete or share. onResume and the two finished tasks call loadImages, which rebuilds the
 * image list from the database rows for folderName and sizes the grid columns; the adapter draws
 * each cell from that list and marks cells whose path is in selectedPaths. Selection mode starts
 * from a long press or the edit menu item and ends through onBackPressed. Deleting and unhiding
 * run as AsyncTasks that walk the selected paths off the main thread, drop the database row of
 * each file they remove, then reload the list and leave selection mode.
 */
package app.lock.app.vault.images;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.lock.tm.R;

import app.lock.app.model.VideoItem;
import app.lock.app.utils.AppConstants;
import app.lock.app.utils.DatabaseHelper;
import app.lock.app.utils.FileUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class Activity_Images_Hidden extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {

	RelativeLayout noPhotoLayout;
	DatabaseHelper dbHelper;
	InterstitialAd interstitialAd;
	/**
	 * Replaced by a new list on every loadImages call, not cleared in place; the adapter, the
	 * selection counter text and select-all all read whichever list is current.
	 */
	ArrayList<VideoItem> images = new ArrayList<>();

    SharedPreferences preferences;
    /**
     * Stays empty unless the launching intent carries FOLDER_NAME; it filters the database query
     * and is passed on to the screens opened from here.
     */
    String folderName = "";
    GridView gridView;
    FloatingActionButton fab;
    /**
     * Initial value only; loadImages replaces it with a width derived from the screen, and getView
     * makes each cell this wide and this tall.
     */
    int columnWidth = 100;
    LinearLayout hideLayout, deleteLayout, shareLayout, bottomMenuLayout, topLayout;
    ImageView hideIcon, deleteIcon, shareIcon, selectAllIcon;
    TextView selectImagesText;
    /**
     * While true, a tap toggles an image instead of opening it, the bottom action bar and top
     * select bar are visible, and the FAB is hidden.
     */
    boolean selectionMode = false;
    /**
     * Filled in step with selectedNames, so index i of both lists describes the same image;
     * UnhideImagesTask pairs them by index to find where each hidden file goes back to.
     */
    ArrayList<String> selectedPaths = new ArrayList<>();
    ArrayList<String> selectedNames = new ArrayList<>();
    /**
     * Null until onCreateOptionsMenu has run, which is why every use checks for null first.
     */
    MenuItem editMenuItem;
    int themeIndex;
    int primaryColor;
    /**
     * Builds grid cells from images; getItem and getItemId return placeholders because the click
     * handlers work from the position alone.
     */
    private BaseAdapter imageAdapter = new BaseAdapter() {

        public int getCount() {
            return images.size();
        }
        public Object getItem(int position) {return null;}
        public long getItemId(int position) {
            return 0;
        }
        @SuppressLint({"ViewHolder", "InflateParams"})
        public View getView(int position, View convertView, ViewGroup parent) {
            View gridView;
            gridView = convertView;
            // A recycled cell is reused as it is, and only a missing one is inflated, so the
            // per-cell settings below must be applied again on every call.
            if (convertView == null) {
                gridView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vault_activity_images_hidden_list_items, parent, false);
            }
            // The grid column width and the cell height are both set to columnWidth, which keeps
            // each thumbnail square.
            ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
            layoutParams.width = columnWidth;
            layoutParams.height = columnWidth;
            gridView.setLayoutParams(layoutParams);
            ImageView checkBoxImageView = (ImageView) gridView.findViewById(R.id.imageView2);
            ImageView checkBox1 = (ImageView) gridView.findViewById(R.id.checkBox1);
            ImageView playIcon = (ImageView) gridView.findViewById(R.id.imageViewPlay);
            playIcon.setVisibility(View.GONE);
            // The check overlays follow selectedPaths, so toggleSelection only has to change the
            // list and call notifyDataSetChanged for the cell to redraw with or without them.
            if (selectedPaths.contains(images.get(position).getPath())) {
                checkBoxImageView.setVisibility(View.VISIBLE);
                checkBox1.setVisibility(View.VISIBLE);
            } else {
                checkBoxImageView.setVisibility(View.GONE);
                checkBox1.setVisibility(View.GONE);
            }
            ImageView imageView = (ImageView) gridView.findViewById(R.id.imageView1);
            // Picasso decodes the file off the main thread at THUMBNAIL_SIZE square with a center
            // crop and shows the placeholder until the decode is done; any exception while setting
            // this up is printed so the remaining cells still draw.
            try {
                String imagePath = images.get(position).getPath();
                RequestCreator load = Picasso.with(gridView.getContext()).load(new File(imagePath));
                load.resize(AppConstants.THUMBNAIL_SIZE, AppConstants.THUMBNAIL_SIZE);
                load.centerCrop();
                load.placeholder(R.drawable.ic_image_placeholder);
                load.into(imageView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return gridView;
        }
    };

    /**
     * Reads the size bits of screenLayout; a screen counted as large or xlarge is treated as a
     * tablet, which loadImages uses to pick five columns instead of three.
     */
    private boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Deletes every selected hidden file behind a modal progress dialog, then reloads the grid and
     * returns to normal mode.
     */
    private class DeleteImagesTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog ;
        @Override
        protected Boolean doInBackground(String... aurl) {
            // Overwritten by each file's delete result, so the returned value reflects only the
            // last selected file; a file that fails to delete keeps its database row and so
            // appears again after the reload.
            boolean delete = false;
            for (int i = 0; i < selectedPaths.size(); i++) {
                String selectedPath = selectedPaths.get(i);
                File file = new File(selectedPath);
                delete = file.delete();
                if (delete) {
                    images.remove(selectedPaths.get(i));
                    dbHelper.deleteHiddenFile(selectedPath);
                }
            }
            return delete;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(progressDialog !=null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            // Rebuilds the list from the database, so the grid shows only the rows left after the
            // deletions.
            loadImages();
            // With selection mode on, onBackPressed only clears the selection and restores the
            // normal UI rather than closing the activity.
            onBackPressed();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Activity_Images_Hidden.this);
            progressDialog.setTitle("Deleting image");
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
	@Override
	public void onBackPressed() {
		if (selectionMode) {
			selectionMode = false;
			selectedPaths.clear();
			selectedNames.clear();
			imageAdapter.notifyDataSetChanged();
			fab.setVisibility(View.VISIBLE);
			bottomMenuLayout.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
			// Restores the long-press listener that is removed while selecting, so a later long
			// press can start selection mode again.
			gridView.setOnItemLongClickListener(this);
			getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
			if (editMenuItem != null)
				editMenuItem.setVisible(true);
		} else {
			finish();
		}
	}
	/**
	 * Adds or removes the tapped image's path and original path together, then refreshes the
	 * counter; for example, selecting a second image out of five shows "Select Images(2/5)".
	 */
	private void toggleSelection(int position) {
		if (selectedPaths.contains(images.get(position).getPath())) {
			selectedPaths.remove(images.get(position).getPath());
			selectedNames.remove(images.get(position).getOriginalPath());
		} else {
			selectedPaths.add(images.get(position).getPath());
			selectedNames.add(images.get(position).getOriginalPath());
		}
		selectImagesText.setText("Select Images(" + selectedPaths.size() + "/" + images.size() + ")");
		// The select-all icon shows checked only when every image is selected, so it is unchecked
		// again as soon as one image is deselected.
		if (selectedPaths.size() == images.size()) {
			selectAllIcon.setImageResource(R.drawable.ic_check);
		} else {
			selectAllIcon.setImageResource(R.drawable.ic_uncheck);
		}
		imageAdapter.notifyDataSetChanged();
	}
	/**
	 * Deletion starts only from the DELETE button; the negative button does nothing beyond the
	 * dialog's own dismissal.
	 */
	private void showDeleteConfirm() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Delete image");
		alertDialogBuilder.setMessage("Are you sure you want to delete selected images?");
		alertDialogBuilder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				new DeleteImagesTask().execute();
			}
		});
		alertDialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialogBuilder.show();
	}
	private void showInterstitialAd() {
		// Shows the ad only once it has finished loading; otherwise the call has no effect.
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}
	@Override
	public void onClick(View view) {
		// Routes taps from the three bottom-menu buttons to their actions; every other view id is
		// ignored.
		switch (view.getId()) {
			case R.id.layDelete: {
				showDeleteConfirm();
				break;
			}
			case R.id.layShare: {
				shareSelected();
				break;
			}
            case R.id.layHide: {
                unhideSelected();
                break;
            }
		}
	}
    private void unhideSelected() {
            // With nothing selected, only a toast appears and no task or progress dialog is
            // started.
            if (selectedPaths.size() == 0) {
                Toast.makeText(Activity_Images_Hidden.this, "No images selected", Toast.LENGTH_SHORT).show();
            } else {
                new UnhideImagesTask().execute();
            }
    }
    /**
     * Moves each selected hidden image back to its original path and shows a donut progress dialog
     * with bytes copied and the file count.
     */
    private class UnhideImagesTask extends AsyncTask<String, String, Boolean> {
        Dialog progressDialog;
        DonutProgress donutProgress;
        TextView subText;
        TextView fileCountText;
        TextView titleText;
        /**
         * Byte total of all selected files, summed in onPreExecute before any file moves; copySize
         * accumulates across files so the percentage covers the whole batch.
         */
        long totalSize = 0;
        long copySize = 0;
        /**
         * Starts at 0, so the first copied chunk always passes the interval check and publishes
         * progress straight away.
         */
        long lastTime = 0;
        @Override
        protected Boolean doInBackground(String... urls) {
            boolean delete = false;
            for (int i = 0; i < selectedPaths.size(); i++) {
                String selectedPath = selectedPaths.get(i);
                // The original path stored for the same index; its file name is reused when the
                // destination folder has to be rebuilt for the SD card.
                String newName = selectedNames.get(i);
                String mHiddenImageName = FileUtils.getFileName(newName);
                int result = 0;
                // Type 0 is handled by renaming the file, type 1 by copying it to the SD card and
                // then deleting the hidden copy; any other value leaves the file hidden and
                // untouched.
                int sdcard = FileUtils.getStorageType(Activity_Images_Hidden.this, newName);
                if (sdcard == 0) {
                	File fileToMove = new File(selectedPath);
                	long fileSize = fileToMove.length();
                    // The whole file's size is counted before the rename because a rename gives no
                    // chunks to report while it runs.
                    copySize += fileSize;
					String[] progress = {String.valueOf(i + 1), String.valueOf(totalSize), String.valueOf(copySize)};
                    publishProgress(progress);
                    // A rename needs no byte copy; only when it succeeds is the media scanned at
                    // the restored path and the database row dropped.
                    delete = fileToMove.renameTo(new File(newName));
					if(delete) {
						FileUtils.scanMedia(Activity_Images_Hidden.this, newName);
						dbHelper.deleteHiddenFile(selectedPath);
					}
                } else if (sdcard == 1) {
                    // Without a stored tree URI the destination is built from the
                    // secondary-storage and SD-folder preferences plus the original file name, and
                    // plain file streams are used.
                    if (preferences.getString(AppConstants.KEY_SD_CARD_TREE_URI, "").equals("")) {
                        String dir = preferences.getString(AppConstants.KEY_SECONDARY_STORAGE, "") + "/" + preferences.getString(AppConstants.PREF_SD_CARD_FOLDER, "");
                        newName = dir + "/" + mHiddenImageName;
                        File move = new File(newName);
                        InputStream in = null;
                        OutputStream out = null;
                        try {
                            in = new FileInputStream(selectedPath);
                            out = new FileOutputStream(move);
                            byte[] buf = new byte[8192];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                                copySize += len;
                                long curTime = System.currentTimeMillis();
                                // Throttles dialog updates to at most one per
                                // PROGRESS_UPDATE_INTERVAL milliseconds so a large file does not
                                // flood the UI thread with progress messages.
                                if (curTime - lastTime > AppConstants.PROGRESS_UPDATE_INTERVAL) {
                                    lastTime = curTime;
                                    String values[] = {String.valueOf(i + 1), String.valueOf(totalSize), String.valueOf(copySize)};
                                    publishProgress(values);
                                }
                            }
                            in.close();
                            out.close();
                            // Set only after the whole file has been copied and both streams
                            // closed; the hidden source is deleted further down only in that case.
                            result = 1;
                        } catch (IOException e) {
                            result = 0;
                            e.printStackTrace();
                            // The part copied is not left beside the file that stays hidden.
                            if (out != null) move.delete();
                        } finally {
                            FileUtils.closeStreams(in, out);
                        }
                    } else {
                        // With a tree URI, the destination is created through the document tree of
                        // the original file's parent folder, since that storage is written through
                        // a content resolver.
                        android.support.v4.provider.DocumentFile photoDF = FileUtils.getDocumentFile(newName.substring(0, newName.lastIndexOf("/")), Activity_Images_Hidden.this);
                        android.support.v4.provider.DocumentFile move = photoDF.createFile("", mHiddenImageName);
                        InputStream in = null;
                        OutputStream out = null;
                        try {
                            in = new FileInputStream(selectedPath);
                            out = Activity_Images_Hidden.this.getContentResolver().openOutputStream(move.getUri());
                            byte[] buf = new byte[8 * 1024];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                                copySize += len;
                                long curTime = System.currentTimeMillis();
                                if (curTime - lastTime > AppConstants.PROGRESS_UPDATE_INTERVAL) {
                                    lastTime = curTime;
                                    String values[] = {String.valueOf(i + 1), String.valueOf(totalSize), String.valueOf(copySize)};
                                    publishProgress(values);
                                }
                            }
                            in.close();
                            out.close();
                            result = 1;
                        } catch (IOException e) {
                            result = 0;
                            e.printStackTrace();
                        } finally {
                            FileUtils.closeStreams(in, out);
                        }
                    }
                    // The hidden file is deleted only after a complete copy, so a failed copy
                    // leaves it in place and its database row untouched.
                    if (result == 1) {
                        File file = new File(selectedPath);
                        delete = file.delete();
                        if (delete) {
                            FileUtils.scanMedia(Activity_Images_Hidden.this, newName);
                            dbHelper.deleteHiddenFile(selectedPath);
                        }
                    }
                }
            }
            return false;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // Both selection lists are replaced before the reload so no path of a moved file stays
            // selected.
            selectedPaths = new ArrayList<>();
            selectedNames = new ArrayList<>();
            loadImages();
            imageAdapter.notifyDataSetChanged();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Leaves selection mode; since selectionMode is still true here, this does not close
            // the activity.
            onBackPressed();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                String filesIndex = values[0];
                String fileSize = FileUtils.formatSize(Long.parseLong(values[1]));
                String copySize = FileUtils.formatSize(Long.parseLong(values[2]));
                // The percentage is computed in long arithmetic and truncated, for example 1,999
                // copied of 10,000 gives 19; a total of 0 makes the division throw, and the catch
                // below then skips this update.
                float progress = Long.parseLong(values[2]) * 100 / Long.parseLong(values[1]);
                donutProgress.setProgress((int) progress);
                subText.setText(copySize + "/" + fileSize);
                fileCountText.setText(filesIndex + "/" + selectedPaths.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(Activity_Images_Hidden.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            progressDialog.setCancelable(false);
            donutProgress = (DonutProgress) progressDialog.findViewById(R.id.donut_progress);
            titleText = (TextView) progressDialog.findViewById(R.id.textViewTitle);
            titleText.setText("Decrypting..");
            subText = (TextView) progressDialog.findViewById(R.id.textViewSubText);
            fileCountText = (TextView) progressDialog.findViewById(R.id.textViewNumberOfFiles);
            totalSize = 0;
            // Sizes come from the hidden files as they are before anything moves; a missing file
            // counts as 0 bytes.
            for (int count = 0; count < selectedPaths.size(); count++)
                totalSize += new File(selectedPaths.get(count)).length();
            donutProgress.setMax(100);
            subText.setText("0/" + FileUtils.formatSize(totalSize));
            fileCountText.setText("1/" + selectedPaths.size());
            donutProgress.setProgress(0);
            progressDialog.show();
        }
    }
    private void loadImages() {
        // Starts from a new list so rows removed from the database by earlier tasks disappear from
        // the grid.
        images = new ArrayList<>();
        Cursor cursor = dbHelper.getHiddenFiles(folderName, AppConstants.MEDIA_TYPE_IMAGE);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("HiddenFilesColumnID")));
                String image = cursor.getString(cursor.getColumnIndex("HiddenFilesNewName"));
                String title = cursor.getString(cursor.getColumnIndex("HiddenFilesOldName"));
                // Every item receives the same value, the total row count of this query, not a
                // per-row number.
                String count = String.valueOf(cursor.getCount());
                images.add(new VideoItem(id, FileUtils.getFileName(image), image, count, title));
            } while(cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        // Three columns on phones and five on large or xlarge screens, as decided by isTablet.
        int columns = 3;
        boolean isTablet = isTablet(this);
        if (isTablet) columns = 5;
        // With columns = 3, displaySize.x = 1080 and dpToPx(1.0F) = 3, this gives (1080 - 4*3) / 3 = 356. Integer
        // division drops any remainder.
        columnWidth = (ApplicationOwnGallery.displaySize.x - ((columns + 1) * ApplicationOwnGallery.dpToPx(1.0F))) / columns;
        gridView.setColumnWidth(columnWidth);
        // The adapter is set again on every call so the grid rebinds to the newly built list and
        // column width.
        gridView.setAdapter(imageAdapter);
        if (images.size() == 0) {
            noPhotoLayout.setVisibility(View.VISIBLE);
        } else {
            noPhotoLayout.setVisibility(View.GONE);
        }
        // Rebuilding the options menu lets onCreateOptionsMenu hide or show the edit item to match
        // the new list size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            invalidateOptionsMenu();
        }
    }
	/**
	 * Maps themeIndex 0 to 15 onto the matching style; any other value keeps the manifest theme.
	 * It must run before setContentView so the layout is inflated with the chosen theme.
	 */
	private void applyTheme() {
    	if (themeIndex == 0)
            setTheme(R.style.AppThemeForAll);
        if (themeIndex == 1)
            setTheme(R.style.AppThemeForAll1);
        if (themeIndex == 2)
            setTheme(R.style.AppThemeForAll2);
        if (themeIndex == 3)
            setTheme(R.style.AppThemeForAll3);
        if (themeIndex == 4)
            setTheme(R.style.AppThemeForAll4);
        if (themeIndex == 5)
            setTheme(R.style.AppThemeForAll5);
        if (themeIndex == 6)
            setTheme(R.style.AppThemeForAll6);
        if (themeIndex == 7)
            setTheme(R.style.AppThemeForAll7);
        if (themeIndex == 8)
            setTheme(R.style.AppThemeForAll8);
        if (themeIndex == 9)
            setTheme(R.style.AppThemeForAll9);
        if (themeIndex == 10)
            setTheme(R.style.AppThemeForAll10);
        if (themeIndex == 11)
            setTheme(R.style.AppThemeForAll11);
        if (themeIndex == 12)
            setTheme(R.style.AppThemeForAll12);
        if (themeIndex == 13)
            setTheme(R.style.AppThemeForAll13);
        if (themeIndex == 14)
            setTheme(R.style.AppThemeForAll14);
        if (themeIndex == 15)
            setTheme(R.style.AppThemeForAll15);
    }
	private void shareSelected() {
		FileUtils.shareFiles(this, selectedPaths);
	}
	/**
	 * Creates and requests a new interstitial; the listener shows it as soon as it has loaded, so
	 * the ad appears without any further call.
	 */
	private void loadInterstitialAd() {
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getResources().getString(R.string.adsInterstitialID));
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				showInterstitialAd();
			}
		});
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Preferences are read first because the theme index and primary color they hold must be
        // in place before the layout is inflated.
        preferences = getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        themeIndex = preferences.getInt(AppConstants.KEY_THEME_INDEX, 0);
        primaryColor = preferences.getInt(AppConstants.KEY_PRIMARY_COLOR, getResources().getColor(R.color.colorPrimary));
        applyTheme();
        setContentView(R.layout.vault_activity_images_hidden);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        dbHelper = new DatabaseHelper(this);
        noPhotoLayout = (RelativeLayout) findViewById(R.id.layNoPhoto);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Tints the floating action button with the saved primary color, falling back to the
        // theme's colorPrimary when none is saved.
        fab.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{primaryColor}));
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the folder picker for adding images, passing the current folder so the
                // chosen images can be hidden into it.
                Intent intent = new Intent(Activity_Images_Hidden.this, Activity_Images_Gallery_Folders.class);
                intent.putExtra("FOLDER_NAME", folderName);
                startActivity(intent);
            }
        });
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            folderName = bundle.getString("FOLDER_NAME");
            setTitle(folderName);
        }
        gridView = (GridView) findViewById(R.id.gridView1);
        TextView noPhotoTextView = (TextView) findViewById(R.id.textViewNoPhoto);
        ImageView noPhotoImageView = (ImageView) findViewById(R.id.imageViewNoPhoto);
        noPhotoTextView.setText("No image available.");
        noPhotoImageView.setBackgroundResource(R.drawable.ic_no_image);
        // A tap toggles selection while selecting; otherwise it opens the single-image viewer at
        // the tapped position in this folder.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                if (selectionMode) {
                    toggleSelection(position);
                } else {
                    Intent intent = new Intent(Activity_Images_Hidden.this, Activity_Images_Hidden_Single.class);
                    intent.putExtra("FOLDER_NAME", folderName);
                    intent.putExtra("POSITION", position);
                    startActivity(intent);
                }
            }
        });
        gridView.setOnItemLongClickListener(this);
        topLayout = (LinearLayout) findViewById(R.id.layTop);
        topLayout.setVisibility(View.GONE);
        bottomMenuLayout = (LinearLayout) findViewById(R.id.layBottomMenu);
        bottomMenuLayout.setVisibility(View.GONE);
        hideLayout = (LinearLayout) findViewById(R.id.layHide);
        hideLayout.setOnClickListener(this);
        deleteLayout = (LinearLayout) findViewById(R.id.layDelete);
        deleteLayout.setOnClickListener(this);
        shareLayout = (LinearLayout) findViewById(R.id.layShare);
        shareLayout.setOnClickListener(this);
        selectImagesText = (TextView) findViewById(R.id.textViewSelectImages);
        selectAllIcon = (ImageView) findViewById(R.id.imageViewSelectAll);
        selectAllIcon.setImageResource(R.drawable.ic_uncheck);
        hideIcon = (ImageView) findViewById(R.id.imageViewHide);
        deleteIcon = (ImageView) findViewById(R.id.imageViewDelete);
        shareIcon = (ImageView) findViewById(R.id.imageViewShare);
        hideIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        deleteIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        shareIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        selectAllIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If every image is already selected, the tap clears the selection; otherwise both
                // lists are rebuilt with every image's path and original path in grid order.
                if (selectedPaths.size() == images.size()) {
                    selectedNames = new ArrayList<>();
                    selectedPaths = new ArrayList<>();
                    selectAllIcon.setImageResource(R.drawable.ic_uncheck);
                } else if (selectedPaths.size() >= 0) {
                    selectedNames = new ArrayList<>();
                    selectedPaths = new ArrayList<>();
                    for (int i = 0; i < images.size(); i++) {
                        selectedPaths.add(images.get(i).getPath());
                        selectedNames.add(images.get(i).getOriginalPath());
                    }
                    selectAllIcon.setImageResource(R.drawable.ic_check);
                }
                selectImagesText.setText("Select Images(" + selectedPaths.size() + "/" + images.size() + ")");
                imageAdapter.notifyDataSetChanged();
            }
        });
        TextView hideTitle = (TextView) findViewById(R.id.textViewHide);
        // The shared bottom-menu slot is relabelled and given an unlock icon here, so on this
        // screen it unhides images.
        hideTitle.setText("Unhide");
        hideIcon.setImageResource(R.drawable.ic_unlock);
        loadInterstitialAd();
        loadInterstitialAd();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit, menu);
		editMenuItem = menu.getItem(0);
		if (images.size() == 0) {
			editMenuItem.setVisible(false);
		} else {
			editMenuItem.setVisible(true);
		}
		return true;
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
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
			if (editMenuItem != null)
				editMenuItem.setVisible(false);
			toggleSelection(position);
		}
		// Consumed, so the grid does not also treat the press as a tap that toggles the image off.
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar arrow, shown as a close icon while selecting, behaves like the back key.
			case android.R.id.home: {
				onBackPressed();
				return true;
			}
			case R.id.action_edit: {
				// Starts selection mode with nothing selected, unlike a long press, so the counter
				// starts at 0 out of the image count.
				if (!selectionMode) {
					selectionMode = true;
					fab.setVisibility(View.GONE);
					bottomMenuLayout.setVisibility(View.VISIBLE);
					topLayout.setVisibility(View.VISIBLE);
					gridView.setOnItemLongClickListener(null);
					getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
					if (editMenuItem != null)
						editMenuItem.setVisible(false);
					selectImagesText.setText("Select Images("+selectedPaths.size()+"/"+ images.size()+")");
					selectAllIcon.setImageResource(R.drawable.ic_uncheck);
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onResume() {
		super.onResume();
		// The empty-state view is shown first and loadImages hides it again when it finds rows;
		// reloading on every resume makes the grid match database changes made while another
		// screen was in front.
		noPhotoLayout.setVisibility(View.VISIBLE);
		loadImages();
	}
}
