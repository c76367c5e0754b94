/*
 * Shows the images of one folder as a grid, lets the user select some of them, and hides (moves
 * into the vault), deletes or shares the selection. Each onResume runs LoadImagesTask, which
 * rebuilds phonePaths from the MediaStore. refreshGrid then filters phonePaths into
 * folderImagePaths and binds imageAdapter. A long press or the edit menu turns on selectionMode,
 * and taps then add to or remove from selectedPaths. HideImagesTask and DeleteImagesTask act on
 * selectedPaths and remove the paths they handle from phonePaths. SD card folders (storage type 1)
 * need a stored document tree URI, which showWriteAccessDialog and onActivityResult obtain.
 */
package app.lock.app.vault.images;

import android.annotation.SuppressLint;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.lock.tm.R;

import app.lock.app.utils.AppConstants;
import app.lock.app.utils.DatabaseHelper;
import app.lock.app.utils.FileUtils;
import android.support.v4.provider.DocumentFile;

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

/**
 * onClick serves the three bottom-bar layouts, and onItemLongClick is the way into selection mode
 * from a long press.
 */
public class Activity_Images_Gallery_Images extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemLongClickListener {
    //All necessary variables
    SharedPreferences prefs;

    /**
     * Compared for exact equality with each image's parent directory in refreshGrid, so a value
     * with a trailing slash would match no image.
     */
    String folderPath = "";
    /**
     * Passed on to the single-image viewer and written into the hidden-file log for each hidden
     * image.
     */
    String folderName = "";
    /**
     * First item of menu_edit, set in onCreateOptionsMenu; it can still be null before the menu is
     * created, hence the null checks wherever it is toggled.
     */
    MenuItem editMenuItem;

    /**
     * Every image path the MediaStore reports; the intent value is replaced by LoadImagesTask, and
     * the tasks remove each path they move or delete.
     */
    ArrayList<String> phonePaths = new ArrayList<String>();
    /**
     * The images whose parent directory is folderPath; grid positions index into this list, and
     * the adapter reads it on every call.
     */
    ArrayList<String> folderImagePaths = new ArrayList<String>();
    /**
     * The current selection, matched by string equality against folderImagePaths entries; it
     * drives the overlays and is the input of hide, delete and share.
     */
    ArrayList<String> selectedPaths = new ArrayList<String>();

    GridView imageGrid;
    ImageView hideIcon, deleteIcon, shareIcon, selectAllIcon;
    TextView selectionText;

    LinearLayout hideLayout, deleteLayout, shareLayout, bottomLayout, topLayout;

