/*
 * Exercises the vault's image screens end to end under Robolectric, with the TestSdCard.TwoVolumes
 * shadow supplying a second storage volume. Each test seeds vault files and HiddenFiles rows
 * directly through DatabaseHelper and the file system, opens a screen, and clicks views, dialogs
 * and menu items. It then checks files on disk, database rows, media rows counted through
 * TestMediaStore, toasts and started intents. Background tasks run inside execute() and their
 * results land on the paused main looper, so the helpers call idle() after every action that may
 * start one. Screens reached by navigation are built from the intent the previous screen started,
 * through next().
 */
package app.lock.app.vault;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Executor;

import app.lock.app.TestMediaStore;
import app.lock.app.TestSdCard;
import app.lock.app.utils.AppConstants;
import app.lock.app.utils.DatabaseHelper;
import app.lock.app.vault.images.Activity_Images_Gallery_Folders;
import app.lock.app.vault.images.Activity_Images_Gallery_Images;
import app.lock.app.vault.images.Activity_Images_Gallery_Images_Single;
import app.lock.app.vault.images.Activity_Images_Hidden;
import app.lock.app.vault.images.Activity_Images_Hidden_Single;
import app.lock.tm.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The vault's Images side: folders, hiding, hidden images, the SD card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSdCard.TwoVolumes.class)
public class ImagesVaultTest {

    /**
     * Content URI of external images; TestMediaStore adds and counts media rows under it.
     */
    static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * The Robolectric application is new for every test, so its files, preferences and database
     * start empty.
     */
    Context app = RuntimeEnvironment.getApplication();
    DatabaseHelper db;

