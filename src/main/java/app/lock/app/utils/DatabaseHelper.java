/*
 * Opens the SQLite database on first use through SQLiteOpenHelper, builds four tables in onCreate,
 * and gives simple insert, query, rename and delete calls for each one. Query methods return open
 * cursors that the caller must close, while the exists and id lookups close their own cursors.
 * Hidden-file rows point to their vault folder by name, not by id, so folder renames and file
 * moves are kept in step only through moveHiddenFiles. Reads and writes go through
 * getReadableDatabase and getWritableDatabase on each call.
 */
package app.lock.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the locked apps, the image and video vault folders, and the hidden files.
 * A hidden file row keeps its path in the vault (HiddenFilesNewName), its original path
 * (HiddenFilesOldName), the vault folder it is listed in, and its type ("Images" or "Videos").
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising the version runs onUpgrade, which changes nothing, so installed databases would keep
     * their old tables.
     */
    private static final String DATABASE_NAME = "AppLock.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Package names have no unique constraint, so locking the same package twice stores two rows.
     */
    private static final String TABLE_APP_LOCK = "AppLockTable";
    private static final String APP_LOCK_ID = "AppLockColumnID";
    private static final String APP_LOCK_NAME = "AppLockColumnName";
    private static final String APP_LOCK_PACKAGE_NAME = "AppLockColumnPackageName";

    /**
     * Image and video folders have separate tables, so both kinds may have a folder of the same
     * name.
     */
    private static final String TABLE_IMAGE_FOLDERS = "FoldersTableImages";
    private static final String IMAGE_FOLDER_ID = "FoldersTableImagesColumnID";
    private static final String IMAGE_FOLDER_NAME = "FoldersTableImagesName";

    private static final String TABLE_VIDEO_FOLDERS = "FoldersTableVideos";
    private static final String VIDEO_FOLDER_ID = "FoldersTableVideosColumnID";
    private static final String VIDEO_FOLDER_NAME = "FoldersTableVideosName";

    /**
     * Rows are linked to a folder by HIDDEN_FILE_FOLDER holding the folder's name text.
     */
    private static final String TABLE_HIDDEN_FILES = "HiddenFiles";
    private static final String HIDDEN_FILE_ID = "HiddenFilesColumnID";
    private static final String HIDDEN_FILE_NEW_NAME = "HiddenFilesNewName";
    private static final String HIDDEN_FILE_OLD_NAME = "HiddenFilesOldName";
    private static final String HIDDEN_FILE_FOLDER = "HiddenFilesFolderName";
    private static final String HIDDEN_FILE_TYPE = "HiddenFilesType";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet, on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_APP_LOCK + " (" + APP_LOCK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + APP_LOCK_NAME + " TEXT, " + APP_LOCK_PACKAGE_NAME + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_IMAGE_FOLDERS + " (" + IMAGE_FOLDER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + IMAGE_FOLDER_NAME + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_VIDEO_FOLDERS + " (" + VIDEO_FOLDER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + VIDEO_FOLDER_NAME + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_HIDDEN_FILES + " (" + HIDDEN_FILE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + HIDDEN_FILE_NEW_NAME + " TEXT, " + HIDDEN_FILE_OLD_NAME + " TEXT, "
                + HIDDEN_FILE_FOLDER + " TEXT, " + HIDDEN_FILE_TYPE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only version so far.
    }

    // Locked apps

    public Cursor getLockedApps() {
        // No ordering is given, so row order is whatever SQLite returns; the caller closes the
        // cursor.
        return getReadableDatabase().query(TABLE_APP_LOCK, null, null, null, null, null, null);
    }

    public void insertLockedApp(String label, String pkg) {
        ContentValues values = new ContentValues();
        values.put(APP_LOCK_NAME, label);
        values.put(APP_LOCK_PACKAGE_NAME, pkg);
        getWritableDatabase().insert(TABLE_APP_LOCK, null, values);
    }

    /**
     * Returns the row id of a locked package, or "" when the package is not locked.
     */
    public String getIdByPackageName(String pkg) {
        // Callers test for the empty string to learn that the package is not locked.
        String id = "";
        Cursor cursor = getReadableDatabase().query(TABLE_APP_LOCK, new String[]{APP_LOCK_ID},
                APP_LOCK_PACKAGE_NAME + " = ?", new String[]{pkg}, null, null, null);
        // When a package was stored twice, only the first row found is returned, so deleting by
        // this id leaves the other row.
        if (cursor.moveToFirst()) {
            id = cursor.getString(0);
        }
        cursor.close();
        return id;
    }

    /**
     * The id is bound as an argument, so it is compared with the integer column through SQLite
     * type affinity and is not spliced into the SQL text.
     */
    public void deleteLockedApp(String id) {
        getWritableDatabase().delete(TABLE_APP_LOCK, APP_LOCK_ID + " = ?", new String[]{id});
    }

    public void deleteAllLockedApps() {
        getWritableDatabase().delete(TABLE_APP_LOCK, null, null);
    }

    // Vault folders

    public Cursor getImageFolders() {
        // Sorted by id, so folders appear in the order they were created.
        return getReadableDatabase().query(TABLE_IMAGE_FOLDERS, null, null, null, null, null, IMAGE_FOLDER_ID);
    }

    public Cursor getVideoFolders() {
        return getReadableDatabase().query(TABLE_VIDEO_FOLDERS, null, null, null, null, null, VIDEO_FOLDER_ID);
    }

    public void insertImageFolder(String name) {
        ContentValues values = new ContentValues();
        values.put(IMAGE_FOLDER_NAME, name);
        getWritableDatabase().insert(TABLE_IMAGE_FOLDERS, null, values);
    }

    public void insertVideoFolder(String name) {
        ContentValues values = new ContentValues();
        values.put(VIDEO_FOLDER_NAME, name);
        getWritableDatabase().insert(TABLE_VIDEO_FOLDERS, null, values);
    }

    /**
     * Tells whether an image folder with this name exists.
     */
    public boolean folderExists(String name) {
        // Checks only the image folder table; the match is exact and case-sensitive under SQLite's
        // default text comparison.
        Cursor cursor = getReadableDatabase().query(TABLE_IMAGE_FOLDERS, new String[]{IMAGE_FOLDER_ID},
                IMAGE_FOLDER_NAME + " = ?", new String[]{name}, null, null, null);
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    public boolean videoFolderExists(String name) {
        Cursor cursor = getReadableDatabase().query(TABLE_VIDEO_FOLDERS, new String[]{VIDEO_FOLDER_ID},
                VIDEO_FOLDER_NAME + " = ?", new String[]{name}, null, null, null);
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Only the folder row changes; hidden-file rows keep the old name until moveHiddenFiles is
     * called with the old and new names and the type.
     */
    public void renameImageFolder(String id, String newName) {
        ContentValues values = new ContentValues();
        values.put(IMAGE_FOLDER_NAME, newName);
        getWritableDatabase().update(TABLE_IMAGE_FOLDERS, values, IMAGE_FOLDER_ID + " = ?", new String[]{id});
    }

    public void renameVideoFolder(String id, String newName) {
        ContentValues values = new ContentValues();
        values.put(VIDEO_FOLDER_NAME, newName);
        getWritableDatabase().update(TABLE_VIDEO_FOLDERS, values, VIDEO_FOLDER_ID + " = ?", new String[]{id});
    }

    /**
     * Hidden-file rows of this folder are not removed here, and neither are their files.
     */
    public void deleteImageFolder(String id) {
        getWritableDatabase().delete(TABLE_IMAGE_FOLDERS, IMAGE_FOLDER_ID + " = ?", new String[]{id});
    }

    public void deleteVideoFolder(String id) {
        getWritableDatabase().delete(TABLE_VIDEO_FOLDERS, VIDEO_FOLDER_ID + " = ?", new String[]{id});
    }

    // Hidden files

    /**
     * Moves the rows of one type from one folder to another. The files stay where they are.
     */
    public void moveHiddenFiles(String fromFolder, String toFolder, String type) {
        ContentValues values = new ContentValues();
        values.put(HIDDEN_FILE_FOLDER, toFolder);
        // Filtering on type too keeps an image folder and a video folder of the same name apart.
        getWritableDatabase().update(TABLE_HIDDEN_FILES, values,
                HIDDEN_FILE_FOLDER + " = ? AND " + HIDDEN_FILE_TYPE + " = ?", new String[]{fromFolder, type});
    }

    /**
     * The hidden files of one folder and type, oldest first, so positions stay the same between
     * queries and the last row is the newest file.
     */
    public Cursor getHiddenFiles(String folderName, String type) {
        // Sorting by the autoincrement id gives insertion order.
        return getReadableDatabase().query(TABLE_HIDDEN_FILES, null,
                HIDDEN_FILE_FOLDER + " = ? AND " + HIDDEN_FILE_TYPE + " = ?", new String[]{folderName, type},
                null, null, HIDDEN_FILE_ID);
    }

    /**
     * The parameter order differs from the column order: originalPath goes to the old-name column
     * and hiddenPath to the new-name column.
     */
    public void addHiddenFile(String originalPath, String hiddenPath, String folderName, String type) {
        ContentValues values = new ContentValues();
        values.put(HIDDEN_FILE_NEW_NAME, hiddenPath);
        values.put(HIDDEN_FILE_OLD_NAME, originalPath);
        values.put(HIDDEN_FILE_FOLDER, folderName);
        values.put(HIDDEN_FILE_TYPE, type);
        getWritableDatabase().insert(TABLE_HIDDEN_FILES, null, values);
    }

    /**
     * Removes the row of the hidden file at this vault path.
     */
    public void deleteHiddenFile(String hiddenPath) {
        // Matches on the vault path, which getHiddenFileName makes distinct for each hide, and
        // removes every row with that path.
        getWritableDatabase().delete(TABLE_HIDDEN_FILES, HIDDEN_FILE_NEW_NAME + " = ?", new String[]{hiddenPath});
    }
}
