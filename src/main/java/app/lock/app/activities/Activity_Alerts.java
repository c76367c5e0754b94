/*
 * Records and shows break-in photos. The lock screens call takeBreakInPhoto after a wrong PIN or
 * pattern: it opens the first front-facing camera, takes one picture without a visible preview and
 * writes it as a JPEG named by the current time into getAlertsFolder. The activity lists those
 * JPEGs newest first in a ListView whose adapter reads the shared photos list. A placeholder text
 * is shown when there are none.
 */
package app.lock.app.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.lock.app.utils.AppConstants;
import app.lock.tm.R;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class Activity_Alerts extends AppCompatActivity {
    /**
     * loadPhotos replaces this list as a whole, and the adapter reads whatever list the field
     * holds when it is called. That is why the adapter is set only after loading.
     */
    ArrayList<File> photos = new ArrayList<>();
    ListView listView;
    TextView noAlertsText;

    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public Object getItem(int i) {
            return photos.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        @SuppressLint({"ViewHolder", "InflateParams"})
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A fresh row is inflated on every call and the recycled view is ignored, so every row
            // rebuilds its text and starts its image load again.
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_alerts_list_items, null);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.imageViewAlert);
            TextView textView = (TextView) itemView.findViewById(R.id.textViewAlertTime);
            File photo = photos.get(i);
            // The caption is the file's modification time in 12-hour form with an AM/PM marker,
            // formatted for the default locale.
            textView.setText(new SimpleDateFormat("dd MMM yyyy, hh:mm:ss a", Locale.getDefault()).format(new Date(photo.lastModified())));
            Glide.with(viewGroup.getContext()).load(photo).centerCrop().into(imageView);
            return itemView;
        }
    };

    // The one folder where the break-in photos are written and read.
    public static File getAlertsFolder() {
        // The path is external storage, then AppConstants.APP_FOLDER, then "Alerts". Writing and
        // listing both build it here, so they always agree.
        return new File(new File(Environment.getExternalStorageDirectory(), AppConstants.APP_FOLDER), "Alerts");
    }

    // Takes a photo with the front camera into the alerts folder, when the CAMERA permission is granted.
    public static void takeBreakInPhoto(Context context) {
        // Without the permission it returns silently. The calling lock screen still shakes and
        // clears the wrong entry.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Camera frontCamera = null;
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // Only the first front-facing camera found is opened. A device with none gets no
            // photo.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    frontCamera = Camera.open(i);
                    break;
                }
            }
            if (frontCamera == null) {
                return;
            }
            final Camera camera = frontCamera;
            // The legacy Camera API needs a preview target before startPreview and takePicture. An
            // off-screen SurfaceTexture supplies one, so nothing is drawn on screen.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            // takePicture returns at once and the JPEG arrives later in onPictureTaken. On success
            // the camera is released there, not in this method.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera unused) {
                    try {
                        File folder = getAlertsFolder();
                        folder.mkdirs();
                        // The name is the current epoch time in milliseconds, so names sort in
                        // capture order.
                        FileOutputStream outputStream = new FileOutputStream(new File(folder, System.currentTimeMillis() + ".jpg"));
                        if (data != null) {
                            outputStream.write(data);
                        }
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs whether or not the write failed, so the camera is free for the next
                    // wrong entry.
                    camera.release();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Covers a failure after the camera was opened but before the callback took over its
            // release.
            if (frontCamera != null) {
                frontCamera.release();
            }
        }
    }

    private void loadPhotos() {
        photos = new ArrayList<>();
        File[] files = getAlertsFolder().listFiles();
        if (files != null) {
            for (File file : files) {
                // Only plain files ending in .jpg, in any letter case, are listed. Folders and
                // other files in the alerts folder are skipped.
                if (file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(".jpg")) {
                    photos.add(file);
                }
            }
        }
        // Newest first; the names are the times the photos were taken.
        Collections.sort(photos, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                // The arguments are swapped so that larger times come first. Equal times fall back
                // to the file name, also in descending order.
                int order = Long.valueOf(file2.lastModified()).compareTo(file1.lastModified());
                if (order == 0) {
                    order = file2.getName().compareTo(file1.getName());
                }
                return order;
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Activity_Settings.applyTheme(this);
        setContentView(R.layout.activity_alerts);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Break-in Alerts");
        listView = (ListView) findViewById(R.id.listViewAlerts);
        noAlertsText = (TextView) findViewById(R.id.textViewNoAlerts);
        loadPhotos();
        listView.setAdapter(adapter);
        // Visibility is decided once here. Photos taken while this screen is open appear only when
        // it is created again.
        noAlertsText.setVisibility(photos.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        // The Up arrow just closes this screen and returns to whatever opened it.
        finish();
        return true;
    }
}