    @Before
    public void setUp() {
        // Called first in every test, before anything is added to or read from the media store
        // through TestMediaStore.
        TestMediaStore.register();
        // Each task runs at once on the calling thread, so background work is synchronous. Its
        // onPostExecute is still posted to the paused main looper and runs only at the next
        // idle().
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable runnable) {
                runnable.run();
            }
        });
        // FileProvider keeps the storage root of the first test; each test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // This helper opens the same database the screens write to, so tests can seed HiddenFiles
        // rows and read them back.
        db = new DatabaseHelper(app);
    }

    private static void idle() {
        // Runs everything already queued on the main looper, including AsyncTask results and
        // posted UI updates, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start and resume until it is visible. The
        // idle() that follows lets any loading the screen started deliver its results before the
        // test reads the views.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the intent the previous screen started, consuming it, and builds the screen it
        // names.
        return open(type, shadowOf(from).getNextStartedActivity());
    }

    private Activity_Images_Hidden hiddenScreen() {
        // The hidden-images screen for "My Images", the folder that hide() fills.
        return open(Activity_Images_Hidden.class, new Intent(app, Activity_Images_Hidden.class).putExtra("FOLDER_NAME", "My Images"));
    }

    /** Select mode from the menu, then a tap on each image. */
    private static GridView select(Activity activity, int... positions) {
        // The edit menu item switches the grid into select mode. Without it, an item click opens
        // the image instead, as hiddenPager shows.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        GridView grid = activity.findViewById(R.id.gridView1);
        for (int position : positions) {
            // performItemClick passes a null view and id 0, so the grid's item listener is driven
            // by adapter position alone.
            grid.performItemClick(null, position, 0);
        }
        return grid;
    }

    /** A finger held on a grid's cell until the long press, then lifted. */
    private static void longPress(GridView grid, int position) {
        // getChildAt counts laid-out children, which matches the adapter position only while the
        // grid shows its first rows.
        View cell = grid.getChildAt(position);
        // The touch is one pixel inside the cell's top-left corner, so it lands on that cell.
        float x = cell.getX() + 1, y = cell.getY() + 1;
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the paused looper's clock by a second lets the long-press check posted at the
        // DOWN run while the finger is still down, so the UP comes after the long press has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Returns the most recently shown dialog. If the click opened none, that is an earlier dialog,
     * so callers rely on each click here opening the dialog they use next.
     */
    private static Dialog click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog click(Dialog dialog, int id) {
        // Looks the id up through the dialog's decor view, so views inside the dialog are found.
        return click(dialog.getWindow().getDecorView(), id);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String vaultPath(String name) {
        // The images vault directory under external storage. With an empty name this gives the
        // directory itself with a trailing slash, which hideFromGallery uses as a prefix.
        return Environment.getExternalStorageDirectory() + "/.applock_DoNotDelete/.file/Images/" + name;
    }

    private static File write(String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // Writes three bytes. Files put in through TestMediaStore come out four bytes long in
        // hideFromGallery, so file sizes tell this test's own vault files from copied ones.
        out.write(new byte[]{1, 2, 3});
        out.close();
        return file;
    }

    /** Files hidden earlier in "My Images": each in the vault, its original path under DCIM/Old. */
    private String[] hide(String... names) throws IOException {
        String[] originals = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            originals[i] = Environment.getExternalStorageDirectory() + "/DCIM/Old/" + names[i];
            // The arguments are the old path, the vault path, the folder and the media type;
            // hideFromGallery reads the first two back as HiddenFilesOldName and
            // HiddenFilesNewName.
            db.addHiddenFile(originals[i], write(vaultPath(names[i])).getPath(), "My Images", "Images");
        }
        // The old folder is created without the files, so an unhide has a directory to move them
        // back into. names must not be empty, because originals[0] is read here.
        new File(originals[0]).getParentFile().mkdirs();
        return originals;
    }

    private int rows(String folder) {
        // Counts the HiddenFiles rows of type Images in folder, closing the cursor before
        // returning.
        Cursor cursor = db.getHiddenFiles(folder, "Images");
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The vault path of each hidden file of "My Images", oldest first. */
    private ArrayList<String> hiddenPaths() {
        ArrayList<String> paths = new ArrayList<String>();
        Cursor cursor = db.getHiddenFiles("My Images", "Images");
        while (cursor.moveToNext()) {
            paths.add(cursor.getString(cursor.getColumnIndex("HiddenFilesNewName")));
        }
        cursor.close();
        return paths;
    }

    /** The intent inside the chooser that share started. */
    private static Intent shared(Activity activity) {
        // Sharing goes through a chooser, so the send intent itself is the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static ImagesFragment imagesTab() {
        // The vault activity is opened with no intent, and its fragments are searched for the
        // images tab. If none is found this returns null, and the caller fails on first use.
        Activity_Vault vault = open(Activity_Vault.class, null);
        for (Fragment fragment : vault.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ImagesFragment) {
                return (ImagesFragment) fragment;
            }
        }
        return null;
    }

    /** A folder cell as the grid shows it now. */
    private static View cell(GridView grid, int position) {
        // getView is called with no recycled view, so the cell is built from the adapter's current
        // data even before the grid lays out again after a change.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static Dialog folderMenu(ImagesFragment tab, int position) {
        // Taps the menu icon on a freshly built cell and returns the folder menu dialog that
        // shows.
        return click(cell(tab.gridView, position), R.id.imageViewMenu);
    }

    private static Dialog typeAndCreate(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.editTextFolderName)).setText(name);
        // Presses Create in the same dialog. After a refused name, the tests type into that same
        // dialog object again.
        return click(dialog, R.id.layCreate);
    }

    @Test
    public void foldersNewRenameMoveDelete() throws IOException {
        // Two vault files make one folder, "My Images", holding two. Its thumbnail is b.jpg, the
        // later of the two rows.
        hide("a.jpg", "b.jpg");
        ImagesFragment tab = imagesTab();
        assertEquals(1, tab.gridView.getAdapter().getCount());
        assertEquals("My Images", text(cell(tab.gridView, 0), R.id.textViewFolderName));
        assertEquals("2", text(cell(tab.gridView, 0), R.id.textViewFolderItemCount));
        assertEquals(vaultPath("b.jpg"), tab.folders.get(0).getThumbnailPath());

        // New: a name that exists is refused, a new one is listed.
        Dialog dialog = click(tab.getView(), R.id.fab);
        typeAndCreate(dialog, "My Images");
        assertEquals("Folder name already exists", ShadowToast.getTextOfLatestToast());
        // The refused name adds no folder.
        assertEquals(1, tab.gridView.getAdapter().getCount());
        typeAndCreate(dialog, "Trips");
        // A new folder is listed after the existing one, at position 1.
        assertEquals("Trips", text(cell(tab.gridView, 1), R.id.textViewFolderName));

        // Rename: the files follow the folder.
        dialog = click(folderMenu(tab, 0), R.id.layRename);
        // The rename dialog opens already filled with the folder's current name.
        assertEquals("My Images", text(dialog.getWindow().getDecorView(), R.id.editTextFolderName));
        typeAndCreate(dialog, "Album");
        assertEquals("Album", text(cell(tab.gridView, 0), R.id.textViewFolderName));
        assertEquals(2, rows("Album"));
        assertEquals(0, rows("My Images"));

        // Move the contents of Album to Trips.
        dialog = click(folderMenu(tab, 0), R.id.layMove);
        ((ListView) dialog.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        click(dialog, R.id.layMove);
        // Cells keep their order: Album stays at 0 with nothing left, and Trips at 1 holds both
        // files.
        assertEquals("0", text(cell(tab.gridView, 0), R.id.textViewFolderItemCount));
        assertEquals("2", text(cell(tab.gridView, 1), R.id.textViewFolderItemCount));
        // A later Move with nothing chosen in its own dialog is refused.
        click(click(folderMenu(tab, 1), R.id.layMove), R.id.layMove);
        assertEquals("Please select a folder first", ShadowToast.getTextOfLatestToast());
        // The refused move leaves both rows in Trips.
        assertEquals(2, rows("Trips"));

        // Delete Trips with its files.
        click(folderMenu(tab, 1), R.id.layDelete);
        // Confirms the deletion in the dialog that Delete opened.
        confirm();
        assertEquals(1, tab.gridView.getAdapter().getCount());
        assertEquals(0, rows("Trips"));
        // Deleting a folder removes its vault files from disk as well as its rows.
        assertFalse(new File(vaultPath("a.jpg")).exists() || new File(vaultPath("b.jpg")).exists());
    }

    @Test
    public void folderRefusals() {
        // With nothing hidden, the tab still lists one folder, as the count check below shows.
        ImagesFragment tab = imagesTab();
        // The only folder can be neither deleted nor moved.
        Dialog menu = folderMenu(tab, 0);
        assertEquals(View.GONE, menu.findViewById(R.id.layDelete).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.layMove).getVisibility());

        Dialog dialog = click(tab.getView(), R.id.fab);
        // The blank name is refused and the same dialog is then used for "Trips".
        typeAndCreate(dialog, "");
        assertEquals("Folder name can not be blank", ShadowToast.getTextOfLatestToast());
        assertEquals(1, tab.gridView.getAdapter().getCount());
        typeAndCreate(dialog, "Trips");

        // A folder without files can be deleted but has nothing to move.
        menu = folderMenu(tab, 0);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.layDelete).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.layMove).getVisibility());

        // Moving without a chosen target is refused.
        db.addHiddenFile("/sdcard/DCIM/a.jpg", vaultPath("a.jpg"), "My Images", "Images");
        click(click(folderMenu(tab, 0), R.id.layMove), R.id.layMove);
        assertEquals("Please select a folder first", ShadowToast.getTextOfLatestToast());
        // The refused move leaves the row where it was.
        assertEquals(1, rows("My Images"));
    }

    @Test
    public void hideFromGallery() throws IOException {
        // A c.jpg already sits in the vault, three bytes long, so hiding another c.jpg must not
        // overwrite it.
        hide("c.jpg");
        String camera = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            // All three camera files share one directory, so the gallery shows a single Camera
            // folder of three.
            TestMediaStore.addFile(app, IMAGES, camera + "/" + name);
        }
        // Kept as a controller so this screen can be paused and resumed later to reload its grid.
        ActivityController<Activity_Images_Hidden> hidden = Robolectric.buildActivity(Activity_Images_Hidden.class,
                new Intent(app, Activity_Images_Hidden.class).putExtra("FOLDER_NAME", "My Images")).setup();
        // The add button starts the gallery folder picker, which next() then builds.
        hidden.get().findViewById(R.id.fab).performClick();

        Activity_Images_Gallery_Folders folders = next(hidden.get(), Activity_Images_Gallery_Folders.class);
        GridView folderGrid = folders.findViewById(R.id.gridView1);
        assertEquals(1, folderGrid.getAdapter().getCount());
        View cell = cell(folderGrid, 0);
        assertEquals("Camera", text(cell, R.id.textViewFolderName));
        assertEquals("3", text(cell, R.id.textViewFolderItemCount));
        cell.performClick();

        Activity_Images_Gallery_Images images = next(folders, Activity_Images_Gallery_Images.class);
        // Selects a.jpg and b.jpg at positions 0 and 1.
        GridView grid = select(images, 0, 1);
        images.findViewById(R.id.layHide).performClick();
        idle();
        // Hiding moves the file out of the camera folder and removes its media row.
        assertFalse(new File(camera + "/a.jpg").exists());
        assertEquals(0, TestMediaStore.count(app, IMAGES, camera + "/a.jpg"));
        Cursor cursor = db.getHiddenFiles("My Images", "Images");
        // Row 0 is the c.jpg hidden earlier, so row 1 is a.jpg, the first file hidden here.
        cursor.moveToPosition(1);
        assertEquals(camera + "/a.jpg", cursor.getString(cursor.getColumnIndex("HiddenFilesOldName")));
        cursor.close();
        assertTrue(hiddenPaths().get(1).startsWith(vaultPath("")));
        // Only the camera's c.jpg is left in the grid.
        assertEquals(1, grid.getAdapter().getCount());

        // The last one alone, from the single-image screen; the c.jpg hidden before stays.
        grid.performItemClick(null, 0, 0);
        Activity_Images_Gallery_Images_Single single = next(images, Activity_Images_Gallery_Images_Single.class);
        // linearLayout1 hides the image shown, and the screen closes afterwards.
        single.findViewById(R.id.linearLayout1).performClick();
        assertEquals(0, TestMediaStore.count(app, IMAGES, camera + "/c.jpg"));
        assertTrue(single.isFinishing());
        ArrayList<String> paths = hiddenPaths();
        assertEquals(4, paths.size());
        long[] sizes = {3, 4, 4, 4}; // the c.jpg hidden before, then a, b and c from the camera
        // The sizes show the earlier c.jpg kept at three bytes and every gallery copy at four, so
        // the second c.jpg got a vault file of its own.
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(sizes[i], new File(paths.get(i)).length());
        }

        // Pausing and resuming makes the hidden screen load its list again, now showing all four
        // files.
        hidden.pause().resume();
        assertEquals(4, ((GridView) hidden.get().findViewById(R.id.gridView1)).getAdapter().getCount());
    }

    @Test
    public void longPressSelectsThePressedImage() throws IOException {
        hide("a.jpg", "b.jpg");
        Activity_Images_Hidden hidden = hiddenScreen();
        // A long press on position 1 enters select mode with only that image selected, out of two.
        longPress((GridView) hidden.findViewById(R.id.gridView1), 1);
        assertEquals("Select Images(1/2)", text(hidden.getWindow().getDecorView(), R.id.textViewSelectImages));

        String camera = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
        TestMediaStore.addFile(app, IMAGES, camera + "/c.jpg");
        // Opened directly with a folder name, the camera folder path and an empty PHONE_PATHS
        // list.
        Activity_Images_Gallery_Images images = open(Activity_Images_Gallery_Images.class,
                new Intent(app, Activity_Images_Gallery_Images.class).putExtra("FOLDER_NAME", "My Images")
                        .putExtra("FOLDER_PATH", camera).putStringArrayListExtra("PHONE_PATHS", new ArrayList<String>()));
        longPress((GridView) images.findViewById(R.id.gridView1), 0);
        assertEquals("Select Images(1/1)", text(images.getWindow().getDecorView(), R.id.textViewSelectImages));
    }

    @Test
    public void hiddenGridUnhideShareDelete() throws IOException {
        String[] originals = hide("a.jpg", "b.jpg", "c.jpg");
        Activity_Images_Hidden hidden = hiddenScreen();
        // layNoPhoto is the empty-state view: hidden while files exist, and shown again once the
        // last one is deleted.
        assertEquals(View.GONE, hidden.findViewById(R.id.layNoPhoto).getVisibility());
        GridView grid = select(hidden, 0, 1);
        // The title shows selected over total, here 2 of 3.
        assertEquals("Select Images(2/3)", text(hidden.getWindow().getDecorView(), R.id.textViewSelectImages));

        hidden.findViewById(R.id.layShare).performClick();
        Intent send = shared(hidden);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // Each shared URI comes from the FileProvider for the file's vault path, a.jpg first.
        assertEquals("content://app.lock.tm.fileprovider/external/.applock_DoNotDelete/.file/Images/a.jpg", uris.get(0).toString());

        // Unhide: each file goes back to its old path, its row goes, and it is scanned.
        hidden.findViewById(R.id.layHide).performClick();
        idle();
        // Both files are back at the old paths their rows recorded.
        assertTrue(new File(originals[0]).exists() && new File(originals[1]).exists());
        assertFalse(new File(vaultPath("a.jpg")).exists());
        assertEquals(1, rows("My Images"));
        // Each restored path is handed to MediaScannerConnection.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(originals[0]));
        // Only c.jpg remains in the grid.
        assertEquals(1, grid.getAdapter().getCount());

        // Delete removes the file and its row.
        select(hidden, 0);
        hidden.findViewById(R.id.layDelete).performClick();
        confirm();
        assertFalse(new File(vaultPath("c.jpg")).exists());
        assertEquals(0, rows("My Images"));
        assertEquals(View.VISIBLE, hidden.findViewById(R.id.layNoPhoto).getVisibility());
    }

    @Test
    public void hiddenPager() throws IOException {
        String[] originals = hide("a.jpg", "b.jpg", "c.jpg");
        Activity_Images_Hidden hidden = hiddenScreen();
        ((GridView) hidden.findViewById(R.id.gridView1)).performItemClick(null, 1, 0);
        Activity_Images_Hidden_Single pager = next(hidden, Activity_Images_Hidden_Single.class);
        assertEquals("b.jpg", text(pager.getWindow().getDecorView(), R.id.textView2));

        // linearLayout2 shares only the image on screen, as a single ACTION_SEND.
        pager.findViewById(R.id.linearLayout2).performClick();
        Intent send = shared(pager);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/Images/b.jpg"));

        // Unhide restores to the original path stored in the file's row.
        pager.findViewById(R.id.linearLayout1).performClick();
        idle();
        assertTrue(new File(originals[1]).exists());
        assertFalse(new File(vaultPath("b.jpg")).exists());
        // Two rows remain: a.jpg and c.jpg.
        assertEquals(2, rows("My Images"));

        // Delete the image shown now.
        pager.findViewById(R.id.linearLayout3).performClick();
        confirm();
        // Once b.jpg has left the pager, the page shown is c.jpg, which the delete removes.
        assertFalse(new File(vaultPath("c.jpg")).exists());
        assertEquals(1, rows("My Images"));
    }

    @Test
    public void sdCardHideAsksForTheTree() throws IOException {
        // TestSdCard.storage() supplies the preferences holding the card's root and its vault
        // folder.
        SharedPreferences prefs = TestSdCard.storage();
        String sd = prefs.getString(AppConstants.KEY_SECONDARY_STORAGE, "");
        String sdVault = prefs.getString(AppConstants.KEY_SECONDARY_STORAGE_FOLDER, "");
        // The card's vault folder lies inside the app's own directory on the card.
        assertEquals(sd + "/Android/data/app.lock.tm/files/.applock_DoNotDelete/.file", sdVault);
        String photo = sd + "/DCIM/p.jpg";
        TestMediaStore.addFile(app, IMAGES, photo);
        // One photo on each volume gives the gallery two folders, the internal one first.
        TestMediaStore.addFile(app, IMAGES, Environment.getExternalStorageDirectory() + "/DCIM/Camera/a.jpg");

        // The gallery marks the folder on the card.
        Activity_Images_Gallery_Folders folders = open(Activity_Images_Gallery_Folders.class,
                new Intent(app, Activity_Images_Gallery_Folders.class).putExtra("FOLDER_NAME", "My Images"));
        GridView folderGrid = folders.findViewById(R.id.gridView1);
        // Cell 0, the internal Camera folder, has no menu icon; cell 1, the card's DCIM folder,
        // shows one.
        assertEquals(View.GONE, cell(folderGrid, 0).findViewById(R.id.imageViewMenu).getVisibility());
        View cell = cell(folderGrid, 1);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.imageViewMenu).getVisibility());
        cell.performClick();

        Activity_Images_Gallery_Images images = next(folders, Activity_Images_Gallery_Images.class);
        select(images, 0);
        images.findViewById(R.id.layHide).performClick();
        idle();
        // Copied into the card's vault and listed; the original waits for write access.
        assertTrue(hiddenPaths().get(0).startsWith(sdVault + "/") && new File(hiddenPaths().get(0)).exists());
        assertTrue(new File(photo).exists());

        // button1 on the write-access dialog starts the document tree picker for a result.
        click(ShadowDialog.getLatestDialog(), R.id.button1);
        Intent pick = shadowOf(images).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // A folder that is not the card's root is refused.
        shadowOf(images).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(TestSdCard.tree(sd + "/DCIM")));
        assertEquals("Invalid directory choosen, please select Root directory of your SD Card", ShadowToast.getTextOfLatestToast());
        // Nothing is saved for a refused tree.
        assertEquals("", prefs.getString(AppConstants.KEY_SD_CARD_TREE_URI, ""));

        // Choosing the card's root saves the tree URI and takes a persisted permission on it. It
        // then completes the waiting hide by deleting the original and its media row.
        shadowOf(images).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(TestSdCard.tree(sd)));
        assertEquals(TestSdCard.tree(sd).toString(), prefs.getString(AppConstants.KEY_SD_CARD_TREE_URI, ""));
        assertEquals(TestSdCard.tree(sd), app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertFalse(new File(photo).exists());
        assertEquals(0, TestMediaStore.count(app, IMAGES, photo));
    }

    @Test
    public void sdCardThroughTheGrantedTree() throws IOException {
        SharedPreferences prefs = TestSdCard.storage();
        String sd = prefs.getString(AppConstants.KEY_SECONDARY_STORAGE, "");
        // With a tree already saved, hiding on the card needs no dialog.
        prefs.edit().putString(AppConstants.KEY_SD_CARD_TREE_URI, TestSdCard.tree(sd).toString()).commit();
        String[] photos = {sd + "/DCIM/p.jpg", sd + "/DCIM/q.jpg"};
        for (String photo : photos) {
            TestMediaStore.addFile(app, IMAGES, photo);
        }
        Activity_Images_Gallery_Images images = open(Activity_Images_Gallery_Images.class,
                new Intent(app, Activity_Images_Gallery_Images.class).putExtra("FOLDER_NAME", "My Images")
                        .putExtra("FOLDER_PATH", sd + "/DCIM").putStringArrayListExtra("PHONE_PATHS", new ArrayList<String>()));

        // A copy that fails (the card's vault folder is gone) leaves the original in place.
        File sdVault = new File(prefs.getString(AppConstants.KEY_SECONDARY_STORAGE_FOLDER, ""));
        // delete() removes only an empty directory, so this also checks that the card's vault held
        // nothing yet.
        assertTrue(sdVault.delete());
        select(images, 0);
        images.findViewById(R.id.layHide).performClick();
        idle();
        assertTrue(new File(photos[0]).exists());
        // No row is written for the failed copy.
        assertEquals(0, rows("My Images"));
        // Recreating the vault folder lets the next hide succeed.
        sdVault.mkdir();

        // Hide: the original goes through the tree at once.
        select(images, 0);
        images.findViewById(R.id.layHide).performClick();
        idle();
        assertFalse(new File(photos[0]).exists());
        assertEquals(1, rows("My Images"));

        // Delete from the gallery through the tree.
        select(images, 0);
        images.findViewById(R.id.layDelete).performClick();
        confirm();
        assertFalse(new File(photos[1]).exists());
        assertEquals(0, TestMediaStore.count(app, IMAGES, photos[1]));

        // Share the copy on the card, then unhide it: it goes back to the card through the tree.
        Activity_Images_Hidden hidden = hiddenScreen();
        select(hidden, 0);
        hidden.findViewById(R.id.layShare).performClick();
        Uri copy = shared(hidden).getParcelableExtra(Intent.EXTRA_STREAM);
        // A card path is shared under the provider's root entry, followed by the absolute vault
        // path.
        assertEquals("content://app.lock.tm.fileprovider/root" + hiddenPaths().get(0), copy.toString());
        hidden.findViewById(R.id.layHide).performClick();
        idle();
        // Four bytes back at p.jpg's card path show that the vault copy itself was restored.
        assertEquals(4, new File(photos[0]).length());
        assertEquals(0, rows("My Images"));
    }
}
