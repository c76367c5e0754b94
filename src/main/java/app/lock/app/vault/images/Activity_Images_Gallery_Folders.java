/*
 * Shows a grid of the device's image folders, built from the MediaStore, so the user can open one
 * and pick images. On every resume, LoadImagesTask reads all image file paths into phonePaths in
 * the background. groupImagesByFolder then reduces them to one entry per parent directory with its
 * first image, and sortFolders orders those parallel lists by folder name. onPostExecute sizes
 * square cells from the screen width and binds folderAdapter, which counts each folder's images,
 * shows a thumbnail and opens Activity_Images_Gallery_Images for the tapped folder.
 */
package app.lock.app.vault.images;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.lock.tm.R;

import app.lock.app.utils.AppConstants;
import app.lock.app.utils.DatabaseHelper;

import com.squareup.picasso.Picasso;

import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class Activity_Images_Gallery_Folders extends AppCompatActivity {

    GridView gridView;
    FloatingActionButton floatingActionButton;

    ProgressBar progressBar;

    /**
     * Side length in pixels of each square cell; it holds 100 until onPostExecute recomputes it,
     * and getView applies it to both height and width.
     */
    int columnWidth = 100;
    InterstitialAd interstitialAd;
    /**
     * Absolute path of every image the MediaStore returned, in cursor order; rebuilt on each load
     * and handed whole to the next screen.
     */
    ArrayList<String> phonePaths = new ArrayList<>();
    /**
     * folderNames, folderPaths and firstImagePaths are parallel: index i in each describes the
     * same folder, so any change must keep all three the same length and order, because the
     * adapter reads them by position.
     */
    ArrayList<String> folderNames = new ArrayList<>();
    ArrayList<String> folderPaths = new ArrayList<>();
    ArrayList<String> firstImagePaths = new ArrayList<>();
    /**
     * Value of the FOLDER_NAME extra, left empty when the intent has no extras, and forwarded
     * unchanged on every folder click; the local of the same name in groupImagesByFolder shadows
     * it.
     */
    String folderName = "";
    int themeIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is chosen before setContentView, because views that are already inflated would
        // not pick up its attributes.
        SharedPreferences sharedPrefs = getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        themeIndex = sharedPrefs.getInt(AppConstants.KEY_THEME_INDEX, 0);
        applyTheme();
        setContentView(R.layout.vault_fragment_images);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Add Images");

        Bundle b = getIntent().getExtras();
        if(b != null) {
            folderName = b.getString("FOLDER_NAME");
        }

        gridView = (GridView) findViewById(R.id.gridView1);
        floatingActionButton = (FloatingActionButton) findViewById(R.id.fab);
        // The shared layout's floating button is hidden here, and nothing on this screen gives it
        // a click handler.
        floatingActionButton.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        new DatabaseHelper(this);
        loadInterstitialAd();
        loadInterstitialAd();
    }
    /**
     * Does nothing unless an ad object exists and has finished loading.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
    /**
     * Each call builds a new InterstitialAd and replaces the field, so showInterstitialAd only
     * ever sees the latest instance.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.adsInterstitialID));
        com.google.android.gms.ads.AdRequest adRequestIn = new com.google.android.gms.ads.AdRequest.Builder().build();
        interstitialAd.loadAd(adRequestIn);

        // Shows the interstitial as soon as it has been loaded
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitialAd();
            }
        });
    }
    /**
     * The action-bar up arrow finishes this activity; all other items go to the superclass.
     */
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
     * Loading runs on every resume, including the first one after onCreate, so the folder list
     * reflects images added or removed while the screen was away.
     */
    @Override
    public void onResume() {
        super.onResume();
        new LoadImagesTask().execute();
    }

    /**
     * The query and grouping run in doInBackground off the main thread; views are only touched in
     * onPreExecute and onPostExecute, which run on the UI thread. The String parameters and result
     * are not used.
     */
    class LoadImagesTask extends AsyncTask<String, String, String> {
        ContentResolver contentResolver;
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            // The grid lets go of the lists while doInBackground rebuilds them; onPostExecute
            // binds it again.
            gridView.setAdapter(null);
            phonePaths = new ArrayList<String>();
        }

        protected String doInBackground(String...args) {
            phonePaths = new ArrayList<String>();
            contentResolver = getContentResolver();
            // No selection and no sort order are given, so paths arrive in provider order, which
            // later decides each folder's thumbnail; only the DATA column is read.
            Cursor cursor = contentResolver.query(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
                            MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.TITLE,
                            MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.MIME_TYPE,
                            MediaStore.Images.Media.SIZE }, null, null,
                    null);
            // A null or empty cursor leaves phonePaths empty, and the grid then shows no folders.
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    do {
                        String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        phonePaths.add(filePath);
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            // Grouping must come before sorting, because sortFolders reorders the lists that
            // groupImagesByFolder builds.
            groupImagesByFolder();
            sortFolders();
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute("");
            int col;
            int dis;
            // Large and extra-large screens get four columns and others two, both with 10 dp gaps.
            // For example, with four columns, a width of 1080 and a gap of 30, the width is (1080
            // - 5 * 30) / 4 = 232 after integer division.
            if (isTabletLayout(Activity_Images_Gallery_Folders.this)) {
                col = 4;
                dis = 10;
                // The row has col + 1 gaps. For example, if displaySize.x were 1080 and dpToPx(10) returned 30,
                // two columns give (1080 - 3 * 30) / 2 = 495.
                columnWidth = (ApplicationOwnGallery.displaySize.x - ((col + 1) * ApplicationOwnGallery.dpToPx(dis))) / col;
            } else {
                col = 2;
                dis = 10;
                columnWidth = (ApplicationOwnGallery.displaySize.x - ((col + 1) * ApplicationOwnGallery.dpToPx(dis))) / col;
            }

            // The width is set before the adapter is bound, so the first getView calls already
            // size cells from the new value.
            gridView.setColumnWidth(columnWidth);
            gridView.setAdapter(folderAdapter);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Masks the size bits of screenLayout and treats LARGE or XLARGE as a tablet layout.
     */
    private boolean isTabletLayout(Context ctx) {
        boolean isXLargeLayout = (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean isLargeLayout = (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        return  ( isXLargeLayout ||  isLargeLayout);
    }

    /**
     * Scans all of phonePaths on each call, once per drawn cell, and counts only exact
     * parent-directory matches, so "/a/b/x.jpg" counts for "/a/b" but not for "/a". The count is
     * returned as text for setText.
     */
    public String countImagesInFolder(String folderPath) {
        int count = 0;
        for(int i=0; i<phonePaths.size(); i++) {
            String path = phonePaths.get(i);
            path = path.substring(0, path.lastIndexOf("/"));
            if(path.equals(folderPath)) {
                count++;
            }
        }
        return "" + count;
    }



    /**
     * The parent directory is the text before the last "/", and the folder name is the part after
     * the "/" before it. For example, ".../DCIM/Camera/p.jpg" gives path ".../DCIM/Camera" and
     * name "Camera". The first image met for each path becomes that folder's thumbnail, and later
     * images in the same path are skipped.
     */
    public void groupImagesByFolder() {
        folderNames = new ArrayList<>();
        folderPaths = new ArrayList<>();
        firstImagePaths = new ArrayList<>();

        for(int i=0; i<phonePaths.size(); i++) {
            String path = phonePaths.get(i);
            String imagePath = phonePaths.get(i);
            path = path.substring(0, path.lastIndexOf("/"));
            String folderName = path.substring(path.lastIndexOf("/") + 1, path.length());

            if(folderPaths.size() != 0) {
                boolean folderExists = false;
                for(int j=0; j<folderPaths.size(); j++) {
                    if(folderPaths.get(j).equals(path)) {
                        folderExists = true;
                    }
                }
                if(folderExists) {
                    continue;
                }
            }

            folderNames.add(folderName);
            folderPaths.add(path);
            firstImagePaths.add(imagePath);
        }
    }


    /**
     * Sorts a copy of the names with String's case-sensitive order, then for each sorted name
     * takes the first remaining index with that name and removes it from all three lists. Removal
     * lets repeated names map to distinct folders: names [Camera, Album, Camera] with paths [p1,
     * p2, p3] give paths [p2, p1, p3].
     */
    private void sortFolders() {
        List<String> temp = new ArrayList<>(folderNames);
        List<String> tempPaths = new ArrayList<>();
        List<String> tempImagePaths = new ArrayList<>();
        Collections.sort(temp);
        for(int i=0; i< temp.size(); i++) {
            String folder = temp.get(i);
            int index = folderNames.indexOf(folder);
            tempPaths.add(folderPaths.get(index));
            tempImagePaths.add(firstImagePaths.get(index));
            folderNames.remove(index);
            folderPaths.remove(index);
            firstImagePaths.remove(index);
        }
        folderNames = new ArrayList<>(temp);
        folderPaths = new ArrayList<>(tempPaths);
        firstImagePaths = new ArrayList<>(tempImagePaths);
    }

    /**
     * The adapter reads the three lists by position; getItem and getItemId return fixed values, so
     * clicks go through the listener set in getView rather than through item lookup.
     */
    private BaseAdapter folderAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return folderPaths.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as is, so everything below is set again on every call to
            // clear the previous folder's state.
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) Activity_Images_Gallery_Folders.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.vault_fragment_images_folder_list_items, parent, false);
            }
            convertView.getLayoutParams().height = columnWidth;
            convertView.getLayoutParams().width = columnWidth;
            convertView.setLayoutParams(convertView.getLayoutParams());
            // The click listener reads the position from this tag, so a recycled view opens the
            // folder it currently shows.
            convertView.setTag(position);

            final TextView textViewFolderName = (TextView) convertView.findViewById(R.id.textViewFolderName);
            final TextView textViewFolderItemCount = (TextView) convertView.findViewById(R.id.textViewFolderItemCount);
            final ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
            final ImageView imageViewMenu = (ImageView) convertView.findViewById(R.id.imageViewMenu);
            imageViewMenu.setImageResource(R.drawable.ic_sd_card);

            textViewFolderName.setText(folderNames.get(position));
            textViewFolderItemCount.setText(countImagesInFolder(folderPaths.get(position)));
            String firstImagePath = firstImagePaths.get(position);
            // Picasso decodes the first image into a THUMBNAIL_SIZE square, center-cropped to fill
            // the cell.
            Picasso.with(convertView.getContext()).load(new File(firstImagePath)).resize(AppConstants.THUMBNAIL_SIZE, AppConstants.THUMBNAIL_SIZE).centerCrop().into(imageView);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Activity_Images_Gallery_Folders.this, Activity_Images_Gallery_Images.class);
                    // The next screen receives the folder's parent path, the incoming FOLDER_NAME
                    // and the full list of image paths.
                    intent.putExtra("FOLDER_PATH", folderPaths.get((Integer) v.getTag()));
                    intent.putExtra("FOLDER_NAME", folderName);
                    intent.putStringArrayListExtra("PHONE_PATHS", phonePaths);
                    startActivity(intent);
                }
            });


            // Marks folders that lie on the stored SD card root
            SharedPreferences sp = getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
            // The stored value ends with a marker file inside the app's files folder on secondary
            // storage; removing that suffix leaves the storage root. When no path is stored, the
            // check below fails and the icon is hidden.
            String sdCardPath = sp.getString(AppConstants.KEY_SECONDARY_STORAGE_FOLDER, "");
            sdCardPath = sdCardPath.replace("Android/data/" + getPackageName() + "/files/.applock_DoNotDelete/.file", "");

            if (!sdCardPath.equals("") && folderPaths.get(position).startsWith(sdCardPath)) {
                imageViewMenu.setVisibility(View.VISIBLE);

            } else {
                imageViewMenu.setVisibility(View.GONE);
            }



            return convertView;
        }
    };

    /**
     * Maps indexes 0 to 15 to one style each; any other value calls setTheme nowhere, so the
     * activity keeps the theme from its manifest.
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
}
