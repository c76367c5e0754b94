/*
 * Backs MediaStore in tests with an in-memory SQLite database, so app code that queries or deletes
 * media rows sees what the tests put there. register() has to run before the resolver is used.
 * addFile then writes a real file together with its row, and count reports how many rows hold a
 * given path. Every Uri is mapped to one of the two tables according to whether its path has a
 * video segment.
 */
package app.lock.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's MediaStore for tests: the Android host's part, not the app's. Registered for the
 * "media" authority, it keeps image and video rows (_id, title, _data, mime_type, _size) in SQLite.
 */
public class TestMediaStore extends ContentProvider {
    /**
     * create(null) opens a database with no file behind it, so the rows last only as long as this
     * provider.
     */
    private SQLiteDatabase db;

    public static void register() {
        Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Writes a small file at path and adds its MediaStore row. */
    public static File addFile(android.content.Context context, Uri table, String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // Four bytes give the file a nonzero length, which is stored in the _size column.
        out.write(new byte[]{1, 2, 3, 4});
        out.close();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Goes through the resolver, so the row reaches this provider only after register() has
        // run.
        context.getContentResolver().insert(table, values);
        return file;
    }

    public static int count(android.content.Context context, Uri table, String path) {
        // Matches _data exactly through a bound argument; a path spelled differently counts as 0.
        Cursor cursor = context.getContentResolver().query(table, null, MediaStore.MediaColumns.DATA + " = ?", new String[]{path}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().contains("video") ? "video" : "images";
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "video"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, _data TEXT, mime_type TEXT, _size INTEGER)");
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns the table Uri with the new row id appended, for example .../images/media/1 for
        // the first image inserted.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }
}
