/*
 * Shows the image paths passed in the starting intent in a full-screen pager, keeps the title in
 * step with the page shown, and runs the hide, share and delete buttons on the current image.
 * Hiding renames a file on primary storage into the vault folder, or copies an SD card file and
 * then deletes the original through the stored document tree. Deleting uses the same primary or SD
 * card split. When no usable tree is stored, a tutorial dialog starts the tree picker, and
 * onActivityResult stores the grant and retries the SD card deletion. Each removed path leaves the
 * list and the adapter, and the activity finishes once the list is empty.
 */
package app.lock.app.vault.images;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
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

import app.lock.app.utils.AppConstants;
import app.lock.app.utils.DatabaseHelper;
import app.lock.app.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Pages through the images of a device folder and hides, shares or deletes the one shown.
 */
public class Activity_Images_Gallery_Images_Single extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so they can be reached without a reference to this activity.
     */
    public static RelativeLayout menuLayoutTop;
    public static RelativeLayout menuLayout;

    SharedPreferences prefs;
    DatabaseHelper db;

    ViewPager viewPager;
    ImagePagerAdapter adapter;
    TextView titleView;

    ArrayList<String> paths = new ArrayList<String>();
    int position = 0;
    /**
     * Written as the folder column of every row this activity adds to the hidden-files table.
     */
    String folderName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // These keys must match the extras put by the activity that starts this one.
            paths = extras.getStringArrayList("LIST");
            position = extras.getInt("POSITION");
            folderName = extras.getString("FOLDER_NAME");
        }
        prefs = getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        db = new DatabaseHelper(this);

        menuLayoutTop = (RelativeLayout) findViewById(R.id.menu_layoutTop);
        menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        ((ImageView) findViewById(R.id.imageView2)).setColorFilter(Color.parseColor("#FFFFFF"));
        ((ImageView) findViewById(R.id.ImageView01)).setColorFilter(Color.parseColor("#FFFFFF"));

        ((ImageView) findViewById(R.id.imageView1)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.textView2);

        adapter = new ImagePagerAdapter(this, paths);
        viewPager.setAdapter(adapter);
        // Set after setAdapter so the position refers to pages that exist.
        viewPager.setCurrentItem(position);
        // The page listener is added below, so the first title is set here directly.
        updateTitle();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int index, float offset, int offsetPixels) {
            }

            @Override
            public void onPageSelected(int index) {
                updateTitle();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        ((LinearLayout) findViewById(R.id.linearLayout1)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.linearLayout2)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.linearLayout3)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linearLayout1:
                hideImage();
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

    @Override
    public void onDestroy() {
        // The static layout fields are cleared so they no longer hold views of this activity.
        menuLayoutTop = null;
        menuLayout = null;
        super.onDestroy();
    }

    private void updateTitle() {
        // After a removal, the current item may lie past the end of the list, so the title is set
        // only for a valid index.
        if (paths.size() > viewPager.getCurrentItem()) {
            titleView.setText(FileUtils.getFileName(paths.get(viewPager.getCurrentItem())));
        }
    }

    /**
     * Moves the image shown into the vault. Storage type 0 is renamed into the internal vault
     * folder; type 1 is copied to the SD card vault folder and its original is deleted through
     * the granted document tree.
     */
    public void hideImage() {
        String src = paths.get(viewPager.getCurrentItem());
        // The storage type is decided by the parent directory; for example,
        // /storage/emulated/0/DCIM/a.jpg is tested as /storage/emulated/0/DCIM.
        int storageType = FileUtils.getStorageType(this, src.substring(0, src.lastIndexOf("/")));
        String hiddenName = FileUtils.getHiddenFileName(src);

        if (storageType == 0) {
            String dest = Environment.getExternalStorageDirectory() + "/" + AppConstants.APP_FOLDER + "/"
                    + AppConstants.FILE_FOLDER + "/" + AppConstants.VAULT_IMAGES_FOLDER + "/" + hiddenName;
            // Creates the vault folders the first time an image is hidden.
            new File(dest).getParentFile().mkdirs();
            // The media store row is removed and the database row added only when the rename
            // succeeds, and renameTo works only within one volume, which storage type 0 provides.
            if (new File(src).renameTo(new File(dest))) {
                FileUtils.removeFromMediaStore(this, src);
                db.addHiddenFile(src, dest, folderName, AppConstants.MEDIA_TYPE_IMAGE);
            }
            removeFromList(src);
        } else if (storageType == 1) {
            // The copy goes to the stored SD card vault folder through plain file streams; the
            // original can be deleted only through the document tree.
            String dest = prefs.getString(AppConstants.KEY_SECONDARY_STORAGE_FOLDER, "") + "/" + hiddenName;
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(src);
                out = new FileOutputStream(dest);
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at the end of the file, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                // Closing here, before the row is added and the original deleted, ensures that the
                // copy is complete; the finally block then closes them again, which has no effect.
                in.close();
                out.close();
                // The row is added before the original is deleted, so if the deletion waits for
                // tree access, the row already exists and onActivityResult only needs to delete
                // the original.
                db.addHiddenFile(src, dest, folderName, AppConstants.MEDIA_TYPE_IMAGE);
                deleteFromSdCard(src);
            } catch (IOException e) {
                // On a failed copy, no row is added and the original stays.
                e.printStackTrace();
            } finally {
                FileUtils.closeStreams(in, out);
            }
        }
    }

    /**
     * Deletes an SD card file through the granted document tree. Without a stored tree the
     * write-access tutorial is shown, and onActivityResult retries with the image shown.
     */
    private void deleteFromSdCard(String src) {
        if (prefs.getString(AppConstants.KEY_SD_CARD_TREE_URI, "").equals("")) {
            showWriteAccessTutorial();
            return;
        }
        // A stored tree that does not contain this directory, for example a tree for another
        // volume, also leads to the tutorial.
        DocumentFile fileDir = FileUtils.getDocumentFile(src.substring(0, src.lastIndexOf("/")), this);
        if (fileDir == null) {
            showWriteAccessTutorial();
            return;
        }
        DocumentFile file = fileDir.findFile(FileUtils.getFileName(src));
        // When the file is missing or the delete fails, the path stays in the list and nothing is
        // reported.
        if (file != null && file.delete()) {
            FileUtils.removeFromMediaStore(this, src);
            removeFromList(src);
        }
    }

    private void removeFromList(String src) {
        // remove(Object) drops the first entry equal to this path.
        paths.remove(src);
        adapter.refresh();
        // Finishing on an empty list avoids a pager with no pages.
        if (paths.size() == 0) {
            finish();
        } else {
            updateTitle();
        }
    }

    public void shareImage() {
        ArrayList<String> files = new ArrayList<String>();
        files.add(paths.get(viewPager.getCurrentItem()));
        FileUtils.shareFiles(this, files);
    }

    public void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete image");
        builder.setMessage("Are you sure you want to delete this image?");
        builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteImage();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }

    private void deleteImage() {
        String src = paths.get(viewPager.getCurrentItem());
        // Storage type 0 is deleted directly, other types through the document tree.
        if (FileUtils.getStorageType(this, src.substring(0, src.lastIndexOf("/"))) == 0) {
            // On primary storage, the file is deleted with java.io.File, and the media store is
            // updated only on success.
            if (new File(src).delete()) {
                FileUtils.removeFromMediaStore(this, src);
                removeFromList(src);
            } else {
                Toast.makeText(this, "Unable to delete image", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Storage type -1 also goes here, so a path on neither known volume is handled by
            // deleteFromSdCard.
            deleteFromSdCard(src);
        }
    }

    @SuppressLint("InlinedApi")
    public void showWriteAccessTutorial() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tutorial_for_write_access);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The dialog window's current attributes are copied first, so only the size changes.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        LinearLayout btn = (LinearLayout) dialog.findViewById(R.id.button1);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Let the user pick the SD card root through the Storage Access Framework
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // The request code must match the check in onActivityResult.
                startActivityForResult(intent, 42);
                // The dialog closes as the picker opens; the result arrives in onActivityResult.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The chosen tree is only accepted if it has a child named "Android", which is taken as
        // the card's root.
        if (resultCode == Activity.RESULT_OK && requestCode == 42) {
            Uri treeUri = intent.getData();
            DocumentFile df = DocumentFile.fromTreeUri(this, treeUri);
            // findFile scans the children of the chosen tree's root.
            DocumentFile file = df.findFile("Android");
            if (file != null) {
                // A persistable grant keeps access after restarts, so later getDocumentFile calls
                // can use the stored Uri.
                getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(AppConstants.KEY_SD_CARD_TREE_URI, treeUri.toString());
                // commit writes synchronously, so the deleteFromSdCard call below already finds
                // the tree Uri.
                editor.commit();

                // The hide (already copied) or delete that asked for access now removes the
                // original of the image shown.
                if (paths.size() > viewPager.getCurrentItem()) {
                    deleteFromSdCard(paths.get(viewPager.getCurrentItem()));
                }
            } else {
                // Nothing is stored in this case, so the next SD card deletion shows the tutorial
                // again.
                Toast.makeText(this, "Invalid directory choosen, please select Root directory of your SD Card",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

}
