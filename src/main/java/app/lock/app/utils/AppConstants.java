/*
 * Holds the fixed strings and numbers that other classes read to find preferences, vault folders
 * and hidden-file rows; nothing here has state. Changing a key makes values already saved under
 * the old key unreachable, and changing a folder name changes where vault files are written and
 * looked for.
 */
package app.lock.app.utils;

/**
 * Names shared across the app: the preferences file and its keys, the vault folder names, the
 * type values stored with each hidden file, and a few sizes and intervals.
 */
public class AppConstants {

    // Preferences file, and the keys kept in it.
    public static final String PREFS_NAME = "MyPref";

    /**
     * Keys for the chosen theme and its colors, and for the fake icon label and hide-icon setting.
     */
    public static final String KEY_THEME_INDEX = "theme_index";
    public static final String KEY_PRIMARY_COLOR = "primary_color";
    public static final String KEY_PRIMARY_COLOR_DARK = "primary_color_dark";
    public static final String KEY_FAKE_ICON_LABEL = "fake_icon_label";
    public static final String KEY_HIDE_APP_ICON = "hide_app_icon";

    /**
     * Keys for the stored PIN and for the security question and answer.
     */
    public static final String PIN = "pin";
    public static final String SECURITY_QUESTION = "security_question";
    public static final String SECURITY_ANSWER = "security_answer";
    // "pin" or "pattern"
    public static final String LOCK_TYPE = "lock_type";
    /**
     * Key of the stored pattern; PIN and PATTERN also equal the two texts LOCK_TYPE may hold.
     */
    public static final String PATTERN = "pattern";
    // "true" or "false"
    public static final String FINGERPRINT_AVAILABLE = "fingerprint_available";

    // Storage volume roots, the SD card vault folder and the SD card document tree Uri.
    public static final String KEY_PRIMARY_STORAGE = "primary_storage";
    /**
     * FileUtils reads KEY_SECONDARY_STORAGE as the SD card root path prefix; hideImage reads
     * KEY_SECONDARY_STORAGE_FOLDER as the directory a copied SD card file goes to.
     */
    public static final String KEY_SECONDARY_STORAGE = "secondary_storage";
    public static final String KEY_SECONDARY_STORAGE_FOLDER = "secondary_storage_folder";
    /**
     * Written by onActivityResult once the user grants a tree; an empty value means no tree is
     * stored, and deletions on the SD card then show the write-access tutorial.
     */
    public static final String KEY_SD_CARD_TREE_URI = "sd_card_tree_uri";
    public static final String PREF_SD_CARD_FOLDER = "sd_card_folder";

    // Vault folders: <storage>/APP_FOLDER/FILE_FOLDER/<VAULT_IMAGES_FOLDER or VIDEOS_FOLDER>
    public static final String APP_FOLDER = ".applock_DoNotDelete";
    /**
     * hideImage joins these into, for example, <external
     * storage>/.applock_DoNotDelete/.file/Images/<hidden name>; the leading dots keep the folders
     * out of default listings.
     */
    public static final String FILE_FOLDER = ".file";
    public static final String VAULT_IMAGES_FOLDER = "Images";
    public static final String VIDEOS_FOLDER = "Videos";

    // Type values of the hidden-files table.
    public static final String MEDIA_TYPE_IMAGE = "Images";
    /**
     * These equal the vault folder names above, so a row's type and its vault folder share one
     * text; DatabaseHelper filters hidden-file rows by it.
     */
    public static final String MEDIA_TYPE_VIDEO = "Videos";

    // Least time in ms between two progress updates while copying.
    public static final long PROGRESS_UPDATE_INTERVAL = 300L;

    // Thumbnail edge in pixels.
    public static final int THUMBNAIL_SIZE = 200;
}
