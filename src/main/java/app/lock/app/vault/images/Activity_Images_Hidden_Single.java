/*
 * Shows the hidden images of one vault folder in a swipeable pager and lets the user restore,
 * share or delete the image on screen. onResume reloads the folder's database rows into two
 * parallel lists, items (records) and names (hidden paths), rebuilds the pager adapter over names
 * and returns to the remembered page. The bottom buttons go through onClick to DecryptTask,
 * shareImage or a confirmation dialog that starts DeleteTask. Both tasks read the pager's current
 * page in onPreExecute and work on that index in the background. On success they remove that same
 * index from both lists and refresh the adapter, closing the screen once the list is empty.
 */
package app.lock.app.vault.images;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

import com.nostra13.universalimageloader.core.ImageLoader;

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

/**
 * Also serves as the click listener for the three bottom buttons that initUi registers.
 */
public class Activity_Images_Hidden_Single extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so they can be reached without an instance of the activity; onDestroy sets both back
     * to null.
     */
    public static RelativeLayout menuLayoutTop;
    public static RelativeLayout menuLayout;

    SharedPreferences prefs;
    DatabaseHelper db;

    ViewPager viewPager;
    ImagePagerAdapter adapter;
    InterstitialAd interstitialAd;

    /**
     * items and names run in parallel: entry i of names is the hidden path of items entry i, so
     * every removal must hit both lists at the same index.
     */
    ArrayList<VideoItem> items = new ArrayList<VideoItem>();
    ArrayList<String> names = new ArrayList<String>();

    TextView titleView;

    File currentFile;

    /**
     * Page index: taken from the POSITION extra, updated while the pager scrolls, used by onResume
     * to restore the page and by shareImage to pick the file.
     */
    int position = 0;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Folder whose hidden images are queried; stays empty when the intent carries no extras.
     */
    String folderName = "";

    /**
     * Does nothing until the ad has loaded; the load listener calls this, so the ad shows as soon
     * as loading completes.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Restores the image on the current page to its original location, choosing how by the storage
     * type FileUtils reports for the original path. Progress is published as strings (file count,
     * total bytes, copied bytes).
     */
    private class DecryptTask extends AsyncTask<String, String, Boolean> {
        long fileSize = 0;
        long totalCopiedSize = 0;
        /**
         * Time of the last progress publish; starting at 0 lets the first copied chunk publish.
         */
        long previousTime = 0;
        Dialog progressDialog;
        DonutProgress progressCircle;
        TextView titleText;
        TextView subText;
        TextView countText;
        /**
         * Set on the UI thread in onPreExecute, then read in doInBackground and onPostExecute, so
         * a swipe during the copy does not change which entry is restored and removed.
         */
        int index = 0;

        @Override
        protected Boolean doInBackground(String... params) {
            String hiddenFile = items.get(index).getPath();
            fileSize = new File(hiddenFile).length();
            String unhiddenFileName = items.get(index).getOriginalPath();

            // Bare file name of the original path, used when the target is rebuilt under the SD
            // card folder or created as a document.
            String modifiedUnhiddenFileName = FileUtils.getFileName(unhiddenFileName);
            boolean decrypted = false;

            int storage_mode = FileUtils.getStorageType(Activity_Images_Hidden_Single.this, unhiddenFileName);
            // Mode 0 is a plain rename, so no bytes are copied: the full size is counted and
            // published up front. For a 2 MB file the dialog jumps straight to 2 MB of 2 MB. Any
            // mode other than 0 or 1 returns false with nothing touched.
            if (storage_mode == 0) {
                totalCopiedSize += new File(hiddenFile).length();
                publishProgress("1", String.valueOf(fileSize), String.valueOf(totalCopiedSize));
                File destFile = new File(unhiddenFileName);
                File src = new File(hiddenFile);
                // If renameTo fails, decrypted stays false, the row is kept and the image stays
                // listed.
                if (src.renameTo(destFile)) {
                    FileUtils.scanMedia(Activity_Images_Hidden_Single.this, unhiddenFileName); //Scan the decrypted media
                    db.deleteHiddenFile(hiddenFile);
                    decrypted = true;
                }
            } else if (storage_mode == 1) {
                boolean movedFileSuccessfully = false;
                // With no saved SD card tree URI, direct file access is used. The target path is
                // then rebuilt from the saved secondary storage root and SD card folder plus the
                // bare name, not from the original directory.
                if (prefs.getString(AppConstants.KEY_SD_CARD_TREE_URI, "").equals("")) {
                    String rootPath = prefs.getString(AppConstants.KEY_SECONDARY_STORAGE, "") + "/" + prefs.getString(AppConstants.PREF_SD_CARD_FOLDER, "");
                    unhiddenFileName = rootPath
                            + "/" + modifiedUnhiddenFileName;
                    InputStream inStream = null;
                    OutputStream outStream = null;
                    try {
                        inStream = new FileInputStream(hiddenFile);
                        outStream = new FileOutputStream(unhiddenFileName);

                        byte[] buffer = new byte[8192];

                        int length;
                        //copy the file content in bytes
                        while ((length = inStream.read(buffer)) > 0) {
                            outStream.write(buffer, 0, length);
                            totalCopiedSize += length;

                            long ms = System.currentTimeMillis();

                            // Publishing only when more than PROGRESS_UPDATE_INTERVAL ms have
                            // passed keeps the UI from being updated on every 8 KB chunk.
                            if (ms - previousTime > AppConstants.PROGRESS_UPDATE_INTERVAL) {
                                previousTime = ms;
                                publishProgress("1", String.valueOf(fileSize), String.valueOf(totalCopiedSize));
                            }

                        }

                        // Closing inside the try means an error while flushing on close counts as
                        // a failed copy; the finally covers streams left open when an earlier step
                        // threw.
                        inStream.close();
                        outStream.close();
                        movedFileSuccessfully = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        movedFileSuccessfully = false;
                        // The part copied is not left beside the file that stays hidden.
                        if (outStream != null) new File(unhiddenFileName).delete();
                    } finally {
                        FileUtils.closeStreams(inStream, outStream);
                    }

                } else {

                    // With a saved tree URI, writing goes through the Storage Access Framework.
                    // The parent directory of the original path is resolved to a DocumentFile, and
                    // a new document with the original file name is created there.
                    android.support.v4.provider.DocumentFile parentDocument = FileUtils.getDocumentFile(unhiddenFileName.substring(0,
                            unhiddenFileName.lastIndexOf("/")), Activity_Images_Hidden_Single.this);

                    android.support.v4.provider.DocumentFile destDocument = parentDocument.createFile("",
                            modifiedUnhiddenFileName);

                    InputStream inStream = null;
                    OutputStream outStream = null;
                    try {
                        inStream = new FileInputStream(hiddenFile);
                        // The output stream is opened by the content resolver on the document's
                        // URI, because this destination is reached by URI and not by file path.
                        outStream = getContentResolver().openOutputStream(
                                destDocument.getUri());

                        byte[] buffer = new byte[8192];

                        int length;
                        //copy the file content in bytes
                        while ((length = inStream.read(buffer)) > 0) {
                            outStream.write(buffer, 0, length);
                            totalCopiedSize += length;

                            long ms = System.currentTimeMillis();

                            if (ms - previousTime > AppConstants.PROGRESS_UPDATE_INTERVAL) {
                                previousTime = ms;
                                publishProgress("1", String.valueOf(fileSize), String.valueOf(totalCopiedSize));
                            }

                        }

                        inStream.close();
                        outStream.close();
                        movedFileSuccessfully = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        movedFileSuccessfully = false;
                    } finally {
                        FileUtils.closeStreams(inStream, outStream);
                    }
                }

                // If deleting the hidden file fails after the copy, decrypted stays false, so the
                // row and the list entry remain even though the copy was written.
                if (movedFileSuccessfully) {
                    File file = new File(hiddenFile);
                    if (file.delete()) {
                        FileUtils.scanMedia(Activity_Images_Hidden_Single.this, unhiddenFileName); //Scan the decrypted media
                        db.deleteHiddenFile(hiddenFile);
                        decrypted = true;
                    }
                }
            }
            // True only when the file left the vault and its row went with it.
            return decrypted;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs for every outcome of doInBackground. A decrypted entry leaves both lists and
            // the pager, and the screen closes when none remain.
            if (result) {
                items.remove(index);
                names.remove(index);
                adapter.refresh();
            }

            // The dialog is not cancelable, so it is dismissed here for every result.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            if (items.size() == 0) {
                Activity_Images_Hidden_Single.this.finish();
            }
        }


        /**
         * values holds the count, total bytes and copied bytes. The percentage uses long division
         * before it becomes a float: 1,500 of 4,000 bytes gives 150000 / 4000 = 37. A zero total
         * throws ArithmeticException, and a bad number throws a parse error; the catch only prints
         * them, leaving the dialog as it was.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            String filetotalsizeformat;
            String copiedSizeFormat;
            float percentage;

            try {
                filetotalsizeformat = FileUtils.formatSize(Long.parseLong(values[1]));
                copiedSizeFormat = FileUtils.formatSize(Long.parseLong(values[2]));
                percentage = Long.parseLong(values[2]) * 100 / Long.parseLong(values[1]);

                progressCircle.setProgress((int) percentage);
                subText.setText(copiedSizeFormat + "/" + filetotalsizeformat);
                // Each task handles exactly one file, so the count shows values[0] over a fixed 1.
                countText.setText(values[0] + "/" + "1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Runs on the UI thread before doInBackground. It builds the custom progress dialog, which
         * cannot be cancelled, and fixes which page the task will work on.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(Activity_Images_Hidden_Single.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            progressDialog.setCancelable(false);

            progressCircle = (DonutProgress) progressDialog
                    .findViewById(R.id.donut_progress);
            titleText = (TextView) progressDialog
                    .findViewById(R.id.textViewTitle);
            titleText.setText("Decrypting..");
            subText = (TextView) progressDialog
                    .findViewById(R.id.textViewSubText);
            countText = (TextView) progressDialog
                    .findViewById(R.id.textViewNumberOfFiles);
            progressCircle.setMax(100);

            subText.setText("0 KB" + "/" + FileUtils.formatSize(fileSize));
            countText.setText(1 + "/" + 1);
            progressCircle.setProgress(0);
            progressDialog.show();

            // Reading the pager here, on the UI thread, fixes the target before the background
            // work starts.
            index = viewPager.getCurrentItem();
        }
    }

    /**
     * Permanently removes the hidden file on the current page. The database row goes only when the
     * file delete succeeds; on failure a toast is shown and the entry stays.
     */
    private class DeleteTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;
        int index = 0;

        @Override
        protected Boolean doInBackground(String... strings) {

            // names holds hidden paths, so the same string is both the file to delete and the key
            // for removing its row.
            String src = names.get(index);
            File file = new File(src);
            boolean isDeletedSuccess = file.delete();
            if (isDeletedSuccess) {
                db.deleteHiddenFile(src);
            }
            return isDeletedSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            if (result) {
                items.remove(index);
                names.remove(index);
                adapter.refresh();
                // Once the last image is gone the screen closes instead of showing an empty pager.
                if (items.size() == 0) {
                    Activity_Images_Hidden_Single.this.finish();
                }
            } else {
                Toast.makeText(Activity_Images_Hidden_Single.this, "Unable to delete image", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Activity_Images_Hidden_Single.this);
            progressDialog.setTitle("Deleting image");
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();


            // Taken when the task starts, which is the page showing when DELETE was tapped.
            index = viewPager.getCurrentItem();
        }
    }


    /**
     * Replaces both lists with fresh ones built from this folder's image rows, in cursor order, so
     * pager index i matches row i. A null or empty cursor leaves both lists empty.
     */
    private void loadHiddenFiles() {
        items = new ArrayList<VideoItem>();
        names = new ArrayList<String>();
        Cursor cursor = db.getHiddenFiles(folderName, AppConstants.MEDIA_TYPE_IMAGE);
        if (null != cursor && cursor.moveToFirst()) {
            do {
                String id = String.valueOf(cursor
                        .getInt(cursor.getColumnIndex("HiddenFilesColumnID")));

                String encryptedPath = cursor.getString(cursor
                        .getColumnIndex("HiddenFilesNewName"));

                String decryptedPath = cursor.getString(cursor
                        .getColumnIndex("HiddenFilesOldName"));

                // The total row count, so every item of one load carries the same value.
                String files_count = String.valueOf(cursor.getCount());

                // Each record gets the row id, the hidden file's bare name, the hidden path, the
                // row count as text and the original path, which DecryptTask later restores to.
                items.add(new VideoItem(id, FileUtils.getFileName(encryptedPath), encryptedPath, files_count, decryptedPath));
                names.add(encryptedPath);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
    }

    /**
     * Starts loading an interstitial ad with the unit id from resources. The listener shows the ad
     * as soon as it loads, without any user action.
     */
    private void setupInterstitialAd() {
        // Setup interstitial ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(
                R.string.adsInterstitialID));
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitialAd();
            }
        });
    }

    /**
     * DeleteTask starts only from the positive button; the negative button just closes the dialog.
     */
    public void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete image");
        builder.setMessage("Are you sure you want to delete this image?");
        builder.setPositiveButton("DELETE",
                new
                        DialogInterface.OnClickListener() {

                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                new DeleteTask().execute();
                            }
                        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Maps the three bottom bar layouts to restore, share and delete; any other id is ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linearLayout1:
                decryptImage();
                break;
            case R.id.linearLayout2:
                shareImage();
                break;
            case R.id.linearLayout3:
                showDeleteDialog();
                break;

            default:
                break;
        }
    }

    /**
     * Sets up the fullscreen layout and initialises the shared image loader with its default
     * configuration. It then reads the start page and folder, and opens preferences and the
     * database before building the UI. The lists are loaded later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer_activity_for_hidden);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder optionsBuilder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        optionsBuilder.showImageOnLoading(R.drawable.nophotos);
        optionsBuilder.showImageForEmptyUri(R.drawable.nophotos);
        optionsBuilder.showImageOnFail(R.drawable.nophotos);
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.considerExifParams(true);
        optionsBuilder.build();
        imageLoader.init(com.nostra13.universalimageloader.core.ImageLoaderConfiguration.createDefault(this));

        // Without extras, position stays 0 and folderName stays empty.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            position = extras.getInt("POSITION");
            folderName = extras.getString("FOLDER_NAME");
        }
        prefs = getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        db = new DatabaseHelper(this);

        //Initial All Ui Objects
        initUi();

        //LoadAdmob
        setupInterstitialAd();
        setupInterstitialAd();
    }

    /**
     * Looks up the views, tints two icons white, makes the back icon finish the screen, keeps the
     * title in step with the pager and registers this activity for the three buttons.
     */
    private void initUi() {
        menuLayoutTop = (RelativeLayout) findViewById(R.id.menu_layoutTop);
        menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        ((ImageView) findViewById(R.id.imageView2)).setColorFilter(Color.parseColor("#FFFFFF"));
        ((ImageView) findViewById(R.id.ImageView01)).setColorFilter(Color.parseColor("#FFFFFF"));

        ((ImageView) findViewById(R.id.imageView1)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Activity_Images_Hidden_Single.this.finish();
            }
        });

        titleView = (TextView) findViewById(R.id.textView2);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int index, float arg1, int arg2) {
                // onPageScrolled fires repeatedly during a swipe with the index of the leftmost
                // visible page, so position and the title follow the drag and not only the settled
                // page.
                currentFile = new File(items.get(index).getPath());

                position = index;
                // The title is the part of the hidden path after its last slash; for a path with
                // no slash, lastIndexOf gives -1 and the whole string is shown.
                titleView.setText(items.get(position).getPath().substring(items.get(position).getPath().lastIndexOf("/") + 1, items.get(position).getPath().length()));
            }

            @Override
            public void onPageSelected(int arg0) {
            }

        });


        LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
        LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.linearLayout2);
        LinearLayout linearLayout3 = (LinearLayout) findViewById(R.id.linearLayout3);

        linearLayout1.setOnClickListener(this);
        linearLayout2.setOnClickListener(this);
        linearLayout3.setOnClickListener(this);
    }

    /**
     * Clearing the statics keeps them from holding views of a destroyed activity.
     */
    @Override
    public void onDestroy() {
        menuLayoutTop = null;
        menuLayout = null;
        super.onDestroy();
    }


    /**
     * Reloads everything on each resume, so rows changed while the screen was hidden appear. A new
     * adapter replaces the old one, and the pager then jumps back to position.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadHiddenFiles();

        adapter = new ImagePagerAdapter(Activity_Images_Hidden_Single.this, names);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);


        titleView = (TextView) findViewById(R.id.textView2);

        // Guards against position pointing past the end of a list that reloaded shorter; with an
        // empty list the title is left unchanged.
        if (items.size() > position) {
            titleView.setText(items.get(position).getPath().substring(items.get(position).getPath().lastIndexOf("/") + 1, items.get(position).getPath().length()));
        }
    }

    /**
     * The task picks the page from the pager itself, so no index is passed.
     */
    public void decryptImage() {
        new DecryptTask().execute();
    }

    /**
     * Shares the path from names at position, which is the file as stored in the vault.
     */
    public void shareImage() {
        ArrayList<String> files = new ArrayList<>();
        files.add(names.get(position));
        FileUtils.shareFiles(this, files);
    }

}
