/*
 * Shows the hidden videos of one folder in a full-screen pager and lets the user restore, share or
 * delete the video on screen. onResume reloads the database rows into two parallel lists, videos
 * (items) and videoNames (hidden paths), and gives videoNames to a new VideoPagerAdapter. Both
 * background tasks read the pager's current index in onPreExecute and work on that file in
 * doInBackground. On success, onPostExecute removes the same index from both lists and refreshes
 * the adapter, and the activity closes once the list is empty. The static menu layouts let the
 * adapter toggle the toolbars; onDestroy clears them.
 */
package app.lock.app.vault.videos;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Activity_Videos_Hidden_Single extends Activity implements View.OnClickListener {


    DatabaseHelper database;
    SharedPreferences preferences;
    /**
     * Static so VideoPagerAdapter can slide these bars in and out when a page is tapped; set in
     * onCreate and cleared in onDestroy.
     */
    public static RelativeLayout menuTopLayout;
    public static RelativeLayout menuLayout;
    com.google.android.gms.ads.InterstitialAd interstitialAd;
    ViewPager viewPager;
    VideoPagerAdapter adapter;
    TextView titleView;
    File currentFile;
    /**
     * videos and videoNames stay in the same order, so index i of one matches index i of the
     * other; every removal below takes the same index from both.
     */
    ArrayList<VideoItem> videos = new ArrayList<VideoItem>();
    ArrayList<String> videoNames = new ArrayList<String>();
    /**
     * Page to show: starts from the POSITION extra, then follows the page the pager scrolls to,
     * and picks the file that shareVideo sends.
     */
    int position = 0;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Folder whose hidden videos are listed, taken from the FOLDER_NAME extra.
     */
    String folderName = "";

    /**
     * Shows the interstitial only when it reports loaded; called from the ad listener's
     * onAdLoaded.
     */
    private void showAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Rebuilds both lists from scratch, so the call in every onResume replaces the old entries
     * rather than adding to them. Each row gives an id, the hidden path (new name) and the old
     * name, and all rows are filtered to folderName and the video media type. A null or empty
     * cursor leaves both lists empty.
     */
    private void loadVideos() {
        videos = new ArrayList<VideoItem>();
        videoNames = new ArrayList<String>();

        Cursor c = database.getHiddenFiles(folderName, AppConstants.MEDIA_TYPE_VIDEO);
        if (c != null && c.moveToFirst()) {
            do {
                String index = String.valueOf(c.getInt(c.getColumnIndex("HiddenFilesColumnID")));
                String newName = c.getString(c.getColumnIndex("HiddenFilesNewName"));
                String realName = c.getString(c.getColumnIndex("HiddenFilesOldName"));
                // This is the total row count, not the row's number: with 3 rows, every item gets
                // "3".
                String count = String.valueOf(c.getCount());

                // create video item object and add to videos-list

                VideoItem item = new VideoItem(index, FileUtils.getFileName(newName), newName, count, realName);

                videos.add(item);
                videoNames.add(newName);

            } while (c.moveToNext());
        }
        // Closed whether or not it had rows; a null cursor is skipped.
        if (c != null) {
            c.close();
        }
    }

    /**
     * Creates the interstitial with the ad unit id from resources, starts loading it, and shows it
     * from onAdLoaded.
     */
    private void initAds() {
        interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.adsInterstitialID));
        // Create ad request.
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        // Begin loading your interstitialAd.
        interstitialAd.loadAd(adRequest);

        // Set the adListener
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                showAd();
            }
        });
    }

    /**
     * Asks before deleting. Only the DELETE button starts a DeleteTask; the negative button just
     * closes the dialog.
     */
    public void showDeleteDialog() {
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(Activity_Videos_Hidden_Single.this);
        alertDialog.setTitle("Delete video");
        alertDialog.setMessage("Are you sure you want to delete this video?");
        alertDialog.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new DeleteTask().execute();
            }
        });
        alertDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.show();
    }

    /**
     * Restores the video on screen to its original location in the background; see DecryptTask.
     */
    public void startDecryption() {
        new DecryptTask().execute();
    }

    /**
     * Deletes the hidden file of the page on screen, behind a progress dialog that cannot be
     * cancelled.
     */
    private class DeleteTask extends AsyncTask<String, String, Boolean> {

        ProgressDialog progressDialog;
        int index = 0;

        /**
         * The database row is removed only after the file delete succeeds. A failed delete leaves
         * the file, the row and the list entry all in place.
         */
        protected Boolean doInBackground(String... args) {
            String fileName = videos.get(index).getPath();
            boolean result = new File(fileName).delete();

            if (result) {
                // delete file from the database
                database.deleteHiddenFile(fileName);
            }

            return result;
        }

        /**
         * Runs on the UI thread, so it may change the lists and the adapter. Deleting the last
         * video closes the activity.
         */
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result) {
                videos.remove(index);
                videoNames.remove(index);
                adapter.notifyDataSetChanged();

                if (videos.size() == 0) {
                    finish();
                }
            } else {
                Toast.makeText(Activity_Videos_Hidden_Single.this, "Unable to delete video", Toast.LENGTH_SHORT).show();
            }
        }

        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Activity_Videos_Hidden_Single.this);
            progressDialog.setTitle("Deleting video");
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The index is read here on the UI thread, before doInBackground uses it. The same
            // index is then removed even if the user swipes while the task runs.
            index = viewPager.getCurrentItem();
        }
    }

    /**
     * Sends only the hidden file at position, wrapped in a one-element list for
     * FileUtils.shareFiles.
     */
    public void shareVideo() {
        ArrayList<String> fileNames = new ArrayList<String>();
        fileNames.add(videoNames.get(position));
        FileUtils.shareFiles(this, fileNames);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Bottom menu entries: the first restores, the second shares and the third asks to delete the
     * current video.
     */
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.linearLayout1:

                startDecryption();

                break;


            case R.id.linearLayout2:
                shareVideo();
                break;


            case R.id.linearLayout3:

                showDeleteDialog();

                break;


            default:
                break;
        }
    }

    /**
     * Reads the extras, opens the database and preferences, finds the views and wires the
     * listeners. The video list is loaded in onResume, not here.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer_activity_for_hidden);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.nophotos)
                .showImageForEmptyUri(R.drawable.nophotos)
                .showImageOnFail(R.drawable.nophotos)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        Bundle b = getIntent().getExtras();
        if (null != b) {
            folderName = b.getString("FOLDER_NAME");
            position = b.getInt("POSITION");
        }

        database = new DatabaseHelper(this);
        preferences = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);

        menuTopLayout = (RelativeLayout) findViewById(R.id.menu_layoutTop);
        menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // change menu icon color
        ImageView menu1 = (ImageView) findViewById(R.id.imageView2);
        menu1.setColorFilter(Color.parseColor("#FFFFFF"));

        ImageView menu2 = (ImageView) findViewById(R.id.ImageView01);
        menu2.setColorFilter(Color.parseColor("#FFFFFF"));

        ImageView back = (ImageView) findViewById(R.id.imageView1);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled fires many times during a swipe with the index of the leftmost
                // visible page, so currentFile, position and the title follow that page.
                currentFile = new File(videos.get(position).getPath());

                Activity_Videos_Hidden_Single.this.position = position;
                // The title is the path after its last '/', e.g. "/x/y/clip.mp4" gives "clip.mp4".
                titleView.setText(videos.get(Activity_Videos_Hidden_Single.this.position).getPath().substring(videos.get(Activity_Videos_Hidden_Single.this.position).getPath().lastIndexOf("/") + 1, videos.get(Activity_Videos_Hidden_Single.this.position).getPath().length()));

            }

            @Override
            public void onPageSelected(int position) {
            }
        });

        // These three layouts are the restore, share and delete entries handled by onClick.
        LinearLayout l1 = (LinearLayout) findViewById(R.id.linearLayout1);
        LinearLayout l2 = (LinearLayout) findViewById(R.id.linearLayout2);
        LinearLayout l3 = (LinearLayout) findViewById(R.id.linearLayout3);

        l1.setOnClickListener(this);
        l2.setOnClickListener(this);
        l3.setOnClickListener(this);

        /****** INITIALIZES ADS ********/
        initAds();
        initAds();
    }

    /**
     * Drops the static references so they do not keep this destroyed activity's views alive.
     */
    public void onDestroy() {
        menuTopLayout = null;
        menuLayout = null;
        super.onDestroy();
    }

    /**
     * Reloads from the database on every resume and builds a new adapter over the fresh
     * videoNames, so returning from the player shows the current state.
     */
    protected void onResume() {
        super.onResume();

        loadVideos();

        adapter = new VideoPagerAdapter(this, videoNames);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);

        titleView = (TextView) findViewById(R.id.textView2);

        // Guards get() against a stale position, e.g. position 4 with only 3 videos left, which
        // would otherwise throw.
        if (videos.size() > position) {
            titleView.setText(videos.get(position).getPath().substring(videos.get(position).getPath().lastIndexOf("/") + 1, videos.get(position).getPath().length()));
        }
    }

    /**
     * Moves the video on screen back to its target path and shows byte progress in a custom
     * dialog. The storage type of that path picks the method. Type 0 renames the file. Type 1
     * copies it, either through a document folder or with plain streams into the configured
     * SD-card folder, and then deletes the hidden copy. Any other type returns false.
     */
    private class DecryptTask extends AsyncTask<String, String, Boolean> {
        DonutProgress progressView;
        TextView titleView, subTextView, countView;
        Dialog progressDialog;
        /**
         * Total bytes and bytes moved so far; both reach onProgressUpdate as decimal strings.
         */
        long totalAmount = 0;
        long progressAmount = 0;
        /**
         * Time in ms of the last progress publish; the copy loops use it to throttle updates.
         */
        long timeProgressVisible = 0;
        int index = 0;

        protected Boolean doInBackground(String... args) {
            String fileName = videos.get(index).getPath();
            // The hidden file's size is the 100% mark for the percentage in onProgressUpdate.
            totalAmount = new File(fileName).length();

            String newPath = videos.get(index).getOriginalPath();
            String newName = FileUtils.getFileName(newPath);

            int state = FileUtils.getStorageType(Activity_Videos_Hidden_Single.this, newPath);

            if (state == 0) {

                // A rename moves no bytes one by one, so the whole size is counted as done before
                // the rename is tried.
                progressAmount += new File(fileName).length();

                // publish progress
                publishProgress("1", String.valueOf(totalAmount), String.valueOf(progressAmount));

                // move the file back with a rename
                if (new File(fileName).renameTo(new File(newPath))) {
                    // Registers the restored path with the media scanner, then drops the database
                    // row. A failed rename falls through to return false and keeps the row.
                    FileUtils.scanMedia(Activity_Videos_Hidden_Single.this, newPath);

                    // delete file from the database
                    database.deleteHiddenFile(fileName);
                    return true;
                }
            } else if (state == 1) {

                // Becomes true only when a copy loop and both closes finish without an
                // IOException.
                boolean moved = false;

                // no document uri saved, or no original folder found through it: copy into the
                // restore folder with plain file streams
                if (FileUtils.getDocumentFile(newPath.substring(0, newPath.lastIndexOf("/")), Activity_Videos_Hidden_Single.this) == null) {
                    // The restore folder comes from two saved preferences: "/mnt/ext" and
                    // "Restored" give "/mnt/ext/Restored/clip.mp4" below.
                    String newPathFolder = preferences.getString(AppConstants.KEY_SECONDARY_STORAGE, "") + '/' + preferences.getString(AppConstants.PREF_SD_CARD_FOLDER, "");
                    // newPath is replaced here so that the later media scan uses the place the
                    // file actually went.
                    newPath = newPathFolder + '/' + newName;

                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = new FileInputStream(fileName);
                        out = new FileOutputStream(newPath);

                        // Copies in 8 KB chunks; progressAmount counts the bytes written.
                        byte[] buf = new byte[8192];
                        int len;
                        final long timeDelay = AppConstants.PROGRESS_UPDATE_INTERVAL;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                            progressAmount += len;

                            // increase content progress
                            long cur = System.currentTimeMillis();
                            // Publishes at most once per PROGRESS_UPDATE_INTERVAL ms so the UI thread
                            // is not flooded. timeProgressVisible starts at 0, so the first chunk
                            // always publishes.
                            if (cur - timeProgressVisible > timeDelay) {
                                timeProgressVisible = cur;
                                publishProgress("1", String.valueOf(totalAmount), String.valueOf(progressAmount));
                            }
                        }
                        // Closing inside the try means a failed close also counts as a failed
                        // copy.
                        in.close();
                        out.close();

                        moved = true;
                    } catch (IOException e1) {
                        moved = false;
                        e1.printStackTrace();
                    } finally {
                        FileUtils.closeStreams(in, out);
                    }
                } else {

                    // document uri saved: write through the content resolver
                    android.support.v4.provider.DocumentFile externalFile = FileUtils.getDocumentFile(newPath.substring(0, newPath.lastIndexOf("/")), Activity_Videos_Hidden_Single.this).createFile("", newName);

                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = new FileInputStream(fileName);
                        // Writes through the content resolver to the new document's Uri, because
                        // that folder is reached as a document rather than as a File path.
                        out = getContentResolver().openOutputStream(externalFile.getUri());

                        byte[] buf = new byte[8192];
                        int len;
                        final long timeDelay = AppConstants.PROGRESS_UPDATE_INTERVAL;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                            progressAmount += len;

                            // increase content progress
                            long cur = System.currentTimeMillis();
                            if (cur - timeProgressVisible > timeDelay) {
                                timeProgressVisible = cur;
                                publishProgress("1", String.valueOf(totalAmount), String.valueOf(progressAmount));
                            }
                        }
                        in.close();
                        out.close();

                        moved = true;
                    } catch (IOException e1) {
                        moved = false;
                        e1.printStackTrace();
                    } finally {
                        FileUtils.closeStreams(in, out);
                    }
                }

                // The hidden file is deleted only after a complete copy, and the database row only
                // after that delete succeeds.
                if (moved) {
                    // delete old file
                    if (new File(fileName).delete()) {
                        FileUtils.scanMedia(Activity_Videos_Hidden_Single.this, newPath);

                        // delete file from the database
                        database.deleteHiddenFile(fileName);
                        return true;
                    }
                }

            }

            // The video is still hidden: a rename, copy or delete failed, or the storage type is
            // unknown.
            return false;
        }


        /**
         * Whatever the result, it dismisses the dialog and closes the activity once no videos
         * remain.
         */
        protected void onPostExecute(Boolean result) {

            // Only a restored video leaves the pager.
            if (result) {
                videos.remove(index);
                videoNames.remove(index);
                adapter.notifyDataSetChanged();
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (videos.size() == 0) {
                finish();
            }
        }

        /**
         * args are the file count, the total bytes and the transferred bytes. The percent is
         * worked out in long arithmetic before it becomes a float, so it truncates: 5,000 of
         * 12,000 bytes gives 41. A zero total or an unparsable value throws, which is caught, and
         * the dialog stays as it was.
         */
        protected void onProgressUpdate(String... args) {
            super.onProgressUpdate(args);

            try {
                String currentCount = args[0];
                String totalSize = FileUtils.formatSize(Long.parseLong(args[1]));
                String transferredSize = FileUtils.formatSize(Long.parseLong(args[2]));
                float progress = (Long.parseLong(args[2]) * 100) / Long.parseLong(args[1]);

                progressView.setProgress((int) progress);
                subTextView.setText(transferredSize + "/" + totalSize);
                // Each task restores exactly one file, so the count always reads "1/1".
                countView.setText(currentCount + "/1");

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Builds the progress dialog and reads the pager's current index, both on the UI thread
         * before doInBackground starts.
         */
        protected void onPreExecute() {
            progressDialog = new Dialog(Activity_Videos_Hidden_Single.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            progressDialog.setCancelable(false);

            progressView = (DonutProgress) progressDialog.findViewById(R.id.donut_progress);
            titleView = (TextView) progressDialog.findViewById(R.id.textViewTitle);
            titleView.setText("Decrypting..");
            subTextView = (TextView) progressDialog.findViewById(R.id.textViewSubText);
            countView = (TextView) progressDialog.findViewById(R.id.textViewNumberOfFiles);

            progressView.setMax(100);
            subTextView.setText("0 KB/" + FileUtils.formatSize(totalAmount));
            countView.setText("1" + "/" + "1");
            progressView.setProgress(0);
            progressDialog.show();

            index = viewPager.getCurrentItem();
        }
    }

}
