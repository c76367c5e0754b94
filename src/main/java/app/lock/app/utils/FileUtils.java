/*
 * Gives static helpers that read the shared preferences to tell which storage volume a path is on
 * and to walk the stored SD card document tree down to a directory. The image activity uses these
 * helpers to choose between direct file operations and document-tree ones. Other helpers build
 * vault file names, keep the media store in step after a file is moved, deleted or restored, open
 * the share chooser through the app's FileProvider, format byte counts and close streams.
 */
package app.lock.app.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * File helpers for the vault: which storage volume a path is on, the SD card document tree,
 * file names, the media store, sharing, closing streams and size text.
 */
public class FileUtils {

    /**
     * Returns 0 when the path (a file or a directory) is on the primary storage volume, 1 when it
     * is on the secondary volume (the SD card), and -1 otherwise. The volume roots are the ones
     * MainActivity stores; the primary root falls back to the external storage directory.
     */
    public static int getStorageType(Context context, String path) {
        // Preferences are read on every call, so a newly stored volume root takes effect at once.
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        String primaryStorage = prefs.getString(AppConstants.KEY_PRIMARY_STORAGE, "");
        if (primaryStorage.equals("")) {
            primaryStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        String secondaryStorage = prefs.getString(AppConstants.KEY_SECONDARY_STORAGE, "");

        // The primary root is tested first, so a path under both roots counts as 0; for example,
        // with a root of /storage/emulated/0, the path /storage/emulated/0/DCIM gives 0.
        if (path.startsWith(primaryStorage)) {
            return 0;
        } else if (!secondaryStorage.equals("") && path.startsWith(secondaryStorage)) {
            return 1;
        }
        return -1;
    }

    /**
     * Resolves a directory on the SD card to its DocumentFile, starting from the stored tree Uri
     * (the root of the SD card) and going down one path segment at a time. Returns null when no
     * tree Uri is stored or the directory is not found.
     */
    public static DocumentFile getDocumentFile(String dirPath, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        String treeUri = prefs.getString(AppConstants.KEY_SD_CARD_TREE_URI, "");
        if (treeUri.equals("")) {
            return null;
        }
        String secondaryStorage = prefs.getString(AppConstants.KEY_SECONDARY_STORAGE, "");

        // The tree Uri is taken as the SD card root, so it stands for the secondary storage path
        // in the walk below.
        DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
        if (document == null || !dirPath.startsWith(secondaryStorage)) {
            return null;
        }
        // For example, root /storage/ABCD-1234 and dirPath /storage/ABCD-1234/DCIM/Camera leave
        // /DCIM/Camera, which splits into "", DCIM and Camera; the empty first segment is skipped.
        String[] segments = dirPath.substring(secondaryStorage.length()).split("/");
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].length() > 0) {
                // Each findFile call lists the current directory's children, so deeper paths cost
                // one query per level.
                document = document.findFile(segments[i]);
                if (document == null) {
                    return null;
                }
            }
        }
        return document;
    }

    /**
     * The name a file gets in the vault: its own name after the time it is hidden, so two files
     * of the same name from different folders do not overwrite each other there. The original
     * path is kept in the database, so restoring does not need anything from this name.
     */
    public static String getHiddenFileName(String path) {
        // For example, a.jpg becomes <current millis>_a.jpg.
        return System.currentTimeMillis() + "_" + getFileName(path);
    }

    /**
     * The last segment of a path, for example "/storage/emulated/0/DCIM/a.jpg" gives "a.jpg".
     */
    public static String getFileName(String path) {
        // A path with no slash gives lastIndexOf -1, so the whole string is returned; a path
        // ending in a slash gives "".
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * Deletes the media store row of this path, so galleries stop listing a file that was moved
     * or deleted.
     */
    @SuppressWarnings("deprecation")
    public static void removeFromMediaStore(Context context, String path) {
        ContentResolver resolver = context.getContentResolver();
        // DATA holds the file path; both the image and video tables are tried because the type is
        // not known here, and the table with no match deletes nothing.
        String where = MediaStore.MediaColumns.DATA + " = ?";
        String[] args = new String[]{path};
        resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, args);
        resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, args);
    }

    /**
     * Asks the media scanner to add a restored file, so galleries list it again.
     */
    public static void scanMedia(Context context, String path) {
        // Scanning runs asynchronously, with no MIME type and no completion callback, so the file
        // may reach galleries a little later.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Opens the share chooser for the files: ACTION_SEND for one, ACTION_SEND_MULTIPLE for more.
     */
    public static void shareFiles(Context context, ArrayList<String> paths) {
        Intent intent;
        // An empty list takes the else branch and sends ACTION_SEND_MULTIPLE with no Uris.
        if (paths.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            // The authority must match the FileProvider declared by the app, and getUriForFile
            // throws IllegalArgumentException for a path outside that provider's configured roots.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "app.lock.tm.fileprovider", new File(paths.get(0))));
        } else {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (int i = 0; i < paths.size(); i++) {
                uris.add(FileProvider.getUriForFile(context, "app.lock.tm.fileprovider", new File(paths.get(i))));
            }
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // A wildcard type is used because the files may be of mixed kinds.
        intent.setType("*/*");
        // Lets the receiving app read the content Uris, which it could not open otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "Share via"));
    }

    /**
     * A size for people to read, for example 0 gives "0 KB" and 1572864 gives "1.5 MB".
     */
    public static String formatSize(long bytes) {
        String[] units = {"KB", "MB", "GB", "TB"};
        // Dividing once at the start makes KB the smallest unit; for example, 500 bytes gives
        // 0.488 and prints as "0.5 KB".
        double size = bytes / 1024.0;
        int unit = 0;
        // Stops at TB, so larger sizes print as many thousands of TB.
        while (size >= 1024 && unit < units.length - 1) {
            size = size / 1024;
            unit++;
        }
        // The pattern keeps at most one decimal and drops a trailing zero, so 1.0 prints as "1".
        return new DecimalFormat("0.#").format(size) + " " + units[unit];
    }

    /**
     * Closes each stream that was opened (null ones are skipped), also after a failed copy.
     */
    public static void closeStreams(Closeable... streams) {
        for (Closeable stream : streams) {
            // Each stream has its own try, so a failed close does not stop the others from
            // closing; closing an already closed stream has no effect.
            try {
                if (stream != null) stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
