/*
 * Shows the videos of one device folder as a grid and lets the user pick some to share, delete, or
 * hide in the app's vault. Each onResume runs LoadVideosTask, which reads every video path from
 * the MediaStore into phonePaths; populateGrid then keeps the paths whose parent directory equals
 * folderPath in folderVideoPaths, the list the adapter draws. A long press or the edit menu item
 * turns on selection mode, in which taps toggle paths in selectedPaths, the list that the share,
 * delete and hide actions use. HideVideosTask and DeleteVideosTask run those actions off the UI
 * thread, drop handled paths from phonePaths and refresh the grid. On an SD card without a stored
 * tree URI, the document-tree picker is offered, and onActivityResult deletes the originals
 * through processPendingVideos.
 */
package app.lock.app.vault.videos;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.lock.app.utils.AppConstants;
import app.lock.app.utils.DatabaseHelper;
import app.lock.app.utils.FileUtils;
import app.lock.tm.R;

import android.support.v4.provider.DocumentFile;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class Activity_Videos_Gallery_Videos extends AppCompatActivity implements OnClickListener, OnItemLongClickListener {

    ImageView hideIcon, deleteIcon, shareIcon, selectAllIcon;
    LinearLayout layHide, layDelete, layShare, layBottomMenu, layTop;
    TextView selectionText;
    GridView gridView;
    /**
     * Directory whose videos are listed, and a name stored with each hidden entry; both are set
     * from the launching intent's extras.
     */
    String folderPath = "", folderName = "";
    MenuItem editMenuItem;
    SharedPreferences preferences;
    /**
     * phonePaths holds every video path the MediaStore reports, folderVideoPaths the subset inside
     * folderPath that backs the grid by position, and selectedPaths the chosen entries of
     * folderVideoPaths, matched by string equality.
     */
    ArrayList<String> phonePaths = new ArrayList<>(), folderVideoPaths = new ArrayList<>(), selectedPaths = new ArrayList<>();
    /**
     * True while the top and bottom bars are shown and taps select videos instead of opening them.
     */
    boolean selectionMode = false;
    com.google.android.gms.ads.InterstitialAd interstitialAd;
    /**
     * storageMode is read once in onCreate and decides how HideVideosTask moves files; themeIndex
     * is the stored theme choice that applyTheme maps to a style.
     */
    int storageMode = 0, themeIndex;
    DatabaseHelper fileLogger;
    /**
     * Side length in pixels of each square grid cell; populateGrid replaces the 100 default before
     * it attaches the adapter.
     */
    int columnWidth = 100;

    /**
     * Adapter over folderVideoPaths: position i draws folderVideoPaths.get(i), and getItem and
     * getItemId return placeholders, so the listeners look up paths by position themselves.
     */
    @SuppressLint("InflateParams")
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return folderVideoPaths.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when the grid hands one back and inflates a new one only
            // otherwise.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.vault_activity_images_hidden_list_items, parent, false);
            }

            // Forces each cell to columnWidth by columnWidth, so thumbnails are square and match
            // the column width set on the GridView.
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.width = layoutParams.height = columnWidth;
            convertView.setLayoutParams(layoutParams);

            ImageView imageViewForeground = convertView.findViewById(R.id.imageView2);
            ImageView checkboxImage = convertView.findViewById(R.id.checkBox1);
            ImageView playImage = convertView.findViewById(R.id.imageViewPlay);

            // Every cell shows the play badge, since each entry is a video.
            playImage.setVisibility(View.VISIBLE);

            // The overlay and check mark appear only when this cell's path is in selectedPaths, so
            // notifyDataSetChanged after any change to the selection redraws the marks.
            int visibility = selectedPaths.contains(folderVideoPaths.get(position)) ? View.VISIBLE : View.GONE;
            imageViewForeground.setVisibility(visibility);
            checkboxImage.setVisibility(visibility);

            // find the imageview and draw it!
            ImageView imageView = convertView.findViewById(R.id.imageView1);
            // Glide decodes a frame of the video file into the cell, centre-cropped, and shows the
            // placeholder meanwhile; any exception is printed and the cell is returned as it is.
            try {
                String videoPath = folderVideoPaths.get(position);
                DrawableTypeRequest videoRequest;
                videoRequest = Glide.with(convertView.getContext())
                        .load(new File(videoPath));
                videoRequest.centerCrop();
                videoRequest.placeholder(R.drawable.ic_video_placeholder);
                videoRequest.into(imageView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    };

    /**
     * Treats a device as a tablet when its screen size class is large or xlarge; normal and small
     * screens return false.
     */
    private boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Rebuilds folderVideoPaths from phonePaths and reattaches the adapter, so callers run it
     * after phonePaths changes. It must run before the grid draws, because getView reads the
     * columnWidth computed here.
     */
    private void populateGrid() {
        folderVideoPaths = new ArrayList<>();
        for (int i = 0; i < phonePaths.size(); i++) {
            String path = phonePaths.get(i);
            // Cuts off the file name to get the parent directory and compares it with folderPath
            // as an exact string: /storage/emulated/0/DCIM/Camera/a.mp4 matches
            // /storage/emulated/0/DCIM/Camera, but a file in a subfolder does not. Each path must
            // contain a slash, or substring(0, -1) throws.
            String tmp = path.substring(0, path.lastIndexOf("/"));
            if (tmp.equals(folderPath))
                folderVideoPaths.add(phonePaths.get(i));
        }

        int columnSize = 3;
        if (isTablet(this))
            columnSize = 5;
        // Splits the screen width among the columns after a 1dp gap on each side of every column:
        // at 1080px wide, 1dp = 3px and 3 columns, (1080 - 3*4) / 3 = 356 px, with integer
        // division dropping any remainder.
        columnWidth = (ApplicationOwnGallery.displaySize.x - ApplicationOwnGallery.dpToPx(1.0F) * (columnSize + 1)) / columnSize;
        gridView.setColumnWidth(columnWidth);
        gridView.setAdapter(adapter);
    }

    /**
     * Runs after the tree picker returns and removes each selected original by its file name
     * inside folderPath, the step that HideVideosTask or DeleteVideosTask could not take without
     * write access. It returns false when no document can be resolved or an exception is thrown,
     * and it does not refresh the grid itself.
     */
    private boolean processPendingVideos() {
        boolean result = false;
        try {
            DocumentFile sdCardDocument = FileUtils.getDocumentFile(folderPath, this);
            if (sdCardDocument != null) {
                boolean deleted = false;
                for (int i = 0; i < selectedPaths.size(); i++) {
                    String selectedPath = selectedPaths.get(i);
                    String videoName = FileUtils.getHiddenFileName(selectedPath);
                    String destination = preferences.getString(AppConstants.KEY_SECONDARY_STORAGE_FOLDER, "") + "/" + videoName;

                    String selectedPathFileName = FileUtils.getFileName(selectedPath);
                    DocumentFile fileToDelete = sdCardDocument.findFile(selectedPathFileName);
                    if (fileToDelete != null) {
                        deleted = fileToDelete.delete();
                        // Only a file that was found is removed from the MediaStore and from
                        // phonePaths; a name missing from the folder leaves both untouched.
                        FileUtils.removeFromMediaStore(this, selectedPath);
                        phonePaths.remove(selectedPath);
                    } else {
                        deleted = false;
                    }
                }

                // Leaves selection mode, which clears selectedPaths, or finishes the activity if
                // selection mode is already off.
                onBackPressed();
                // The flag reflects the last selected path only: with three paths where only the
                // third is not found, the result is false.
                result = deleted;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Asks before deleting; only the positive button starts DeleteVideosTask, and the negative one
     * just lets the dialog close. The selection is not checked for emptiness here.
     */
    private void showDeleteConfirmation() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("Delete video");
        builder.setMessage("Are you sure you want to delete selected videos?");
        builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new DeleteVideosTask().execute();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //Do nothing
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }

    /**
     * Shows the interstitial only once it has finished loading; otherwise the call does nothing.
     */
    private void showInterstitial() {
        // Show the ad if it's ready.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Refuses an empty selection with a toast instead of starting HideVideosTask.
     */
    private void hideSelectedVideos() {
        if (selectedPaths.size() == 0) {
            Toast.makeText(this, "No videos selected", Toast.LENGTH_SHORT).show();
        } else {
            new HideVideosTask().execute();
        }
    }

    /**
     * Maps themeIndex 0 to 15 to the matching style, and any other value leaves the activity's
     * declared theme. It must run before setContentView, since setTheme affects only views
     * inflated afterwards.
     */
    @SuppressWarnings("deprecation")
    private void applyTheme() {
        if (themeIndex == 0) {
            this.setTheme(R.style.AppThemeForAll);
        }
        if (themeIndex == 1) {
            this.setTheme(R.style.AppThemeForAll1);
        }
        if (themeIndex == 2) {
            this.setTheme(R.style.AppThemeForAll2);
        }
        if (themeIndex == 3) {
            this.setTheme(R.style.AppThemeForAll3);
        }
        if (themeIndex == 4) {
            this.setTheme(R.style.AppThemeForAll4);
        }
        if (themeIndex == 5) {
            this.setTheme(R.style.AppThemeForAll5);
        }
        if (themeIndex == 6) {
            this.setTheme(R.style.AppThemeForAll6);
        }
        if (themeIndex == 7) {
            this.setTheme(R.style.AppThemeForAll7);
        }
        if (themeIndex == 8) {
            this.setTheme(R.style.AppThemeForAll8);
        }
        if (themeIndex == 9) {
            this.setTheme(R.style.AppThemeForAll9);
        }
        if (themeIndex == 10) {
            this.setTheme(R.style.AppThemeForAll10);
        }
        if (themeIndex == 11) {
            this.setTheme(R.style.AppThemeForAll11);
        }
        if (themeIndex == 12) {
            this.setTheme(R.style.AppThemeForAll12);
        }
        if (themeIndex == 13) {
            this.setTheme(R.style.AppThemeForAll13);
        }
        if (themeIndex == 14) {
            this.setTheme(R.style.AppThemeForAll14);
        }
        if (themeIndex == 15) {
            this.setTheme(R.style.AppThemeForAll15);
        }
    }

    /**
     * Hides the selected videos behind a donut progress dialog. onPreExecute sums the file sizes
     * and resolves SD-card access on the UI thread, doInBackground moves or copies each file and
     * records it through fileLogger, and onPostExecute either refreshes the grid or keeps the
     * selection for the write-access flow.
     */
    private class HideVideosTask extends AsyncTask<String, String, Boolean> {
        /**
         * Byte counters for the dialog: totalBytes is the sum of the selected file sizes,
         * transferredBytes the running total, and lastPublishTime the time of the last update sent
         * from the copy loop.
         */
        long totalBytes = 0, transferredBytes = 0, lastPublishTime = 0;
        /**
         * Writable document for folderPath, set only when an SD-card tree URI is already stored;
         * while it is null, SD-card originals are copied but not deleted.
         */
        DocumentFile sdCardDocument = null;
        Dialog progressDialog;
        TextView fileCountText, subText;
        DonutProgress donutProgress;

        @Override
        protected Boolean doInBackground(String... params) {
            for (int i = 0; i < selectedPaths.size(); i++) {
                String selectedPath = selectedPaths.get(i);
                String videoName = FileUtils.getHiddenFileName(selectedPath);
                String hiddenToPath;

                File sourcePath;
                File destinationPath;
                // Internal storage: a rename moves the file into the vault folder, so no bytes are
                // copied, and progress jumps by the whole file size just before the move.
                if (storageMode == 0) {
                    sourcePath = new File(selectedPath);
                    // The file's length is added up front, so a rename that then fails still
                    // counts toward the total shown.
                    transferredBytes = transferredBytes + sourcePath.length();
                    publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(transferredBytes));

                    // Vault target under the external storage root, named by
                    // FileUtils.getHiddenFileName from the original path.
                    hiddenToPath = Environment.getExternalStorageDirectory() + "/" + AppConstants.APP_FOLDER + "/" + AppConstants.FILE_FOLDER + "/" + AppConstants.VIDEOS_FOLDER + "/" + videoName;
                    destinationPath = new File(hiddenToPath);
                    // Creates the vault directories on first use, because renameTo does not create
                    // missing parent directories.
                    destinationPath.getParentFile().mkdirs();

                    // The vault entry is recorded and the path dropped from phonePaths only when
                    // the rename succeeds; a video that did not move stays in the grid.
                    boolean result = sourcePath.renameTo(destinationPath);
                    if (result) {
                        FileUtils.removeFromMediaStore(Activity_Videos_Gallery_Videos.this, selectedPath);
                        fileLogger.addHiddenFile(selectedPath, hiddenToPath, folderName, "Videos");
                        phonePaths.remove(selectedPath);
                    }

                } else if (storageMode == 1) {
                    // SD card: the copy goes to the secondary-storage folder saved in preferences,
                    // under the name from getHiddenFileName.
                    hiddenToPath = preferences.getString(AppConstants.KEY_SECONDARY_STORAGE_FOLDER, "") + "/" + videoName;

                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = new FileInputStream(selectedPath);
                        out = new FileOutputStream(hiddenToPath);
                        // Transfer bytes from in to out
                        byte data[] = new byte[8 * 1024];
                        // Copies in 8 KB chunks until read signals the end of the file with -1.
                        int count = 0;
                        while ((count = in.read(data)) > 0) {
                            out.write(data, 0, count);
                            transferredBytes = transferredBytes + count;
                            long now = System.currentTimeMillis();
                            // Throttles progress messages to one per PROGRESS_UPDATE_INTERVAL
                            // milliseconds, so a large file does not flood the UI thread with
                            // updates.
                            if (now - lastPublishTime > AppConstants.PROGRESS_UPDATE_INTERVAL) {
                                lastPublishTime = now;
                                publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(transferredBytes));
                            }
                        }
                        //Close the streams
                        in.close();
                        out.close();
                        // The vault entry is recorded only after both streams have closed without
                        // an exception.
                        fileLogger.addHiddenFile(selectedPath, hiddenToPath, folderName, "Videos");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // A failed copy stops the task: this original and the ones after it stay
                        // where they are, and no tutorial offers to delete them.
                        return false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    } finally {
                        // Runs on every exit from the try block, including the early returns, and
                        // hands both streams to FileUtils.closeStreams.
                        FileUtils.closeStreams(in, out);
                    }

                    // With write access the original is deleted through the document tree and
                    // removed from phonePaths; without it, the original stays in place and in the
                    // grid until processPendingVideos runs.
                    if (sdCardDocument != null) {
                        String selectedPathFileName = FileUtils.getFileName(selectedPath);
                        DocumentFile fileToDelete = sdCardDocument.findFile(selectedPathFileName);
                        boolean deleteResult = fileToDelete != null && fileToDelete.delete();
                        if (deleteResult) {
                            FileUtils.removeFromMediaStore(Activity_Videos_Gallery_Videos.this, selectedPath);
                            phonePaths.remove(selectedPath);
                        }
                    }
                }
            }

            // Reached once every selected path has been handled without a copy error; a failed
            // rename in mode 0 does not change this result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // With SD-card storage on API 20+, no stored tree URI and every copy made, the
            // selection is kept and the tutorial is shown instead. Once access is granted,
            // onActivityResult runs processPendingVideos on that same selection.
            if (result && storageMode == 1 && sdCardDocument == null && preferences.getString(AppConstants.KEY_SD_CARD_TREE_URI, "").equals("") && Build.VERSION.SDK_INT > 19) {
                showWriteAccessTutorial();
            } else {
                // The selection is cleared before populateGrid so the adapter marks no cells;
                // onBackPressed then leaves selection mode.
                selectedPaths = new ArrayList<>();
                populateGrid();
                adapter.notifyDataSetChanged();
                // A folder that is now empty closes the activity; otherwise selection mode ends
                // and the grid stays on screen.
                if (folderVideoPaths.size() == 0) {
                    finish();
                } else
                    onBackPressed();
            }

            // The dialog closes in both branches, after the tutorial is shown or after the grid is
            // refreshed.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            try {
                String number = values[0];
                String total = FileUtils.formatSize(Long.parseLong(values[1]));
                String currentProgress = FileUtils.formatSize(Long.parseLong(values[2]));
                // The percentage is computed in long arithmetic and truncated before it becomes a
                // float: 3,000,000 of 7,000,000 bytes gives 42. A zero total throws
                // ArithmeticException, which the catch prints, and the dialog is left unchanged.
                float percentage = Long.parseLong(values[2]) * 100 / Long.parseLong(values[1]);
                donutProgress.setProgress((int) percentage);
                subText.setText(currentProgress + "/" + total);
                // values[0] is the 1-based index of the file being handled, shown against the size
                // of the selection, for example 2/5.
                fileCountText.setText(number + "/" + selectedPaths.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds the non-cancelable progress dialog and its starting text before any file is
         * touched.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(Activity_Videos_Gallery_Videos.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            progressDialog.setCancelable(false);

            donutProgress = progressDialog.findViewById(R.id.donut_progress);
            TextView titleText = progressDialog.findViewById(R.id.textViewTitle);
            subText = progressDialog.findViewById(R.id.textViewSubText);
            fileCountText = progressDialog.findViewById(R.id.textViewNumberOfFiles);

            // Sizes are read before anything moves; File.length gives 0 for a missing file, so
            // such a path adds nothing to the total.
            totalBytes = 0;
            for (int i = 0; i < selectedPaths.size(); i++) {
                File file = new File(selectedPaths.get(i));
                totalBytes = totalBytes + file.length();
            }

            donutProgress.setMax(100);
            subText.setText("0 KB/" + FileUtils.formatSize(totalBytes));
            fileCountText.setText("1" + "/" + selectedPaths.size());
            donutProgress.setProgress(0);
            progressDialog.show();

            // Resolves SD-card write access only when a tree URI is stored and the API level is
            // above 19; onPostExecute checks the same conditions, with no stored URI, to decide
            // whether to show the tutorial.
            if (storageMode == 1 && !preferences.getString(AppConstants.KEY_SD_CARD_TREE_URI, "").equals("") && Build.VERSION.SDK_INT > 19) {
                sdCardDocument = FileUtils.getDocumentFile(folderPath, Activity_Videos_Gallery_Videos.this);
            }
        }
    }

    /**
     * Passes the current selection to FileUtils.shareFiles and leaves both the selection and
     * selection mode as they are.
     */
    private void shareSelectedVideos() {
        FileUtils.shareFiles(this, selectedPaths);
    }

    /**
     * Dispatches the three bottom-bar buttons, which are visible only in selection mode.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layShare:
                shareSelectedVideos();
                break;

            case R.id.layDelete:
                showDeleteConfirmation();
                break;

            case R.id.layHide:
                hideSelectedVideos();
                break;
        }
    }

    /**
     * Sets up the theme, intent data, storage mode, grid listeners and bars; LoadVideosTask fills
     * the grid later, from onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);
        themeIndex = preferences.getInt(AppConstants.KEY_THEME_INDEX, 0);
        applyTheme();
        setContentView(R.layout.vault_activity_images_gallery_images);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The PHONE_PATHS list read here is replaced by LoadVideosTask on every onResume, while
        // folderPath stays fixed for populateGrid and the storage checks.
        Bundle objBundle = this.getIntent().getExtras();
        if (objBundle != null) {
            phonePaths = objBundle.getStringArrayList("PHONE_PATHS");
            folderName = objBundle.getString("FOLDER_NAME");
            folderPath = objBundle.getString("FOLDER_PATH");
            // Titles the screen with the last path segment: /storage/emulated/0/DCIM/Camera
            // becomes Camera.
            setTitle(folderPath.substring(folderPath.lastIndexOf("/") + 1, folderPath.length()));
        }

        fileLogger = new DatabaseHelper(this);
        // storage mode of the folder: 0 internal, 1 SD card
        storageMode = FileUtils.getStorageType(this, folderPath);

        gridView = findViewById(R.id.gridView1);
        // In selection mode a tap toggles the tapped path and updates the counter and the
        // select-all icon; otherwise it opens the single-video viewer at that position.
        gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (selectionMode) {
                    if (selectedPaths.contains(folderVideoPaths.get(position)))
                        selectedPaths.remove(folderVideoPaths.get(position));
                    else
                        selectedPaths.add(folderVideoPaths.get(position));

                    // The counter reads, for example, Select Images(2/7), and the icon shows as
                    // checked only when every video in the folder is selected.
                    selectionText.setText("Select Images(" + selectedPaths.size() + "/" + folderVideoPaths.size() + ")");
                    if (selectedPaths.size() == folderVideoPaths.size()) {
                        selectAllIcon.setImageResource(R.drawable.ic_check);
                    } else {
                        selectAllIcon.setImageResource(R.drawable.ic_uncheck);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    // The viewer receives the whole folder list and the tapped index, so it can
                    // page through the same videos.
                    Intent intent = new Intent(Activity_Videos_Gallery_Videos.this, Activity_Videos_Gallery_Videos_Single.class);
                    intent.putStringArrayListExtra("LIST", folderVideoPaths);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("FOLDER_NAME", folderName);
                    startActivity(intent);
                }
            }
        });

        gridView.setOnItemLongClickListener(this);

        layTop = findViewById(R.id.layTop);
        // Both selection bars start hidden; entering selection mode shows them.
        layTop.setVisibility(View.GONE);

        layBottomMenu = findViewById(R.id.layBottomMenu);
        layBottomMenu.setVisibility(View.GONE);

        layHide = findViewById(R.id.layHide);
        layHide.setOnClickListener(this);

        layDelete = findViewById(R.id.layDelete);
        layDelete.setOnClickListener(this);

        layShare = findViewById(R.id.layShare);
        layShare.setOnClickListener(this);

        selectionText = findViewById(R.id.textViewSelectImages);

        selectAllIcon = findViewById(R.id.imageViewSelectAll);
        selectAllIcon.setImageResource(R.drawable.ic_uncheck);

        hideIcon = findViewById(R.id.imageViewHide);
        deleteIcon = findViewById(R.id.imageViewDelete);
        shareIcon = findViewById(R.id.imageViewShare);

        // Tints the three bottom-bar icons white.
        hideIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        deleteIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        shareIcon.setColorFilter(Color.parseColor("#FFFFFF"));

        // Toggles between all and none: a full selection is cleared, and anything less is replaced
        // by a copy of folderVideoPaths, separate from the list the adapter reads.
        selectAllIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedPaths.size() == folderVideoPaths.size()) {
                    selectedPaths = new ArrayList<>();
                    selectAllIcon.setImageResource(R.drawable.ic_uncheck);
                } else if (selectedPaths.size() >= 0) {
                    selectedPaths = new ArrayList<>(folderVideoPaths);
                    selectAllIcon.setImageResource(R.drawable.ic_check);
                }

                selectionText.setText("Select Images(" + selectedPaths.size() + "/" + folderVideoPaths.size() + ")");
                adapter.notifyDataSetChanged();
            }
        });

        loadInterstitialAd();
        loadInterstitialAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        // Keeps the first menu item so that selection mode can hide it and onBackPressed can show
        // it again.
        editMenuItem = menu.getItem(0);
        return true;
    }

    /**
     * A long press starts selection mode with the pressed video selected and shows both bars. The
     * listener is then detached, so later long presses do nothing until onBackPressed attaches it
     * again on leaving selection mode.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (selectionMode) {
            selectionMode = false;
            layBottomMenu.setVisibility(View.GONE);
            layTop.setVisibility(View.GONE);
        } else {
            selectedPaths.add(folderVideoPaths.get(position));
            adapter.notifyDataSetChanged();
            selectionMode = true;
            layBottomMenu.setVisibility(View.VISIBLE);
            layTop.setVisibility(View.VISIBLE);
            gridView.setOnItemLongClickListener(null);

            // Swaps the up arrow for a close icon; the home button then calls onBackPressed, which
            // leaves selection mode.
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
            if (editMenuItem != null)
                editMenuItem.setVisible(false);

            selectionText.setText("Select Images(" + selectedPaths.size() + "/" + folderVideoPaths.size() + ")");

        }
        // Consumed, so the grid does not also take the press as a click that toggles it back.
        return true;
    }

    /**
     * Creates a new interstitial ad, requests it and shows it as soon as it loads. Each call
     * replaces interstitialAd, so the activity keeps no reference to an earlier ad object.
     */
    private void loadInterstitialAd() {
        // Create the InterstitialAd and set the adUnitId.
        interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.adsInterstitialID));

        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitial();
            }
        });
    }

    /**
     * Full-screen dialog about SD-card write access; its button opens the system document-tree
     * picker with request code 42, which onActivityResult matches.
     */
    @SuppressLint("InlinedApi")
    public void showWriteAccessTutorial() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tutorial_for_write_access);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        final LinearLayout button = dialog.findViewById(R.id.button1);
        button.setOnClickListener(new OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, 42);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Handles the tree picker's result; a cancelled picker or any other request code is ignored,
     * and the selection stays in place.
     */
    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (resultCode == Activity.RESULT_OK && requestCode == 42) {
            Uri treeUri = resultData.getData();
            DocumentFile target = DocumentFile.fromTreeUri(this, treeUri);
            // Accepts the chosen tree only if it has an Android directory at its top, taken as a
            // sign that the card's root was picked; any other choice is rejected with a toast, and
            // nothing is stored.
            DocumentFile escapeRootOfMicroSdCard = target.findFile("Android");
            if (null != escapeRootOfMicroSdCard) {
                // Keeps read and write permission on the tree across restarts, then saves its URI
                // so later tasks find write access and skip the tutorial.
                getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                SharedPreferences.Editor ed = preferences.edit();
                ed.putString(AppConstants.KEY_SD_CARD_TREE_URI, treeUri.toString());
                ed.commit();
                // Deletes the originals for the selection that was left in place for this flow.
                processPendingVideos();
            } else
                Toast.makeText(this, "Invalid directory choosen, please select Root directory of your SD Card", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes the selected videos behind a spinner dialog, working on a copy of the grid list so
     * that the adapter's list is replaced only on the UI thread.
     */
    private class DeleteVideosTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;
        /**
         * Shadows the activity's storageMode with a value read again in onPreExecute.
         */
        int storageMode = 0;
        DocumentFile sdCardDocument;
        ArrayList<String> remaining;

        @Override
        protected Boolean doInBackground(String... params) {
            // Stays false when nothing is attempted: an empty selection, or SD-card storage
            // without a resolved document.
            boolean result = false;
            // internal storage, or SD card with write access
            if (storageMode == 0 || sdCardDocument != null) {
                // The flag is overwritten for each file, so the returned value reflects the last
                // selected path only.
                for (int i = 0; i < selectedPaths.size(); i++) {
                    String selectedPath = selectedPaths.get(i);
                    String selectedPathFileName = FileUtils.getFileName(selectedPath);

                    if (storageMode == 0) {
                        File fileToDelete = new File(selectedPath);
                        result = fileToDelete.delete();
                    } else {
                        DocumentFile fileToDelete = sdCardDocument.findFile(selectedPathFileName);
                        // On the SD card the file is looked up by name inside folderPath's
                        // document, and a name that is not found counts as a failure.
                        result = fileToDelete != null && fileToDelete.delete();
                    }

                    if (result) {
                        FileUtils.removeFromMediaStore(Activity_Videos_Gallery_Videos.this, selectedPath);
                        phonePaths.remove(selectedPath);
                        // Removing the path from a copy of folderVideoPaths, which onPostExecute hands
                        // to the adapter on the UI thread, lets notifyDataSetChanged reflect the
                        // deletion without calling populateGrid.
                        remaining.remove(selectedPath);
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Swaps in the copy trimmed in doInBackground, so deleted entries leave the grid even
            // when the overall result is false.
            folderVideoPaths = remaining;
            adapter.notifyDataSetChanged();

            // On success the selection is cleared and selection mode ends, or the activity
            // finishes if the folder is now empty; on failure the selection stays, which
            // processPendingVideos relies on after the picker.
            if (result) {
                selectedPaths.clear();
                adapter.notifyDataSetChanged();
                if (folderVideoPaths.size() == 0)
                    finish();
                else
                    onBackPressed();
            } else {
                Toast.makeText(Activity_Videos_Gallery_Videos.this, "Unable to delete", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Activity_Videos_Gallery_Videos.this);
            progressDialog.setTitle("Deleting videos");
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The copy is made on the UI thread before doInBackground starts.
            remaining = new ArrayList<>(folderVideoPaths);

            storageMode = FileUtils.getStorageType(Activity_Videos_Gallery_Videos.this, folderPath);

            if (storageMode == 1) {
                sdCardDocument = FileUtils.getDocumentFile(folderPath, Activity_Videos_Gallery_Videos.this);
                // With no stored tree URI on API 20 or higher, the tutorial opens while the task
                // runs; doInBackground then deletes nothing, and onPostExecute shows the failure
                // toast.
                if (sdCardDocument == null && preferences.getString(AppConstants.KEY_SD_CARD_TREE_URI, "").equals("") && Build.VERSION.SDK_INT > 19) {
                    showWriteAccessTutorial();
                }
            }
        }
    }

    /**
     * Home leaves selection mode or closes the screen, and the edit item enters selection mode
     * without selecting anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_edit) {
            if (!selectionMode) {
                selectionMode = true;
                layBottomMenu.setVisibility(View.VISIBLE);
                layTop.setVisibility(View.VISIBLE);
                gridView.setOnItemLongClickListener(null);
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
                if (editMenuItem != null)
                    editMenuItem.setVisible(false);

                selectionText.setText("Select Images(" + selectedPaths.size() + "/" + folderVideoPaths.size() + ")");
                selectAllIcon.setImageResource(R.drawable.ic_uncheck);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Back first leaves selection mode: it clears the selection and restores the long-press
     * listener, the up arrow and the edit item. Only a back press outside selection mode closes
     * the activity, and the hide and delete flows call this to leave selection mode.
     */
    @Override
    public void onBackPressed() {
        if (selectionMode) {
            selectedPaths.clear();
            adapter.notifyDataSetChanged();
            selectionMode = false;
            layBottomMenu.setVisibility(View.GONE);
            layTop.setVisibility(View.GONE);
            gridView.setOnItemLongClickListener(this);

            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
            if (editMenuItem != null)
                editMenuItem.setVisible(true);
        } else {
            finish();
        }
    }

    /**
     * Reloads the video list on every resume, including after returning from the viewer or the
     * tree picker, so the grid shows changes made meanwhile.
     */
    @Override
    public void onResume() {
        super.onResume();
        new LoadVideosTask().execute();
    }

    /**
     * Reads every video path from the MediaStore into phonePaths behind a spinner, then lets
     * populateGrid filter the paths down to folderPath.
     */
    class LoadVideosTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        ContentResolver cr;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Activity_Videos_Gallery_Videos.this);
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            // Replaces phonePaths, discarding the list from the intent extras and any earlier
            // load.
            phonePaths = new ArrayList<>();
            cr = getContentResolver();

            // Of the projected columns, only DATA, the file path, is read below.
            String[] projection = new String[]{
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.TITLE,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.MIME_TYPE,
                    MediaStore.Video.Media.SIZE,
            };

            // Queries all videos on shared external storage with no filter or sort order; a null
            // or empty cursor leaves phonePaths empty.
            Cursor cur = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
            // list the files
            if (cur != null && cur.moveToFirst()) {
                int dataColumnIndex = cur.getColumnIndex(MediaStore.Video.Media.DATA);
                do {
                    String path = cur.getString(dataColumnIndex);
                    phonePaths.add(path);
                }
                while (cur.moveToNext());
            }
            if (cur != null) {
                cur.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so the adapter's list is rebuilt there rather than in the
            // background.
            populateGrid();

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // An empty folder closes the activity, so the grid is not left showing no videos.
            if (folderVideoPaths.size() == 0)
                finish();
        }
    }
}
