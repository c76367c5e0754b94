/*
 * Fakes a device with a removable card for the vault tests. A context shadow makes
 * getExternalFilesDirs return two app folders, and a content provider for the external storage
 * documents authority serves and writes the card's files directly from disk. storage() registers
 * that provider, grants write permission and runs MainActivity, then returns the preferences the
 * tests read. tree() builds the tree Uri a test hands over as the user's grant; because document
 * ids are plain paths, every Uri derived from it resolves straight to a File.
 */
package app.lock.app;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import app.lock.app.activities.MainActivity;
import app.lock.app.utils.AppConstants;

import static org.robolectric.Shadows.shadowOf;

/**
 * A device with an SD card for the vault tests: the Android host's part, not the app's. The card is
 * the second volume of getExternalFilesDirs (a test class takes the TwoVolumes shadow), and the
 * system's document provider writes it once the user granted its tree.
 */
public class TestSdCard {
    /**
     * The system external storage authority, so document Uris the app builds for the card are
     * routed to Documents.
     */
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    /** The app's folder on both volumes, as getExternalFilesDirs gives it on such a device. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class TwoVolumes extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The second folder lies beside the emulated storage under a sdcard directory, so its
            // path differs from the first volume's; both are created before they are returned.
            File[] dirs = {new File(Environment.getExternalStorageDirectory(), "Android/data/app.lock.tm/files"),
                    new File(Environment.getExternalStorageDirectory().getParentFile(), "sdcard/Android/data/app.lock.tm/files")};
            dirs[0].mkdirs();
            dirs[1].mkdirs();
            return dirs;
        }
    }

    /** The document provider over the card's real files; a document id is the file's path. */
    public static class Documents extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns follow the caller's projection; adding a value by column name skips any
            // column the caller did not ask for.
            MatrixCursor cursor = new MatrixCursor(projection);
            File file = new File(DocumentsContract.getDocumentId(uri));
            // A Uri ending in children, as child-document Uris do, lists the directory's entries;
            // any other Uri describes the document itself.
            for (File each : uri.getLastPathSegment().equals("children") ? file.listFiles() : new File[]{file}) {
                cursor.newRow().add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, each.getPath())
                        .add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, each.getName())
                        .add(DocumentsContract.Document.COLUMN_MIME_TYPE, each.isDirectory()
                                ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream");
            }
            return cursor;
        }

        /** Deletes a document, or creates one whose Uri writes to its file. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // DocumentsContract delete and create requests arrive through call with the target in
            // EXTRA_URI; for a create, that target is the parent directory.
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            File file = new File(DocumentsContract.getDocumentId(uri));
            Bundle out = new Bundle();
            if (method.equals("android:deleteDocument")) {
                file.delete();
            } else if (method.equals("android:createDocument")) {
                File created = new File(file, extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                // The new Uri keeps the caller's tree and uses the created file's path as its id,
                // so later queries and deletes on it resolve to that same file.
                Uri createdUri = DocumentsContract.buildDocumentUriUsingTree(uri, created.getPath());
                try {
                    // Opening the stream creates the file empty; registering it lets
                    // openOutputStream on the new Uri write into that file.
                    shadowOf(getContext().getContentResolver()).registerOutputStream(createdUri, new FileOutputStream(created));
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                out.putParcelable(DocumentsContract.EXTRA_URI, createdUri);
            }
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The card's provider is there, and the launcher's main screen has found the volumes and kept their roots. */
    public static SharedPreferences storage() {
        // Registered before MainActivity runs, so any document calls made during its setup reach
        // this provider.
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(MainActivity.class).setup();
        return app.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Uri tree(String dir) {
        // The tree's id is the directory path itself, matching the rule that a document id is a
        // file path.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir);
    }
}