    InterstitialAd interstitialAd;
    int themeIndex;
    /**
     * Storage type of folderPath from FileUtils.getStorageType; HideImagesTask acts only on 0
     * (plain file rename) and 1 (copy then delete through the document tree).
     */
    int folderType = 0;
    /**
     * Records the original and vault path of every hidden image.
     */
    DatabaseHelper hiddenFileLog;
    /**
     * Decides whether a tap toggles an image's selection or opens the single-image viewer.
     */
    boolean selectionMode = false;
    /**
     * Pixel size of each square cell, recomputed by refreshGrid and applied to both width and
     * height in getView.
     */
    int columnWidth = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);

        // The theme must be set before setContentView inflates the layout, otherwise the inflated
        // views keep the default theme.
        themeIndex = prefs.getInt(AppConstants.KEY_THEME_INDEX, 0);
        applyTheme();
        setContentView(R.layout.vault_activity_images_gallery_images);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without extras, folderPath stays empty, and refreshGrid would match no image, so
        // LoadImagesTask's onPostExecute finishes the activity.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            phonePaths = extras.getStringArrayList("PHONE_PATHS");
            folderName = extras.getString("FOLDER_NAME");
            folderPath = extras.getString("FOLDER_PATH");
            // The title is the last path segment, e.g. "/storage/emulated/0/DCIM/Camera" gives
            // "Camera"; a path without a slash leaves the default title.
            if (folderPath.contains("/")) {
                setTitle(folderPath.substring(folderPath.lastIndexOf("/") + 1, folderPath.length()));
            }
        }

        hiddenFileLog = new DatabaseHelper(this);
        // Computed once here for HideImagesTask; DeleteImagesTask looks the storage type up again
        // for itself.
        folderType = FileUtils.getStorageType(this, folderPath);

        //Finding necessary views
        imageGrid = (GridView) findViewById(R.id.gridView1);
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // In selection mode a tap toggles the tapped path in selectedPaths instead of
                // opening the viewer.
                if (selectionMode) {
                    if (selectedPaths.contains(folderImagePaths.get(position))) {
                        selectedPaths.remove(folderImagePaths.get(position));
                    } else {
                        selectedPaths.add(folderImagePaths.get(position));
                    }
                    // Counter text, e.g. 2 of 10 selected gives "Select Images(2/10)"; the
                    // select-all icon shows checked only when every image is selected.
                    selectionText.setText("Select Images(" + selectedPaths.size() + "/" + folderImagePaths.size() + ")");
                    if (selectedPaths.size() == folderImagePaths.size()) {
                        selectAllIcon.setImageResource(R.drawable.ic_check);
                    } else {
                        selectAllIcon.setImageResource(R.drawable.ic_uncheck);
                    }
                    // Redraws the cells so getView shows or hides each selection overlay.
                    imageAdapter.notifyDataSetChanged();
                } else {
                    // Outside selection mode the viewer gets the whole folder list plus the tapped
                    // index, so it can page through the folder.
                    Intent intent = new Intent(Activity_Images_Gallery_Images.this, Activity_Images_Gallery_Images_Single.class);
                    intent.putStringArrayListExtra("LIST", folderImagePaths);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("FOLDER_NAME", folderName);
                    startActivity(intent);
                }
            }


        });

        // Removed while selection mode is on and restored by onBackPressed.
        imageGrid.setOnItemLongClickListener(this);

        topLayout = (LinearLayout) findViewById(R.id.layTop);
        // Both the top counter bar and the bottom action bar stay hidden until selection mode
        // starts.
        topLayout.setVisibility(View.GONE);

        bottomLayout = (LinearLayout) findViewById(R.id.layBottomMenu);
        bottomLayout.setVisibility(View.GONE);

        hideLayout = (LinearLayout) findViewById(R.id.layHide);
        hideLayout.setOnClickListener(this);
        deleteLayout = (LinearLayout) findViewById(R.id.layDelete);
        deleteLayout.setOnClickListener(this);
        shareLayout = (LinearLayout) findViewById(R.id.layShare);
        shareLayout.setOnClickListener(this);

        selectionText = (TextView) findViewById(R.id.textViewSelectImages);
        selectAllIcon = (ImageView) findViewById(R.id.imageViewSelectAll);
        selectAllIcon.setImageResource(R.drawable.ic_uncheck);
        hideIcon = (ImageView) findViewById(R.id.imageViewHide);
        deleteIcon = (ImageView) findViewById(R.id.imageViewDelete);
        shareIcon = (ImageView) findViewById(R.id.imageViewShare);

        // Tints the three action icons white.
        hideIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        deleteIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        shareIcon.setColorFilter(Color.parseColor("#FFFFFF"));

        selectAllIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between all and none: when every image is selected the selection is
                // cleared, otherwise every image is selected, e.g. 3 of 5 selected becomes 5 of 5;
                // an empty folder counts as fully selected and is cleared.
                if (selectedPaths.size() == folderImagePaths.size()) {
                    selectedPaths = new ArrayList<String>();
                    selectAllIcon.setImageResource(R.drawable.ic_uncheck);
                } else if (selectedPaths.size() >= 0) {
                    // A new list is built from folderImagePaths, so later removals from the
                    // selection never shrink the grid's own list.
                    selectedPaths = new ArrayList<String>(folderImagePaths);
                    selectAllIcon.setImageResource(R.drawable.ic_check);
                }
                selectionText.setText("Select Images(" + selectedPaths.size() + "/" + folderImagePaths.size() + ")");
                imageAdapter.notifyDataSetChanged();
            }
        });
        setupAd();
        setupAd();

    }

    /**
     * Masks the size bits of screenLayout; both LARGE and XLARGE count as large and get five grid
     * columns instead of three.
     */
    private boolean isLargeScreen(Context context) {

        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

        if (xlarge || large) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds folderImagePaths from phonePaths and rebinds the adapter, which loses the grid's
     * scroll position.
     */
    private void refreshGrid() {

        folderImagePaths = new ArrayList<String>();
        for (int i = 0; i < phonePaths.size(); i++) {
            String parent = phonePaths.get(i);
            // Keeps only direct children of folderPath: ".../Camera/a.jpg" has parent ".../Camera"
            // and matches, while ".../Camera/sub/b.jpg" does not; each path is expected to contain
            // a slash.
            parent = parent.substring(0, parent.lastIndexOf("/"));
            if (parent.equals(folderPath)) {
                folderImagePaths.add(phonePaths.get(i));
            }
        }

        int numberOfColumns = 3;
        if (isLargeScreen(Activity_Images_Gallery_Images.this)) {
            numberOfColumns = 5;
        }
        // Splits the display width among the columns after n+1 one-dp gaps: with a 1080 px width,
        // 3 columns and dpToPx(1) returning 3, (1080 - 4*3) / 3 = 356 px.
        columnWidth = (ApplicationOwnGallery.displaySize.x - ((numberOfColumns + 1) * ApplicationOwnGallery.dpToPx(1))) / numberOfColumns;
        imageGrid.setColumnWidth(columnWidth);
        imageGrid.setAdapter(imageAdapter);
    }

    /**
     * Only the DELETE button starts DeleteImagesTask; the negative button just closes the dialog
     * and keeps the selection.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        builder.setTitle("Delete image");
        builder.setMessage("Are you sure you want to delete selected images?");

        builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new DeleteImagesTask().execute();
            }
        });

        builder.setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }

                });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();

    }

    //Deletes the selected originals through the SD card document tree
    private boolean moveSelectedFiles() {
        boolean fileMoved = false;
        try {

            // With no resolvable document tree for folderPath nothing is deleted, the activity
            // stays as it is, and false is returned.
            DocumentFile sourceDir = FileUtils.getDocumentFile(folderPath, Activity_Images_Gallery_Images.this);
            if (sourceDir != null) {
                for (int l = 0; l < selectedPaths.size(); l++) {

                    final String filename = selectedPaths.get(l);

                    String originalName = FileUtils.getHiddenFileName(filename);
                    final String to = prefs.getString(AppConstants.KEY_SECONDARY_STORAGE_FOLDER, "") + "/" + originalName;

                    String originalFileName = FileUtils.getFileName(filename);
                    // Files are looked up by bare file name inside the tree, not by full path.
                    DocumentFile moveFile = sourceDir.findFile(originalFileName);

                    // Delete the original.
                    if (moveFile != null) {
                        // fileMoved is overwritten for each file, so the return value reflects
                        // only the last file, e.g. deleted first and missing second gives false.
                        fileMoved = moveFile.delete();

                        FileUtils.removeFromMediaStore(Activity_Images_Gallery_Images.this, filename);

                        // Removing the path from phonePaths keeps it out of the grid on the next
                        // refreshGrid.
                        phonePaths.remove(filename);
                    } else {
                        fileMoved = false;
                    }
                }
                // In selection mode this leaves selection mode and clears the selection; outside
                // it, or when the folder is empty, the activity finishes.
                Activity_Images_Gallery_Images.this.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileMoved = false;
        }
        return fileMoved;
    }

    private void showAd() {
        // The ad is shown only once it has finished loading; otherwise the call does nothing.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * An empty selection only shows a toast; otherwise HideImagesTask runs on the current
     * selection.
     */
    private void hideSelected() {
        if (selectedPaths.size() == 0) {
            Toast.makeText(this, "No images selected", Toast.LENGTH_SHORT).show();
        } else {
            new HideImagesTask().execute();
        }
    }

    /**
     * Maps themeIndex 0 to 15 onto the matching AppThemeForAll style; any other value sets no
     * theme, so the activity keeps its default.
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

    private void shareSelected() {
        // The whole selection is handed to FileUtils.shareFiles, and selection mode is left as it
        // is.
        FileUtils.shareFiles(this, selectedPaths);
    }

    /**
     * Each call builds a new interstitial, replaces the field, and shows the ad from onAdLoaded as
     * soon as loading completes.
     */
    private void setupAd() {
        //Setting up ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.adsInterstitialID));
        AdRequest adRequest = new AdRequest.Builder().build();
        // starting the load with the request instance
        interstitialAd.loadAd(adRequest);
        //Setting add listener
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                showAd();
            }

        });
    }

    // Explains how to grant write access to the SD card before opening the document tree picker
    @SuppressLint("InlinedApi")
    public void showWriteAccessDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tutorial_for_write_access);
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        // Copies the dialog's window attributes and widens them to MATCH_PARENT so the tutorial
        // fills the screen.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);
        final LinearLayout buttonContinue = (LinearLayout) dialog.findViewById(R.id.button1);
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Request code 42 is the one onActivityResult checks before treating the result as
                // a tree pick.
                startActivityForResult(intent, 42);
                dialog.dismiss();
            }
        });


        dialog.show();
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled picker or any other request code is ignored, so the selection stays
        // untouched.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 42) {
                Uri treeUri = resultData.getData();
                DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);
                DocumentFile testFile = pickedDir.findFile("Android");
                // Only a tree where findFile("Android") returns non-null is stored. Any other pick only
                // shows the toast and is not saved.
                if (testFile != null) {
                    // The persistable grant keeps read and write access to the tree across
                    // restarts, and the stored URI string is what both tasks test for being
                    // non-empty.
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(AppConstants.KEY_SD_CARD_TREE_URI, treeUri.toString());
                    // commit writes synchronously, so the URI is stored before moveSelectedFiles
                    // runs.
                    editor.commit();
                    // Runs on the selection that HideImagesTask.onPostExecute kept when it asked
                    // for write access.
                    moveSelectedFiles();

                } else {
                    Toast.makeText(this, "Invalid directory choosen, please select Root directory of your SD Card", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press in selection mode only leaves selection mode; a press outside it
        // finishes the activity.
        if (selectionMode) {
            selectedPaths.clear();
            imageAdapter.notifyDataSetChanged();
            selectionMode = false;
            bottomLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            // Restores the long-press entry into selection mode and swaps the close icon back to
            // the arrow.
            imageGrid.setOnItemLongClickListener(this);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
            if (editMenuItem != null) {
                editMenuItem.setVisible(true);
            }
        } else {
            finish();
        }
        // An empty folder closes the activity even when this press only left selection mode.
        if (folderImagePaths.size() == 0) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches the bottom-bar layouts to hide, delete (after confirmation) and share.
        switch (v.getId()) {
            case R.id.layHide:
                hideSelected();
                break;

            case R.id.layDelete:
                confirmDelete();
                break;

            case R.id.layShare:
                shareSelected();
                break;

        }
    }

    /**
     * Reads folderImagePaths on every call, so replacing that field and calling
     * notifyDataSetChanged is enough to refresh the grid; items are identified by position only.
     */
    private BaseAdapter imageAdapter = new BaseAdapter() {


        @Override
        public int getCount() {
            return folderImagePaths.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A new cell is inflated only when no recycled view is passed in.
                convertView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vault_activity_images_hidden_list_items, parent, false);
            }

            ViewGroup.LayoutParams lp = convertView.getLayoutParams();
            // Width and height both take columnWidth, which makes every cell square.
            lp.height = lp.width = columnWidth;
            convertView.setLayoutParams(lp);

            ImageView select = (ImageView) convertView.findViewById(R.id.imageView2);
            ImageView check = (ImageView) convertView.findViewById(R.id.checkBox1);

            int visibility = View.GONE;

            // The tick and overlay are shown only for selected paths and are reset on recycled
            // views.
            if (selectedPaths.contains(folderImagePaths.get(position))) {
                visibility = View.VISIBLE;
            }

            select.setVisibility(visibility);
            check.setVisibility(visibility);
            ImageView image = (ImageView) convertView.findViewById(R.id.imageView1);
            try {
                String imagePath = (folderImagePaths.get(position));

                // Picasso decodes the file scaled to 256x256 and center-cropped, so thumbnails are
                // never loaded at full resolution.
                RequestCreator request = Picasso.with(convertView.getContext()).load(new File(imagePath));
                request.resize(256, 256);
                request.centerCrop();
                request.into(image);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar arrow or close icon behaves exactly like the back key.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            case R.id.action_edit: {
                // The edit action enters selection mode with the current selection; when selection
                // mode is already on, it does nothing but is still consumed.
                if (!selectionMode) {
                    selectionMode = true;
                    bottomLayout.setVisibility(View.VISIBLE);
                    topLayout.setVisibility(View.VISIBLE);
                    imageGrid.setOnItemLongClickListener(null);
                    getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
                    if (editMenuItem != null) {
                        editMenuItem.setVisible(false);
                    }
                    selectionText.setText("Select Images(" + selectedPaths.size() + "/" + folderImagePaths.size() + ")");
                    selectAllIcon.setImageResource(R.drawable.ic_uncheck);
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        // Only the first menu item is kept, and it is hidden while selection mode is on.
        editMenuItem = menu.getItem(0);
        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {

        if (selectionMode) {
            selectionMode = false;
            bottomLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);

        } else {
            // A long press selects the pressed image, then switches to selection mode with both
            // bars visible.
            selectedPaths.add(folderImagePaths.get(position));
            imageAdapter.notifyDataSetChanged();
            selectionMode = true;
            bottomLayout.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
            // The listener is removed so that later long presses in selection mode do nothing,
            // while taps keep toggling images.
            imageGrid.setOnItemLongClickListener(null);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
            if (editMenuItem != null) {
                editMenuItem.setVisible(false);
            }
            selectionText.setText("Select Images(" + selectedPaths.size() + "/" + folderImagePaths.size() + ")");
        }
        // Consumed, so the grid does not also treat the press as a tap that toggles the image off.
        return true;
    }

    /**
     * Reloads every image path from the MediaStore and rebuilds the grid; because onResume starts
     * it, the grid is rebuilt each time the activity returns to the foreground.
     */
    class LoadImagesTask extends
            AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        ContentResolver cr;
        Cursor cur;

        @Override
        protected String doInBackground(String... args) {

            // phonePaths is replaced before the query, so refreshGrid in onPostExecute only sees
            // the fresh result.
            phonePaths = new ArrayList<String>();
            cr = getContentResolver();

            String[] projection = new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.TITLE,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.MIME_TYPE,
                    MediaStore.Images.ImageColumns.SIZE};
            // With no selection or sort order, every external image is returned in the provider's
            // default order.
            cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, null);

            if (cur != null) {
                if (cur.moveToFirst()) {
                    String photoPath;

                    // Only the DATA column (file path) is read, and its index is looked up once
                    // for the whole cursor.
                    int photoPathColumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);

                    do {
                        photoPath = cur.getString(photoPathColumn);


                        phonePaths.add(photoPath);

                    }
                    while (cur.moveToNext());
                }

                cur.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            //Update images list
            refreshGrid();

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            // A folder with no remaining images closes the activity.
            if (folderImagePaths.size() == 0) {
                finish();
            }
        }

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(
                    Activity_Images_Gallery_Images.this);

            progressDialog.setMessage("Please wait..");
            // The dialog cannot be cancelled, so the grid cannot be used while phonePaths is being
            // rebuilt.
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

    }

    /**
     * onPreExecute sums the selected file sizes, builds the progress dialog and, for SD card
     * folders with a stored tree URI, resolves sourceDir; doInBackground moves or copies each
     * file, and onPostExecute either asks for write access or refreshes the grid.
     */
    private class HideImagesTask extends AsyncTask<String, String, Boolean> {

        Dialog progressDialog;
        DonutProgress progressBar;
        TextView subText, countText;
        /**
         * totalBytes is the summed size of the selection, copiedBytes the running count, and epoch
         * the time of the last published progress, used for throttling.
         */
        long totalBytes = 0;
        long copiedBytes = 0;
        long epoch = 0;
        DocumentFile sourceDir = null;
        @Override
        protected Boolean doInBackground(String... arg0) {

            for (int l = 0; l < selectedPaths.size(); l++) {

                final String filename = selectedPaths.get(l);
                String originalName = FileUtils.getHiddenFileName(filename);

                // folderType 0 moves each file with a plain rename into the internal vault folder.
                // folderType 1 copies the file and then deletes the original through sourceDir.
                if (folderType == 0) {

                    // Folder type 0 counts the whole file at once and publishes progress once per
                    // file, e.g. files of 2 MB and 3 MB show 40% after the first.
                    long fSize = 0;
                    fSize = new File(filename).length();
                    copiedBytes += fSize;

                    publishProgress(String.valueOf((l + 1)),
                            String.valueOf(totalBytes),
                            String.valueOf(copiedBytes));

                    // The destination is the vault images folder under external storage, named by
                    // FileUtils.getHiddenFileName.
                    final String to = Environment.getExternalStorageDirectory() + "/" + AppConstants.APP_FOLDER + "/" + AppConstants.FILE_FOLDER + "/" + AppConstants.VAULT_IMAGES_FOLDER + "/" + originalName;

                    // Creates the vault folder if needed so the rename has a target directory.
                    new File(to).getParentFile().mkdirs();
                    // Only a successful rename clears the MediaStore entry and is logged; the path
                    // leaves phonePaths whether or not the rename succeeded.
                    if (new File(filename).renameTo(new File(to))) {

                        FileUtils.removeFromMediaStore(Activity_Images_Gallery_Images.this, filename);
                        hiddenFileLog.addHiddenFile(filename, to, folderName, "Images");
                    }
                    phonePaths.remove(filename);
                } else if (folderType == 1) {
                    // Folder type 1 copies into the stored secondary storage folder under the
                    // hidden name.
                    final String to = prefs.getString(AppConstants.KEY_SECONDARY_STORAGE_FOLDER, "") + "/" + originalName;

                    InputStream inStream = null;
                    OutputStream out = null;
                    try {
                        int bytes_read;
                        byte[] buffer = new byte[1024];

                        inStream = new FileInputStream(filename);

                        out = new FileOutputStream(to);

                        // Copies in 1 KB chunks until read returns -1 at end of file.
                        while ((bytes_read = inStream.read(buffer)) > 0) {

                            out.write(buffer, 0, bytes_read);

                            copiedBytes += bytes_read;

                            long currentMillis = System.currentTimeMillis();
                            // Progress is published at most once per PROGRESS_UPDATE_INTERVAL
                            // milliseconds; since epoch starts at 0, the first chunk always
                            // publishes.
                            if (currentMillis - epoch > AppConstants.PROGRESS_UPDATE_INTERVAL) {
                                epoch = currentMillis;
                                publishProgress(String.valueOf((l + 1)), String.valueOf(totalBytes),
                                        String.valueOf(copiedBytes));
                            }

                        }

                        inStream.close();
                        out.close();
                        // The log entry is written only after the copy completes and both streams
                        // close without error.
                        hiddenFileLog.addHiddenFile(filename, to, folderName, "Images");
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Without a complete copy in the vault the original stays.
                        continue;
                    } finally {
                        FileUtils.closeStreams(inStream, out);
                    }

                    // After a complete copy, the original is removed only when onPreExecute
                    // resolved sourceDir. Otherwise the copy stays in the vault, the original
                    // stays in place, and onPostExecute asks for write access.
                    if (sourceDir != null) {
                        // The original is found by bare file name inside the tree that
                        // onPreExecute resolved.
                        DocumentFile deleteFile = sourceDir.findFile(FileUtils.getFileName(filename));

                        if (deleteFile.delete()) {
                            FileUtils.removeFromMediaStore(Activity_Images_Gallery_Images.this, filename);

                            phonePaths.remove(filename);
                        }

                    }

                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean fileMoved) {

            // For an SD card folder with no stored tree URI on API above 19, the write-access dialog is shown and the
            // selection is kept. onActivityResult can then pass the same selection to
            // moveSelectedFiles.
            if (folderType == 1 && sourceDir == null && prefs.getString(AppConstants.KEY_SD_CARD_TREE_URI, "").equals("")
                    && (Build.VERSION.SDK_INT > 19)) {
                showWriteAccessDialog();
            } else {
                // On the normal path the selection is cleared and the grid is rebuilt from the
                // trimmed phonePaths.
                selectedPaths = new ArrayList<String>();
                refreshGrid();
                imageAdapter.notifyDataSetChanged();
                if (folderImagePaths.size() == 0) {
                    finish();
                } else {
                    // Leaves selection mode, since selectionMode is still on at this point.
                    onBackPressed();
                }
            }
            // The progress dialog is closed last, after the write-access dialog or the grid
            // refresh.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {

            try {
                String currentImage = values[0];
                String totalBytes = FileUtils.formatSize(Long.parseLong(values[1]));
                String copiedBytes = FileUtils.formatSize(Long.parseLong(values[2]));
                // Percentage is copied times 100 over total in long arithmetic, e.g. 1,572,864 of
                // 5,242,880 gives 30; a total of 0 makes the division throw, and the catch leaves
                // the dialog unchanged.
                long percentage = ((Long.parseLong(values[2]) * 100) / Long
                        .parseLong(values[1]));

                progressBar.setProgress((int) percentage);
                subText.setText(copiedBytes + "/" + totalBytes);
                countText.setText(currentImage + "/" + selectedPaths.size());

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(Activity_Images_Gallery_Images.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            progressBar = (DonutProgress) progressDialog.findViewById(R.id.donut_progress);
            TextView titleText = (TextView) progressDialog.findViewById(R.id.textViewTitle);
            subText = (TextView) progressDialog.findViewById(R.id.textViewSubText);
            countText = (TextView) progressDialog.findViewById(R.id.textViewNumberOfFiles);
            totalBytes = 0;
            // File.length returns 0 for a missing file, so such paths add nothing to the total.
            for (int i = 0; i < selectedPaths.size(); i++) {
                totalBytes += new File(selectedPaths.get(i)).length();
            }
            progressBar.setMax(100);
            subText.setText("0/" + FileUtils.formatSize(totalBytes));
            // The counter starts at "1/n" before any file is processed.
            countText.setText("1/" + selectedPaths.size());
            progressBar.setProgress(0);
            progressDialog.show();
            // sourceDir is resolved only for SD card folders that already have a stored tree URI
            // on API levels above 19; otherwise it stays null and originals are not deleted.
            if (folderType == 1 && !prefs.getString(AppConstants.KEY_SD_CARD_TREE_URI, "").equals("") && (Build.VERSION.SDK_INT > 19)) {
                sourceDir = FileUtils.getDocumentFile(folderPath, Activity_Images_Gallery_Images.this);
            }
        }


    }

    /**
     * Deletes the selected images: internal storage through File.delete, SD card folders through
     * the document tree; it then updates phonePaths and hands the trimmed list to the grid.
     */
    private class DeleteImagesTask extends
            AsyncTask<String, String, Boolean> {

        ProgressDialog progressDialog;
        int mode = 0;
        ArrayList<String> remaining;

        DocumentFile sourceDir;

        @Override
        protected Boolean doInBackground(String... arg0) {

            // fileDeleted ends up as the last file's result; when the loop is skipped it stays
            // false and onPostExecute shows the failure toast.
            boolean fileDeleted = false;
            // Internal storage deletes plain files, the SD card needs its document tree
            if (mode == 0 || sourceDir != null) {
                for (int l = 0; l < selectedPaths.size(); l++) {
                    final String filename = selectedPaths.get(l);

                    String originalName = FileUtils.getFileName(filename);

                    if (mode == 0) {
                        File deleteFile = new File(filename);
                        fileDeleted = deleteFile.delete();
                    } else {
                        // The file is looked up by bare name inside the resolved SD card tree.
                        DocumentFile deleteFile = sourceDir.findFile(originalName);
                        fileDeleted = deleteFile.delete();
                    }

                    if (fileDeleted) {
                        FileUtils.removeFromMediaStore(Activity_Images_Gallery_Images.this, filename);

                        phonePaths.remove(filename);
                        // Deleted paths leave phonePaths and a copy of the grid's list, which
                        // onPostExecute hands to the adapter on the UI thread.
                        remaining.remove(filename);
                    }
                }
            }

            return fileDeleted;
        }

        @Override
        protected void onPostExecute(Boolean fileDeleted) {

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            // The copy trimmed on the background thread becomes the grid's list here on the UI
            // thread.
            folderImagePaths = remaining;
            imageAdapter.notifyDataSetChanged();
            if (fileDeleted) {
                //Update images list
                selectedPaths.clear();
                imageAdapter.notifyDataSetChanged();
                if (folderImagePaths.size() == 0) {
                    finish();
                } else {
                    // Leaves selection mode, or finishes when the folder is now empty.
                    Activity_Images_Gallery_Images.this.onBackPressed();
                }
            } else {
                // Shown when the last file's deletion failed, even if earlier files were deleted
                // and already removed from the grid.
                Toast.makeText(Activity_Images_Gallery_Images.this, "Unable to delete", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(Activity_Images_Gallery_Images.this);
            progressDialog.setTitle("Deleting images");
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The copy is taken on the UI thread before doInBackground starts trimming it.
            remaining = new ArrayList<String>(folderImagePaths);
            // The storage type is looked up again here rather than using folderType.
            mode = FileUtils.getStorageType(Activity_Images_Gallery_Images.this, folderPath);
            if (mode == 1) {
                sourceDir = FileUtils.getDocumentFile(folderPath, Activity_Images_Gallery_Images.this);
                // The write-access dialog opens while the task continues; with sourceDir null the
                // deletion loop is skipped, so the user has to delete again after granting access.
                if (sourceDir == null && prefs.getString(AppConstants.KEY_SD_CARD_TREE_URI, "").equals("") && (Build.VERSION.SDK_INT > 19)) {
                    showWriteAccessDialog();
                }
            }

        }

    }

    /**
     * Reloads the MediaStore list and rebuilds the grid every time the activity resumes, including
     * the first start.
     */
    @Override
    public void onResume() {
        super.onResume();
        //Update images list
        new LoadImagesTask().execute();
    }

}
