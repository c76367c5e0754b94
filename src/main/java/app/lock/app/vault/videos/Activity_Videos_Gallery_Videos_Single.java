/*
 * Shows the video paths passed in the launching intent in a swipeable pager and lets the user
 * hide, share or delete the video on screen. The `paths` list is shared state. The adapter, the
 * page listener and both background tasks read it by index, and the tasks remove an entry after a
 * success, notify the adapter and finish the activity once it is empty. Type-0 storage is handled
 * with plain `File` calls. Other storage goes through a `DocumentFile` tree whose URI the user
 * grants through the picker (request code 42) and which is saved in preferences.
 */
package app.lock.app.vault.videos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class Activity_Videos_Gallery_Videos_Single extends Activity implements
		View.OnClickListener {
	ViewPager viewPager;
	/**
	 * Static fields outlive the instance, which is why `onDestroy` nulls them.
	 */
	public static RelativeLayout topMenuLayout, menuLayout;
	DatabaseHelper fileRecordStore;
	SharedPreferences prefs;
	File currentFile;
	/**
	 * Replaced by the intent's "LIST" extra when extras exist; otherwise it stays empty and
	 * `position` stays 0.
	 */
	ArrayList<String> paths = new ArrayList<String>();
	/**
	 * Kept in step with swiping by `onPageScrolled`; `shareCurrentVideo` reads it rather than the
	 * pager's current item.
	 */
	int position = 0;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Stored with each hidden video through `addHiddenFile`.
	 */
	String folderName = "";
	VideoPagerAdapter adapter;
	com.google.android.gms.ads.InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_viewer_activity);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		com.nostra13.universalimageloader.core.DisplayImageOptions.Builder defaultOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();

		defaultOptions.showImageOnLoading(R.drawable.nophotos);
		defaultOptions.showImageForEmptyUri(R.drawable.nophotos);
		defaultOptions.showImageOnFail(R.drawable.nophotos);

		defaultOptions.cacheInMemory(true);
		defaultOptions.cacheOnDisk(true);
		defaultOptions.considerExifParams(true);
		defaultOptions.build();

		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			paths = bundle.getStringArrayList("LIST");
			position = bundle.getInt("POSITION");
			folderName = bundle.getString("FOLDER_NAME");

		}
		fileRecordStore = new DatabaseHelper(this);
		prefs = this.getSharedPreferences(AppConstants.PREFS_NAME,
				Context.MODE_PRIVATE);
		topMenuLayout = (RelativeLayout) findViewById(R.id.menu_layoutTop);
		menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		ImageView share = (ImageView) findViewById(R.id.imageView2);
		share.setColorFilter(Color.parseColor("#FFFFFF"));
		ImageView delete = (ImageView) findViewById(R.id.ImageView01);
		delete.setColorFilter(Color.parseColor("#FFFFFF"));
		ImageView back = (ImageView) findViewById(R.id.imageView1);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();

			}
		});
		final TextView titleText = (TextView) findViewById(R.id.textView2);
		
		if(paths.size()>=position)
		{
		// The title is the part after the last slash, for example "/mnt/sd/Movies/a.mp4" becomes
		// "a.mp4".
		titleText.setText(paths.get(position).substring(
				paths.get(position).lastIndexOf("/") + 1,
				paths.get(position).length()));
		}

		// Pager adapter
		adapter = new VideoPagerAdapter(this, paths);
		viewPager.setAdapter(adapter);

		// Called after `setAdapter`, so the requested page exists in the adapter.
		viewPager.setCurrentItem(position);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int i) {

			}

			@Override
			public void onPageScrolled(int pagePosition, float offset, int offsetPixels) {

				// Fires repeatedly during a drag, with `pagePosition` being the leftmost visible
				// page, so `currentFile`, `position` and the title follow that page as it moves.
				currentFile = new File(paths.get(pagePosition));
				Activity_Videos_Gallery_Videos_Single.this.position = pagePosition;

				titleText.setText(paths.get(position).substring(
						paths.get(position).lastIndexOf("/") + 1,
						paths.get(position).length()));

			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});

		LinearLayout moveLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		LinearLayout shareLayout = (LinearLayout) findViewById(R.id.linearLayout2);
		LinearLayout deleteLayout = (LinearLayout) findViewById(R.id.linearLayout3);
		moveLayout.setOnClickListener(this);
		shareLayout.setOnClickListener(this);
		deleteLayout.setOnClickListener(this);
		
		loadInterstitialAd();
		loadInterstitialAd();

	}

	
	  /**
	   * Deletes the current page's source file through its parent `DocumentFile`, once write
	   * access to the card has been granted. Returns true only when the file was found and
	   * deleted. A null parent or any exception yields false.
	   */
	  private boolean deleteCurrentOriginal(){
			boolean isFinished=false;
			try {

				final String src=paths.get(viewPager.getCurrentItem());
				// The parent folder is the path up to the last slash, for example
				// "/mnt/sd/Movies/a.mp4" gives "/mnt/sd/Movies".
				final DocumentFile fileDir= FileUtils.getDocumentFile(src.substring(0,src.lastIndexOf("/")), this); 
					if (fileDir != null) {
							String fileName = FileUtils.getFileName(src);
							String des = prefs.getString(AppConstants.KEY_SECONDARY_STORAGE_FOLDER, "") + "/"	+ fileName;

							boolean deleted = false;
							DocumentFile file = fileDir.findFile(FileUtils.getFileName(src));
							if (file != null && file.delete()) {
								deleted = true;
								FileUtils.removeFromMediaStore(Activity_Videos_Gallery_Videos_Single.this, src);
								
								// Removal is by value here, so it does not depend on the pager
								// index.
								paths.remove(src);
								adapter.notifyDataSetChanged();
								
							}
							// Runs whether or not the delete succeeded, so a list that is already
							// empty also closes the viewer.
							if(paths.size()==0){
								Activity_Videos_Gallery_Videos_Single.this.finish();
								
							}
							isFinished = deleted;
					
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
			return isFinished;
			
		}
	
	  private void showInterstitialAd() {
			if (interstitialAd != null && interstitialAd.isLoaded()) {
				interstitialAd.show();
			} 
		}
	  /**
	   * Each call replaces `interstitialAd` with a new ad and request. The previous instance is no
	   * longer referenced by this field.
	   */
	  private void loadInterstitialAd() {
			// Create an ad.
			interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
					interstitialAd.setAdUnitId(getResources().getString(
							R.string.adsInterstitialID));

			// Create ad request.
			com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
					.build(); 
			// Begin loading your interstitial.
			interstitialAd.loadAd(adRequest);

		
			// The listener's onAdLoaded() callback shows the ad. showInterstitialAd only calls show() when isLoaded()
			// returns true.
			interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
				@Override
				public void onAdLoaded() {
					showInterstitialAd();
				}
			});
		}
	  
	/**
	 * The positive button starts `DeleteVideoTask`. The negative button's empty listener just lets
	 * the dialog close.
	 */
	public void showDeleteDialog() {

		android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Activity_Videos_Gallery_Videos_Single.this);

		alertDialogBuilder.setTitle("Delete video");
		alertDialogBuilder.setMessage("Are you sure you want to delete this video?");
		alertDialogBuilder.setPositiveButton(
						"DELETE",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
									new DeleteVideoTask().execute();
							}
						});
		alertDialogBuilder.setNegativeButton(android.R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialogBuilder.show();

	}

	public void moveVideosInBackground() {
		new MoveVideosTask().execute();
	}

	/**
	 * Shares a one-element list holding the path at `position`.
	 */
	public void shareCurrentVideo() {
		ArrayList<String> filesToShare = new ArrayList<String>();
		filesToShare.add(paths.get(position));

		FileUtils.shareFiles(this, filesToShare);

	}

	@SuppressLint("InlinedApi")
	public void showWriteAccessTutorial() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_tutorial_for_write_access);

		android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(lp);

		LinearLayout btn = (LinearLayout) dialog.findViewById(R.id.button1);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Let the user pick the SD card root through the Storage Access Framework
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				startActivityForResult(intent, 42);
				dialog.dismiss();
			}

		});

		dialog.show();
	}

	@Override
	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Ignores cancelled pickers and results that belong to other request codes.
		if (resultCode == Activity.RESULT_OK && requestCode == 42) {
			Uri treeUri = intent.getData();
			DocumentFile df = DocumentFile.fromTreeUri(this,
					treeUri);
			// A tree with an "Android" child is accepted as the card's root; any other tree only
			// gets a toast.
			DocumentFile file = df.findFile("Android");
			if (file != null) {
				// A persistable grant keeps access to the tree after the app restarts, which the
				// stored URI depends on.
				getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(AppConstants.KEY_SD_CARD_TREE_URI, treeUri.toString());
				// commit() writes synchronously, so the move task and deleteCurrentOriginal see the
				// saved tree URI straight away.
				editor.commit();

				// Once access is granted, the original of the page on screen is deleted straight
				// away.
				deleteCurrentOriginal();
			} else {
				Toast.makeText(
						this,
						"Invalid directory choosen, please select Root directory of your SD Card",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Hides the current video. In type 0 the file is renamed into the app's videos folder; in type
	 * 1 it is copied to the saved secondary folder and the source is deleted only when a document
	 * tree is available. Progress goes to a donut dialog.
	 */
	private class MoveVideosTask extends AsyncTask<String, String, Boolean> {
		Dialog progressDialog;
		DonutProgress progressCircle;
		TextView subText;
		/**
		 * `index` is captured in `onPreExecute`. A `storageType` of 0 takes the rename branch and
		 * 1 the copy branch; any other value moves nothing and returns true.
		 */
		int index, storageType;
		TextView numberOfFilesText;
		/**
		 * `lastUpdateTime` starts at 0, so the first copied chunk always publishes progress.
		 */
		long totalSize = 0, bytesDone = 0, lastUpdateTime = 0;
		DocumentFile df = null;

		@Override
		protected Boolean doInBackground(String... params) {

			String src = paths.get(index);
			File sourceFile = new File(src);
			totalSize = sourceFile.length();
			String fileName = FileUtils.getHiddenFileName(src);

			storageType = FileUtils.getStorageType(	Activity_Videos_Gallery_Videos_Single.this, src.substring(0, src.lastIndexOf("/")));

			// `df` is only looked up when a tree URI has been saved and `SDK_INT` is above 19.
			// Otherwise it stays null, which `onPostExecute` checks.
			if (storageType == 1 && !prefs.getString(AppConstants.KEY_SD_CARD_TREE_URI, "").equals("")
					&& Build.VERSION.SDK_INT > 19)
				df = FileUtils.getDocumentFile(src.substring(0, src.lastIndexOf("/")),
						Activity_Videos_Gallery_Videos_Single.this);

			if (storageType == 0) {

				// A rename has no intermediate steps, so the full file size is reported as done at
				// once, showing 100%.
				bytesDone = bytesDone + new File(src).length();
				publishProgress(String.valueOf(1), String.valueOf(totalSize),
						String.valueOf(bytesDone));
				String extStorage = Environment.getExternalStorageDirectory()
						+ "/" + AppConstants.APP_FOLDER + "/" + AppConstants.FILE_FOLDER + "/"
						+ AppConstants.VIDEOS_FOLDER;

				String dest = extStorage + "/" + fileName;

				File file = new File(src);
				File destFile = new File(dest);
				destFile.getParentFile().mkdirs();
				// If `renameTo` returns false, nothing is recorded and the path stays in the list.
				if (file.renameTo(destFile)) {
					// File was moved
					FileUtils.removeFromMediaStore(Activity_Videos_Gallery_Videos_Single.this,
							src);
					// Records the original and new paths with the folder name under the "Videos"
					// category, before the path is dropped from the pager.
					fileRecordStore.addHiddenFile(src, dest, folderName, "Videos");
					paths.remove(src);
				}
			} else if (storageType == 1) {

				// Type 1 is copied byte by byte to the saved destination. Progress is published at
				// most once per PROGRESS_UPDATE_INTERVAL to keep the UI from being flooded.
				String des = prefs.getString(AppConstants.KEY_SECONDARY_STORAGE_FOLDER, "") + "/" + fileName;

				InputStream in = null;

				OutputStream out = null;

				try {
					in = new FileInputStream(src);

					out = new FileOutputStream(des);
					byte[] buf = new byte[1024];
					int len;
					// Copies in 1024-byte chunks. For example, a 3000-byte file is read as 1024,
					// 1024 and 952 bytes, and `bytesDone` reaches 3000.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
						bytesDone = bytesDone + len;
						long now = System.currentTimeMillis();
						if ((now - lastUpdateTime) > AppConstants.PROGRESS_UPDATE_INTERVAL) {
							lastUpdateTime = now;
							publishProgress(String.valueOf(1),
									String.valueOf(totalSize),
									String.valueOf(bytesDone));

						}

					}
					in.close();
					out.close();
					// Written only after the whole copy finished without an `IOException`.
					fileRecordStore.addHiddenFile(src, des, folderName,
							"Videos");

				} catch (IOException e) {
					e.printStackTrace();
					// Nothing was hidden: the source stays, and no tutorial offers to delete it.
					return false;
				} finally {
					FileUtils.closeStreams(in, out);
				}

				// Without `df` the source file and its pager entry both stay.
				if (df != null) {
					DocumentFile file = df.findFile(FileUtils
							.getFileName(src));
					if (file != null && file.delete()) {
						FileUtils.removeFromMediaStore(
								Activity_Videos_Gallery_Videos_Single.this,
								src);
						paths.remove(src);

					}
				}
			}
			// False only when the card copy failed; onPostExecute also decides from df and the
			// saved tree URI.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean copied) {
			// For a copied SD card video with no df and no saved tree URI on SDK_INT above 19, the write-access tutorial is
			// shown instead of refreshing the pager.
			if (copied && storageType == 1 && df == null && prefs.getString(AppConstants.KEY_SD_CARD_TREE_URI, "").equals("")
					&& Build.VERSION.SDK_INT > 19) {
				showWriteAccessTutorial();
			} else
				adapter.notifyDataSetChanged();

			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			// Closes the viewer once the last video has left the list.
			if (paths.size() == 0) {
				Activity_Videos_Gallery_Videos_Single.this.finish();
			}
		}

		@Override
		protected void onProgressUpdate(String... params) {
			super.onProgressUpdate(params);
			try {
				String type = params[0];
				String size = FileUtils.formatSize(Long.parseLong(params[1]));
				String doneSize = FileUtils.formatSize(Long.parseLong(params[2]));
				// For example, 512000 of 2048000 bytes gives 25. A total of 0 throws
				// `ArithmeticException`, which the catch swallows, so the circle keeps its last
				// value.
				long percentage = Long.parseLong(params[2]) * 100
						/ Long.parseLong(params[1]);
				progressCircle.setProgress((int) percentage);
				subText.setText(doneSize + "/" + size);
				numberOfFilesText.setText("1/1");

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onPreExecute() {
			progressDialog = new Dialog(
					Activity_Videos_Gallery_Videos_Single.this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
			progressDialog.setCancelable(false);

			progressCircle = (DonutProgress) progressDialog
					.findViewById(R.id.donut_progress);
			TextView title = (TextView) progressDialog
					.findViewById(R.id.textViewTitle);
			subText = (TextView) progressDialog
					.findViewById(R.id.textViewSubText);
			numberOfFilesText = (TextView) progressDialog
					.findViewById(R.id.textViewNumberOfFiles);

			progressCircle.setMax(100);
			subText.setText("0 KB/"
					+ FileUtils.formatSize(totalSize));
			numberOfFilesText.setText("1/1");
			progressCircle.setProgress(0);
			progressDialog.show();
			// Read here on the UI thread before `doInBackground` uses it to pick the path.
			index = viewPager.getCurrentItem();

		}
	}

	@Override
	public void onClick(View v) {
		// The three bottom layouts map to hide (move), share and delete.
		int id = v.getId();
		switch (id) {
		case R.id.linearLayout1:
			moveVideosInBackground();
			break;
		case R.id.linearLayout2:
			shareCurrentVideo();
			break;
		case R.id.linearLayout3:
			showDeleteDialog();
			break;

		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		topMenuLayout = null;
		menuLayout = null;
		super.onDestroy();

	}

	/**
	 * Deletes the video on screen. `index` is captured in `onPreExecute`, and the list is only
	 * changed in `onPostExecute` on the UI thread.
	 */
	private class DeleteVideoTask extends AsyncTask<String, String, Boolean> {
		ProgressDialog progressDialog;
		int index = 0;

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isFinished = false;
			String src = paths.get(index);
			String fileName = FileUtils.getFileName(src);

			// Type 0 is deleted with `File.delete`. Any other type goes through the parent
			// `DocumentFile`, and when that is unavailable the write-access tutorial is posted.
			if (FileUtils.getStorageType(
					Activity_Videos_Gallery_Videos_Single.this,
					src.substring(0, src.lastIndexOf("/"))) == 0) {
				File file = new File(src);
				isFinished = file.delete();
			} else {
				final DocumentFile fileDir = FileUtils.getDocumentFile(src.substring(0, src.lastIndexOf("/")),  Activity_Videos_Gallery_Videos_Single.this); 
				if (fileDir != null) {
					isFinished = fileDir != null && fileDir.findFile(fileName) != null
							&& fileDir.findFile(fileName).delete();
				}else {
					// Dialogs must be created on the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showWriteAccessTutorial();
						}
					});
				}
			}
			return isFinished;
		}

		protected void onPostExecute(Boolean isFinished) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (isFinished) {
				// Uses `paths.get(index)` before the removal below, because removing first would
				// shift a different path into that index.
				FileUtils.removeFromMediaStore(
						Activity_Videos_Gallery_Videos_Single.this,
						paths.get(index));
				// Removes by `int` index, unlike the by-value removals in the move task.
				paths.remove(index);
				adapter.notifyDataSetChanged();
				if (paths.size() == 0) {
					Activity_Videos_Gallery_Videos_Single.this.finish();
				}
			} else {
				Toast.makeText(
						Activity_Videos_Gallery_Videos_Single.this,
						"Unable to delete video", Toast.LENGTH_SHORT)
						.show();
			}

		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(
					Activity_Videos_Gallery_Videos_Single.this);
			progressDialog.setTitle("Deleting Video");
			progressDialog.setMessage("Please wait..");
			progressDialog.setCancelable(false);
			progressDialog.show();
			// Captured on the UI thread so `doInBackground` deletes the page that was showing when
			// the user confirmed.
			index = viewPager.getCurrentItem();
		}
	}
}
