/*
 * Shows the device's video folders in a grid and opens the videos of a tapped folder in another
 * screen. Each time the activity resumes, LoadVideosTask reads the path of each video the media
 * store returns on a background thread. buildFolderLists then groups those paths by parent
 * directory into three parallel lists, and sortFolders orders those lists by folder name. The
 * adapter reads the lists by position and counts each folder's videos by scanning phonePaths
 * again. onCreate applies the saved theme before setContentView, sets up the tap handler and
 * requests an interstitial ad that is shown as soon as it loads.
 */
package app.lock.app.vault.videos;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.lock.app.utils.AppConstants;
import app.lock.app.utils.DatabaseHelper;
import app.lock.tm.R;

import com.bumptech.glide.Glide;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class Activity_Videos_Gallery_Folders extends AppCompatActivity
{
	GridView gridView;
	FloatingActionButton fab;
	int themeIndex;
	String folderName = "";
	ProgressBar progressBar;
	int columnWidth = 100;
	InterstitialAd interstitialAd;

	/**
	 * Returns true for large or extra-large screen layouts; onPostExecute uses this to choose four
	 * grid columns instead of two.
	 */
	private boolean isTablet(Context context)
	{
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}
	
	/**
	 * Full paths of the videos the media store returned, in query order. buildFolderLists and
	 * countVideos both derive from it, and it is passed whole to the videos screen on tap.
	 */
	ArrayList<String> phonePaths = new ArrayList<String>();
	/**
	 * These three lists are parallel: index i in each describes the same folder, so any change
	 * must add, remove or reorder all three together.
	 */
	ArrayList<String> folderNames = new ArrayList<String>();
	ArrayList<String> folderPaths = new ArrayList<String>();
	ArrayList<String> firstVideoPaths = new ArrayList<String>();
	
	//Custom adapter for showing folders
	private BaseAdapter folderAdapter = new BaseAdapter() {
		
		// Reuses convertView when one is given, forces the cell to a columnWidth square and fills
		// it from the parallel lists at position.
		@Override
		@SuppressLint({"ViewHolder", "InflateParams"})
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = convertView;
			if(view == null)
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.vault_fragment_videos_folder_list_items, parent, false);
			}
			
			//Set column width
	        ViewGroup.LayoutParams params = view.getLayoutParams();
	        // columnWidth holds 100 until onPostExecute computes the real width, which happens
	        // before this adapter is attached.
	        params.height = columnWidth;
	        params.width = columnWidth;
	        view.setLayoutParams(params);
			
	        TextView tvName = (TextView) view.findViewById(R.id.textViewFolderName);
	        TextView tvTotal = (TextView) view.findViewById(R.id.textViewFolderItemCount);
			ImageView thumbnail = (ImageView) view.findViewById(R.id.imageView1);
			ImageView imageViewMenu = (ImageView) view.findViewById(R.id.imageViewMenu);
			imageViewMenu.setImageResource(R.drawable.ic_sd_card);
			
			tvName.setText(folderNames.get(position));
			
			//Load total files in the folder
			String folderPath = folderPaths.get(position);
			// countVideos rescans all of phonePaths for every cell bound, so binding cost grows
			// with the total number of videos.
			tvTotal.setText(countVideos(folderPath));
			
			//Load first video thumbnail
			String videoPath = firstVideoPaths.get(position);			
			
			// Glide draws a frame of the folder's first video from its file, showing the
			// placeholder until it is ready.
			com.bumptech.glide.DrawableTypeRequest thumbRequest = Glide.with(view.getContext())
                    .load(new File(videoPath));
                    
			thumbRequest.centerCrop();
			thumbRequest.placeholder(R.drawable.ic_video_placeholder);
			thumbRequest.into(thumbnail);
	
			//Show the SD card icon only for folders that begin with the SD card path
			SharedPreferences pref = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);	
			// The app-private suffix is stripped from the stored secondary-storage folder so only
			// the storage root remains; a stored value of root plus that suffix leaves just root.
			String sdCardPath = pref.getString(AppConstants.KEY_SECONDARY_STORAGE_FOLDER, "").replace("Android/data/" + getPackageName() + "/files/.applock_DoNotDelete/.file", "");
			
			// An empty root would match every path through startsWith, so the empty case is ruled
			// out first.
			if(!sdCardPath.equals("") && folderPaths.get(position).startsWith(sdCardPath))
			{
				imageViewMenu.setVisibility(View.VISIBLE);
			}
			else imageViewMenu.setVisibility(View.GONE);

			return view;
		}
		
		
		// getItemId and getItem return fixed values; the click listener reads folderPaths by
		// position instead.
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public int getCount() {
			return folderPaths.size();
		}
	};
	
	/**
	 * Rebuilds all four lists off the main thread and attaches the adapter on the main thread only
	 * after they are complete.
	 */
	class LoadVideosTask extends AsyncTask<String, String, String> {

		ContentResolver contentResolver;
		
		@Override
        protected void onPreExecute(){
			// doInBackground rebuilds the lists the adapter reads, so the grid lets go of it until
			// onPostExecute sets it again.
			gridView.setAdapter(null);
			progressBar.setVisibility(View.VISIBLE);
			phonePaths = new ArrayList<String>();
		}
		
		@Override
		protected String doInBackground(String... args) 
		{
			phonePaths = new ArrayList<String>();
			contentResolver = getContentResolver();
			
			String dataColumn = MediaStore.Video.Media.DATA;
	    	String[] projection = {
	        		MediaStore.Video.Media._ID,
	        		MediaStore.Video.Media.TITLE,
	        		dataColumn,
	        		MediaStore.Video.Media.MIME_TYPE,
	                MediaStore.Video.Media.SIZE};

	    	Uri videosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	        // With no selection or sort order, every row under the external video URI is read in
	        // the provider's default order.
	        Cursor videoCursor = contentResolver.query(videosUri, projection, null, null, null);
	        
	        // When moveToFirst returns false there are no videos; the lists are then built empty
	        // and the grid shows nothing.
	        if (videoCursor != null && videoCursor.moveToFirst()) 
			{
	        	do 
	            {	                
	                //Add to list
					String path = videoCursor.getString(videoCursor.getColumnIndex(dataColumn));
					phonePaths.add(path);
				}while (videoCursor.moveToNext());	                
	        }
	         
	        if (videoCursor != null) 
	        	videoCursor.close();
	        
	        // Grouping must run before sorting, because sortFolders reorders the lists that
	        // buildFolderLists fills.
	        buildFolderLists();
	    	
	    	//Sort folders
	    	sortFolders();
	        
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute("");
			
			int columnCount = 2;
        	if(isTablet(Activity_Videos_Gallery_Folders.this))
    		{
        		columnCount = 4;
    		}
        	
        	// Example: on a 1080 px wide display with 2 columns, if 10 dp comes to 30 px, each
        	// cell is (1080 - 3*30) / 2 = 495 px, leaving three gaps across the row.
        	columnWidth = (ApplicationOwnGallery.displaySize.x-(columnCount+1)*ApplicationOwnGallery.dpToPx(10.0F))/columnCount;
			gridView.setColumnWidth(columnWidth);
			gridView.setAdapter(folderAdapter);			
			progressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * For each path, the directory is the text before the last slash and the name is the text
	 * after the slash before that: "/a/Movies/clip.mp4" gives "/a/Movies" and "Movies". The first
	 * video met for a directory becomes its thumbnail; later ones are skipped after a linear
	 * search through folderPaths.
	 */
	public void buildFolderLists()
	{
		folderNames = new ArrayList<String>();
    	folderPaths = new ArrayList<String>();
    	firstVideoPaths = new ArrayList<String>();
    	
    	//Build lists
    	for(int index=0; index < phonePaths.size(); index++)
    	{
    		String path = phonePaths.get(index);
    		String firstVideoPath = phonePaths.get(index);
    		// Each path must contain a slash; with none, lastIndexOf gives -1 and substring
    		// throws.
    		path = path.substring(0, path.lastIndexOf("/"));
    		String folderName = path.substring(path.lastIndexOf("/")+1, path.length());
    		boolean folderAdded = false;
    		
    		if(folderPaths.size() != 0)
    		{
    			for(int i=0; i < folderPaths.size(); i++)
        		{
        			String tempFolderPath = folderPaths.get(i);
        			if(tempFolderPath.equals(path)) folderAdded = true;
        		}
    		}
    		
    		if(folderAdded) continue;
    		
    		folderNames.add(folderName);
    		folderPaths.add(path);
    		firstVideoPaths.add(firstVideoPath);
    	}
	}
	
	/**
	 * Counts the entries whose parent directory equals folderPath exactly, so videos in subfolders
	 * are not counted. The count is returned as text because setText given an int treats it as a
	 * resource id.
	 */
	public String countVideos(String folderPath)
	{
		int total = 0;
		
		//Count the videos in this folder
		for(int index=0; index < phonePaths.size(); index++)
		{
			String itemPath = phonePaths.get(index);
			itemPath = itemPath.substring(0, itemPath.lastIndexOf("/"));
			
			if(itemPath.equals(folderPath)) total ++;
		}
		
		return total+"";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        //Load theme
        SharedPreferences prefs = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);	
        // Index 0 is used when no theme has been stored.
        themeIndex = prefs.getInt(AppConstants.KEY_THEME_INDEX, 0);
        // The theme must be set before setContentView so the inflated views pick it up.
        applyTheme();
        
		setContentView(R.layout.vault_fragment_images);

		//Setup back options in title bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("Add Images");
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The FOLDER_NAME received here is forwarded unchanged to the videos screen.
			folderName = extras.getString("FOLDER_NAME");
		}
		
		gridView = (GridView) findViewById(R.id.gridView1);
		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setVisibility(View.GONE);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		new DatabaseHelper(Activity_Videos_Gallery_Folders.this);
		
		// Passes the tapped folder's path along with the full phonePaths list, so the next screen
		// can pick out its videos without querying again.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				Intent intent = new Intent(Activity_Videos_Gallery_Folders.this, Activity_Videos_Gallery_Videos.class);
				intent.putExtra("FOLDER_PATH", folderPaths.get(position));
				intent.putExtra("FOLDER_NAME", folderName);
				intent.putStringArrayListExtra("PHONE_PATHS", phonePaths);
				startActivity(intent);
			}
		});

		loadAds();

        loadAds();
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
	 * Reloading on every resume picks up videos added or removed while the activity was in the
	 * background.
	 */
	@Override
    public void onResume() {  
        super.onResume();
        new LoadVideosTask().execute();
    }
	
	//Sort folder lists in alphabatical order
    private void sortFolders()
    {
    	// For each sorted name, this finds the name's index in the unsorted list and moves that
    	// entry's path and first video into new lists. Removing the matched entry means two
    	// folders with the same name in different directories each map to a distinct index.
    	// Example: names [B, A] sort to [A, B]; A is found at 1 and removed, then B is found at 0.
    	List<String> stringList = new ArrayList<String>(folderNames);
        
        List<String> sortedFolderPaths = new ArrayList<String>();
        List<String> sortedFirstVideoPaths = new ArrayList<String>();
        
        // Natural String order is case-sensitive, so "Zoo" sorts before "apple".
        Collections.sort(stringList);
        
        for(int index = 0; index < stringList.size(); index++)
	    {
	    	String str = stringList.get(index);
	    	int pos = folderNames.indexOf(str);
	    	
	    	sortedFolderPaths.add(folderPaths.get(pos));    
	    	sortedFirstVideoPaths.add(firstVideoPaths.get(pos));

	    	folderNames.remove(pos);
	        folderPaths.remove(pos);
	        firstVideoPaths.remove(pos);
	    }
        
        // After the loop the original lists are empty; they are replaced with copies of the sorted
        // ones.
        folderNames = new ArrayList<String>(stringList);
        folderPaths = new ArrayList<String>(sortedFolderPaths);
        firstVideoPaths = new ArrayList<String>(sortedFirstVideoPaths);
    }
    
    	/**
    	 * Shows the interstitial only once it has finished loading; otherwise nothing happens.
    	 */
    	private void showInterstitialAd()
	{
		if (interstitialAd != null && interstitialAd.isLoaded())
		{
			interstitialAd.show();
		}
		
	}

    private void applyTheme()
	{
		// Each index from 0 to 15 maps to one style; any other value leaves the theme unchanged.
		if(themeIndex == 0) setTheme(R.style.AppThemeForAll);
        if(themeIndex == 1) setTheme(R.style.AppThemeForAll1);
		if(themeIndex == 2) setTheme(R.style.AppThemeForAll2);
		if(themeIndex == 3) setTheme(R.style.AppThemeForAll3);
		if(themeIndex == 4) setTheme(R.style.AppThemeForAll4);
		if(themeIndex == 5) setTheme(R.style.AppThemeForAll5);
		if(themeIndex == 6) setTheme(R.style.AppThemeForAll6);
		if(themeIndex == 7) setTheme(R.style.AppThemeForAll7);
		if(themeIndex == 8) setTheme(R.style.AppThemeForAll8);
		if(themeIndex == 9) setTheme(R.style.AppThemeForAll9);
		if(themeIndex == 10) setTheme(R.style.AppThemeForAll10);
		if(themeIndex == 11) setTheme(R.style.AppThemeForAll11);
		if(themeIndex == 12) setTheme(R.style.AppThemeForAll12);
		if(themeIndex == 13) setTheme(R.style.AppThemeForAll13);
		if(themeIndex == 14) setTheme(R.style.AppThemeForAll14);
		if(themeIndex == 15) setTheme(R.style.AppThemeForAll15);
	}


	/**
	 * Builds a new interstitial on every call, replacing the field, and shows it from onAdLoaded
	 * as soon as it arrives.
	 */
	private void loadAds() {
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getResources().getString(R.string.adsInterstitialID));
		AdRequest interstitialRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(interstitialRequest);
		interstitialAd.setAdListener(new AdListener(){
		
		@Override
		public void onAdLoaded() {
			showInterstitialAd();
		}
		});

	}
}
