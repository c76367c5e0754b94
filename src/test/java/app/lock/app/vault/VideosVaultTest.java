/*
 * Tests the Videos side of the vault under Robolectric with the two-volume storage shadow: the
 * folder tab, hiding from the gallery, the hidden grid and pager, playback, and the SD card
 * written through a granted document tree. Tests seed hidden videos and media rows directly, open
 * screens with start(), and follow each screen's started intent through next(). They then assert
 * on files, HiddenFiles rows, media rows, dialogs, toasts and adapter counts. start() does not
 * idle, but the click helpers call idle() so AsyncTask results posted to the main looper arrive
 * before the checks. The original path stored in a row decides where an unhide puts the file, and
 * several tests use that to make an unhide succeed or fail.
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
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import app.lock.app.TestMediaStore;
import app.lock.app.TestSdCard;
import app.lock.app.utils.AppConstants;
import app.lock.app.utils.DatabaseHelper;
import app.lock.app.vault.videos.Activity_Videos_Gallery_Folders;
import app.lock.app.vault.videos.Activity_Videos_Gallery_Videos;
import app.lock.app.vault.videos.Activity_Videos_Gallery_Videos_Single;
import app.lock.app.vault.videos.Activity_Videos_Hidden;
import app.lock.app.vault.videos.Activity_Videos_Hidden_Single;
import app.lock.app.vault.videos.Video_Player_Activity;
import app.lock.tm.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Videos tab of the vault and the screens behind it, the SD card included. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSdCard.TwoVolumes.class)
public class VideosVaultTest {

    private Context context;
    private DatabaseHelper db;
    /**
     * Absolute path of external storage, the base of every internal path in these tests.
     */
    private String ext;
    /**
     * Directory of hidden videos on internal storage. It ends in a slash, so vault + name is a
     * file path and startsWith(vault) tests whether a path is inside it.
     */
    private String vault;

    @Before
    public void setUp() {
        // Called before anything is added to or counted in the media store.
        TestMediaStore.register();
        // AsyncTasks run at execute(); their onPostExecute waits for idle()
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        context = RuntimeEnvironment.getApplication();
        // Reads and writes the same HiddenFiles table the screens use.
        db = new DatabaseHelper(context);
        ext = Environment.getExternalStorageDirectory().getAbsolutePath();
        vault = ext + "/.applock_DoNotDelete/.file/Videos/";
        // Movies exists in every test because hidden(name) records originals there and an unhide
        // needs that folder. The failing-unhide test points at a folder that does not exist
        // instead.
        new File(ext, "Movies").mkdirs();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private void gallery(String path) throws Exception {
        // Adds a media row and, as the later length checks show, a four-byte file at path.
        TestMediaStore.addFile(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path);
    }

    private int mediaRows(String path) {
        // Number of media rows for path; it drops to 0 once a screen removes the video from the
        // media store.
        return TestMediaStore.count(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path);
    }

    /** A video already in the vault: its 4-byte file and its hidden-files row. */
    private String hidden(String path, String originalPath, String folder) throws Exception {
        // The parent directory is created first, because Files.write fails when it is missing.
        // Four bytes keep these files the same length as gallery files.
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), new byte[]{1, 2, 3, 4});
        db.addHiddenFile(originalPath, path, folder, "Videos");
        return path;
    }

    private String hidden(String name) throws Exception {
        // The vault file has the video's own name; the original lies under Movies, in folder My
        // Videos.
        return hidden(vault + name, ext + "/Movies/" + name, "My Videos");
    }

    /** The hidden path stored for a video's original path. */
    private String hiddenPathOf(String originalPath) {
        // Several rows can share an original path, so the last row returned is taken. With no
        // matching row, moveToLast fails and getString throws, so this is called only after a
        // hide.
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT HiddenFilesNewName FROM HiddenFiles WHERE HiddenFilesOldName = ?", new String[]{originalPath});
        cursor.moveToLast();
        String path = cursor.getString(0);
        cursor.close();
        return path;
    }

    private int rows(String folder) {
        // Counts rows of type Videos in folder.
        Cursor cursor = db.getHiddenFiles(folder, "Videos");
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // No idle() here; tests call it themselves where a screen loads through an AsyncTask.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent open(Class<?> type) {
        // Every screen is opened with My Videos as its folder name. Tests add FOLDER_PATH,
        // PHONE_PATHS or LIST where a screen needs them.
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("FOLDER_NAME", "My Videos");
    }

    private static Intent next(Activity activity) {
        // Returns null when the screen started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void click(AdapterView<?> view, int position) {
        // With a null view and id 0, only the position reaches the listener; idle() then delivers
        // any task the click ran.
        view.performItemClick(null, position, 0);
        idle();
    }

    private static void click(Activity activity, int id) {
        // idle() after the click lets a hide, unhide or delete task deliver its result before the
        // checks.
        activity.findViewById(id).performClick();
        idle();
    }

    /** A finger held on a grid cell past the long-press time, then lifted. */
    private static void longPress(GridView grid, int position) {
        View cell = grid.getChildAt(position);
        // The touch is one pixel inside the cell's top-left corner, in the grid's own coordinates.
        float x = cell.getLeft() + 1, y = cell.getTop() + 1;
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twice the platform's long-press timeout, so the posted long-press check runs before the
        // UP arrives.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static GridView grid(Activity activity) {
        return (GridView) activity.findViewById(R.id.gridView1);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The shared intent, out of its chooser. */
    private static Intent shared(Activity activity) {
        Intent intent = next(activity);
        // Accepts a send intent that was started directly or wrapped in a chooser.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // ---- video folders (FolderListFragment, the Videos tab) ----

    private static FolderListFragment videosTab() {
        // Opened without an intent; a missing videos tab fails the test at once instead of
        // returning null.
        Activity_Vault vault = Robolectric.buildActivity(Activity_Vault.class).setup().get();
        for (Fragment fragment : vault.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FolderListFragment) {
                return (FolderListFragment) fragment;
            }
        }
        throw new AssertionError("no Videos tab");
    }

    private static View cell(FolderListFragment tab, int position) {
        // Built fresh from the adapter, so it reflects folderItems right after a change.
        return tab.folderGrid.getAdapter().getView(position, null, tab.folderGrid);
    }

    private static Dialog folderMenu(FolderListFragment tab, int position) {
        // No idle() runs before the dialog is read, so the click must show it synchronously.
        cell(tab, position).findViewById(R.id.imageViewMenu).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void nameDialog(String name) {
        // Works on whichever dialog is latest, so the name dialog must be the last one shown;
        // after a refusal, the same dialog is typed into again.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextFolderName)).setText(name);
        dialog.findViewById(R.id.layCreate).performClick();
    }

    @Test
    public void videoFolders_newMoveRenameDelete_countsAndThumbnails() throws Exception {
        String a = hidden("a.mp4");
        String b = hidden("b.mp4");

        FolderListFragment tab = videosTab();
        assertEquals(1, tab.folderItems.size());
        assertEquals("My Videos", text(cell(tab, 0), R.id.textViewFolderName));
        assertEquals("2", text(cell(tab, 0), R.id.textViewFolderItemCount));
        // The thumbnail is b.mp4, the later of the two hidden videos.
        assertEquals(b, tab.folderItems.get(0).getThumbnailPath());

        // addButton opens the name dialog that nameDialog fills.
        tab.addButton.performClick();
        nameDialog("Trips");
        assertEquals("Trips", tab.folderItems.get(1).getFolderName());
        assertEquals("0", text(cell(tab, 1), R.id.textViewFolderItemCount));
        // An empty folder shows a count of 0 and has an empty thumbnail path.
        assertEquals("", tab.folderItems.get(1).getThumbnailPath());

        folderMenu(tab, 0).findViewById(R.id.layMove).performClick();
        Dialog move = ShadowDialog.getLatestDialog();
        // List item 0 is taken as Trips, which the counts then confirm.
        click((ListView) move.findViewById(R.id.listView1), 0);
        move.findViewById(R.id.layMove).performClick();
        // Folder 0 is emptied and Trips now holds both rows.
        assertEquals("0", text(cell(tab, 0), R.id.textViewFolderItemCount));
        assertEquals("2", text(cell(tab, 1), R.id.textViewFolderItemCount));
        // the next move dialog starts with no target: Move alone is refused
        folderMenu(tab, 1).findViewById(R.id.layMove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layMove).performClick();
        assertEquals("Please select a folder first", ShadowToast.getTextOfLatestToast());

        folderMenu(tab, 1).findViewById(R.id.layRename).performClick();
        // Rename opens with the current name filled in.
        assertEquals("Trips", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextFolderName)).getText().toString());
        nameDialog("Clips");
        assertEquals("Clips", tab.folderItems.get(1).getFolderName());
        // The rows follow the folder to its new name.
        assertEquals(2, rows("Clips"));

        folderMenu(tab, 1).findViewById(R.id.layDelete).performClick();
        confirm();
        assertEquals(1, tab.folderItems.size());
        // Delete removes the folder record, its rows and its vault files.
        assertFalse(db.videoFolderExists("Clips"));
        assertEquals(0, rows("Clips"));
        assertFalse(new File(a).exists());
        assertFalse(new File(b).exists());
    }

    @Test
    public void videoFolderRefusals_blankOrUsedName_lastFolder_emptyFolder_noMoveTarget() throws Exception {
        FolderListFragment tab = videosTab();
        Dialog menu = folderMenu(tab, 0);
        // A fresh vault has one folder, and its menu offers neither Delete nor Move.
        assertEquals(View.GONE, menu.findViewById(R.id.layDelete).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.layMove).getVisibility());

        tab.addButton.performClick();
        nameDialog("");
        // Blank and existing names are both refused in the same dialog, and the folder count stays
        // at one.
        assertEquals("Folder name can not be blank", ShadowToast.getTextOfLatestToast());
        nameDialog("My Videos");
        assertEquals("Folder name already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(1, tab.folderItems.size());
        nameDialog("Trips");
        assertEquals(2, tab.folderItems.size());

        menu = folderMenu(tab, 1);
        // Trips, being empty, can be deleted but has nothing to move.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.layDelete).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.layMove).getVisibility());
        menu.findViewById(R.id.layRename).performClick();
        // Renaming to a name already in use is refused, and Trips keeps its name.
        nameDialog("My Videos");
        assertEquals("Folder name already exists", ShadowToast.getTextOfLatestToast());
        assertEquals("Trips", tab.folderItems.get(1).getFolderName());

        // A row gives Trips something to move, but pressing Move without picking a target is still
        // refused and the row stays.
        hidden(vault + "a.mp4", ext + "/Movies/a.mp4", "Trips");
        folderMenu(tab, 1).findViewById(R.id.layMove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layMove).performClick();
        assertEquals("Please select a folder first", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows("Trips"));
    }

    // ---- hide videos from the gallery ----

    @Test
    public void hideSelectedGalleryVideos() throws Exception {
        // One video in DCIM/Camera and two in Movies/Clips make two gallery folders, with Clips
        // second.
        gallery(ext + "/DCIM/Camera/c.mp4");
        gallery(ext + "/Movies/Clips/a.mp4");
        gallery(ext + "/Movies/Clips/b.mp4");
        // Kept as a controller so this screen can be stopped and restarted later.
        ActivityController<Activity_Videos_Hidden> screen = Robolectric.buildActivity(Activity_Videos_Hidden.class, open(Activity_Videos_Hidden.class)).setup();
        click(screen.get(), R.id.fab);

        Activity_Videos_Gallery_Folders folders = start(Activity_Videos_Gallery_Folders.class, next(screen.get()));
        // idle() lets the folder scan deliver its result before the grid is read.
        idle();
        assertEquals(2, grid(folders).getAdapter().getCount());
        View clips = grid(folders).getAdapter().getView(1, null, grid(folders));
        assertEquals("Clips", text(clips, R.id.textViewFolderName));
        assertEquals("2", text(clips, R.id.textViewFolderItemCount));
        click(grid(folders), 1);

        Activity_Videos_Gallery_Videos videos = start(Activity_Videos_Gallery_Videos.class, next(folders));
        idle();
        assertEquals(2, grid(videos).getAdapter().getCount());
        // The long press enters select mode and selects a.mp4; a plain click then adds b.mp4.
        longPress(grid(videos), 0);
        click(grid(videos), 1);
        click(videos, R.id.layHide);

        for (String name : new String[]{"a.mp4", "b.mp4"}) {
            assertFalse(new File(ext + "/Movies/Clips/" + name).exists());
            // Each original now maps to a file inside the internal vault.
            assertTrue(hiddenPathOf(ext + "/Movies/Clips/" + name).startsWith(vault));
            assertTrue(new File(hiddenPathOf(ext + "/Movies/Clips/" + name)).exists());
            assertEquals(0, mediaRows(ext + "/Movies/Clips/" + name));
        }
        assertEquals(2, rows("My Videos"));
        // The gallery screen closes once the hide finishes.
        assertTrue(videos.isFinishing());
        // A full stop and restart makes the hidden screen reload and show both videos.
        screen.pause().stop().restart().start().resume();
        assertEquals(2, grid(screen.get()).getAdapter().getCount());
    }

    @Test
    public void hideOneFromTheSingleViewer_noTutorial_pagerShrinks() throws Exception {
        // A video named a.mp4 is already in the vault, with a different original path.
        String before = hidden(vault + "a.mp4", ext + "/DCIM/a.mp4", "My Videos");
        gallery(ext + "/Movies/a.mp4");
        gallery(ext + "/Movies/b.mp4");
        // Opened with the Movies folder path and an empty PHONE_PATHS list.
        Activity_Videos_Gallery_Videos videos = start(Activity_Videos_Gallery_Videos.class, open(Activity_Videos_Gallery_Videos.class)
                .putExtra("FOLDER_PATH", ext + "/Movies").putStringArrayListExtra("PHONE_PATHS", new ArrayList<String>()));
        idle();
        // Tapping outside select mode opens the single viewer on a.mp4.
        click(grid(videos), 0);

        Activity_Videos_Gallery_Videos_Single single = start(Activity_Videos_Gallery_Videos_Single.class, next(videos));
        ViewPager pager = (ViewPager) single.findViewById(R.id.viewpager);
        // linearLayout1 hides the video on screen.
        click(single, R.id.linearLayout1);
        // a video of the same name hidden before stays beside it
        String path = hiddenPathOf(ext + "/Movies/a.mp4");
        // The new vault path differs from the existing one, so neither file is overwritten.
        assertTrue(path.startsWith(vault) && !path.equals(before));
        assertTrue(new File(path).exists() && new File(before).exists());
        assertFalse(new File(ext + "/Movies/a.mp4").exists());
        assertEquals(0, mediaRows(ext + "/Movies/a.mp4"));
        assertEquals(2, rows("My Videos"));
        // internal storage: no write-access tutorial, and the pager is told its list shrank
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.button1));
        // Only b.mp4 remains, and its page is found by its path tag after moving to item 0.
        assertEquals(1, pager.getAdapter().getCount());
        pager.setCurrentItem(0);
        assertNotNull(pager.findViewWithTag(ext + "/Movies/b.mp4"));
    }

    // ---- hidden videos ----

    @Test
    public void hiddenVideos_pager_play_share_unhide_delete() throws Exception {
        String a = hidden("a.mp4");
        String b = hidden("b.mp4");
        Activity_Videos_Hidden screen = start(Activity_Videos_Hidden.class, open(Activity_Videos_Hidden.class));
        assertEquals(2, grid(screen).getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.layNoPhoto).getVisibility());
        // Cells of hidden videos show the play icon.
        assertEquals(View.VISIBLE, grid(screen).getAdapter().getView(0, null, grid(screen)).findViewById(R.id.imageViewPlay).getVisibility());
        // Tapping item 1 opens the pager on b.mp4.
        click(grid(screen), 1);

        Activity_Videos_Hidden_Single single = start(Activity_Videos_Hidden_Single.class, next(screen));
        ViewPager pager = (ViewPager) single.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("b.mp4", text(single.getWindow().getDecorView(), R.id.textView2));

        // Pages are tagged with their vault path, so b's page is found through it.
        pager.findViewWithTag(b).findViewById(R.id.imageViewPlay).performClick();
        Intent play = next(single);
        assertEquals(Video_Player_Activity.class.getName(), play.getComponent().getClassName());
        assertEquals(b, play.getStringExtra("VIDEO_LINK"));
        // Building the player from that intent checks it can start with the vault path as its
        // link.
        start(Video_Player_Activity.class, play);

        // linearLayout2 shares the video on screen.
        click(single, R.id.linearLayout2);
        Intent share = shared(single);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("b.mp4", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        click(single, R.id.linearLayout1);
        // Unhide puts b.mp4 back in Movies with its four bytes and drops its page from the pager.
        assertEquals(4, new File(ext + "/Movies/b.mp4").length());
        assertFalse(new File(b).exists());
        assertEquals(1, rows("My Videos"));
        assertEquals(1, pager.getAdapter().getCount());

        // Deleting the last video removes it and closes the viewer.
        click(single, R.id.linearLayout3);
        confirm();
        assertFalse(new File(a).exists());
        assertEquals(0, rows("My Videos"));
        assertTrue(single.isFinishing());
    }

    @Test
    public void hiddenGrid_delete_emptySelection_shareAll_unhideAll() throws Exception {
        String a = hidden("a.mp4");
        hidden("b.mp4");
        hidden("c.mp4");
        Activity_Videos_Hidden screen = start(Activity_Videos_Hidden.class, open(Activity_Videos_Hidden.class));
        // The long press selects a.mp4, which is then deleted after the confirmation.
        longPress(grid(screen), 0);
        click(screen, R.id.layDelete);
        confirm();
        assertFalse(new File(a).exists());
        assertEquals(2, rows("My Videos"));

        // Select mode with nothing chosen, so hide only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.action_edit);
        click(screen, R.id.layHide);
        assertEquals("No videos selected", ShadowToast.getTextOfLatestToast());

        // Select all picks both remaining videos.
        click(screen, R.id.imageViewSelectAll);
        assertEquals("Select Videos(2/2)", text(screen.getWindow().getDecorView(), R.id.textViewSelectImages));
        click(screen, R.id.layShare);
        Intent share = shared(screen);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Unhiding everything restores both files, empties the grid and shows the empty state.
        click(screen, R.id.layHide);
        assertTrue(new File(ext + "/Movies/b.mp4").exists());
        assertTrue(new File(ext + "/Movies/c.mp4").exists());
        assertEquals(0, rows("My Videos"));
        assertEquals(0, grid(screen).getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layNoPhoto).getVisibility());
    }

    @Test
    public void unhideThatFails_keepsTheVideoInThePager() throws Exception {
        // its old folder is gone, so the rename back fails
        String a = hidden(vault + "a.mp4", ext + "/Gone/a.mp4", "My Videos");
        // Opened with only a folder name, the viewer still lists the one video of My Videos.
        Activity_Videos_Hidden_Single single = start(Activity_Videos_Hidden_Single.class, open(Activity_Videos_Hidden_Single.class));
        // The failed unhide keeps the file, its row, its page and the open screen.
        click(single, R.id.linearLayout1);
        assertTrue(new File(a).exists());
        assertEquals(1, rows("My Videos"));
        assertEquals(1, ((ViewPager) single.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertFalse(single.isFinishing());
    }

    // ---- the SD card, written through the document tree the user granted ----

    private SharedPreferences prefs() {
        return context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The SD card as a start finds it, with a Movies folder. */
    private static File sdCard() {
        // Root of the card as recorded in the preferences TestSdCard.storage() returns.
        File sd = new File(TestSdCard.storage().getString(AppConstants.KEY_SECONDARY_STORAGE, ""));
        new File(sd, "Movies").mkdirs();
        return sd;
    }

    private static Uri tree(File dir) {
        return TestSdCard.tree(dir.getPath());
    }

    /** Taps the write-access tutorial and answers ACTION_OPEN_DOCUMENT_TREE with dir. */
    private static void grant(Activity activity, File dir) {
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        // button1 on the tutorial starts the tree picker. The request is answered with a tree URI
        // for dir, and the looper is drained so the result is handled.
        tutorial.findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        // The request code is checked so that a result sent to any other request fails here.
        assertEquals(42, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree(dir)));
        idle();
    }

    @Test
    public void hideFromSdCard_copied_thenOriginalDeletedThroughGrantedTree() throws Exception {
        File sd = sdCard();
        String original = sd + "/Movies/a.mp4";
        gallery(original);

        Activity_Videos_Gallery_Folders folders = start(Activity_Videos_Gallery_Folders.class, open(Activity_Videos_Gallery_Folders.class));
        idle();
        // The card folder's cell shows the menu icon.
        assertEquals(View.VISIBLE, grid(folders).getAdapter().getView(0, null, grid(folders)).findViewById(R.id.imageViewMenu).getVisibility());
        click(grid(folders), 0);
        Activity_Videos_Gallery_Videos videos = start(Activity_Videos_Gallery_Videos.class, next(folders));
        idle();
        // Calling onItemLongClick directly selects position 0 without any touch events.
        videos.onItemLongClick(grid(videos), null, 0, 0);
        click(videos, R.id.layHide);
        // Before any tree is granted, the copy lands in the card's vault and the original stays.
        assertTrue(hiddenPathOf(original).startsWith(prefs().getString(AppConstants.KEY_SECONDARY_STORAGE_FOLDER, "") + "/"));
        assertEquals(4, new File(hiddenPathOf(original)).length());
        assertTrue(new File(original).exists());
        assertEquals(1, rows("My Videos"));

        // Granting Movies instead of the card's root is refused, and nothing is deleted.
        grant(videos, new File(sd, "Movies"));
        assertEquals("Invalid directory choosen, please select Root directory of your SD Card", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString(AppConstants.KEY_SD_CARD_TREE_URI, ""));
        assertTrue(new File(original).exists());

        // the selection is kept: hide again, then pick the card's root
        click(videos, R.id.layHide);
        // Picking the card's root saves and persists the tree, and then the original and its media
        // row are removed.
        grant(videos, sd);
        assertEquals(tree(sd).toString(), prefs().getString(AppConstants.KEY_SD_CARD_TREE_URI, ""));
        assertEquals(tree(sd), context.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertFalse(new File(original).exists());
        assertEquals(0, mediaRows(original));
    }

    @Test
    public void singleViewerOnSdCard_tutorial_thenGrant_pagerShrinks() throws Exception {
        File sd = sdCard();
        ArrayList<String> list = new ArrayList<String>();
        for (String name : new String[]{"a.mp4", "b.mp4"}) {
            gallery(sd + "/Movies/" + name);
            list.add(sd + "/Movies/" + name);
        }
        Activity_Videos_Gallery_Videos_Single single = start(Activity_Videos_Gallery_Videos_Single.class,
                open(Activity_Videos_Gallery_Videos_Single.class).putStringArrayListExtra("LIST", list));
        ViewPager pager = (ViewPager) single.findViewById(R.id.viewpager);
        // Hiding the card video copies it first; the pager keeps both pages until the original is
        // deleted.
        click(single, R.id.linearLayout1);
        assertTrue(hiddenPathOf(sd + "/Movies/a.mp4").startsWith(prefs().getString(AppConstants.KEY_SECONDARY_STORAGE_FOLDER, "") + "/"));
        assertTrue(new File(hiddenPathOf(sd + "/Movies/a.mp4")).exists());
        assertEquals(1, rows("My Videos"));
        assertEquals(2, pager.getAdapter().getCount());

        // After the grant, the original is deleted, the pager drops to one page and b.mp4's page
        // is still found.
        grant(single, sd);
        assertEquals(tree(sd), context.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertFalse(new File(sd + "/Movies/a.mp4").exists());
        assertEquals(0, mediaRows(sd + "/Movies/a.mp4"));
        assertEquals(1, pager.getAdapter().getCount());
        pager.setCurrentItem(0);
        assertNotNull(pager.findViewWithTag(sd + "/Movies/b.mp4"));
    }

    @Test
    public void unhideToSdCard_withoutTreeToCardRoot_withTreeToOldFolder() throws Exception {
        File sd = sdCard();
        // The card's vault folder, where these hidden videos are seeded.
        String files = prefs().getString(AppConstants.KEY_SECONDARY_STORAGE_FOLDER, "");
        hidden(files + "/a.mp4", sd + "/Movies/a.mp4", "My Videos");
        Activity_Videos_Hidden screen = start(Activity_Videos_Hidden.class, open(Activity_Videos_Hidden.class));
        screen.onItemLongClick(grid(screen), null, 0, 0);
        click(screen, R.id.layHide);
        // Without a saved tree, the unhidden video lands in the card's root, not in its old Movies
        // folder.
        assertEquals(4, new File(sd, "a.mp4").length());
        assertFalse(new File(files + "/a.mp4").exists());
        assertEquals(0, rows("My Videos"));

        // With the tree saved, the next unhide goes back to the old folder.
        prefs().edit().putString(AppConstants.KEY_SD_CARD_TREE_URI, tree(sd).toString()).commit();
        hidden(files + "/b.mp4", sd + "/Movies/b.mp4", "My Videos");
        Activity_Videos_Hidden_Single single = start(Activity_Videos_Hidden_Single.class, open(Activity_Videos_Hidden_Single.class));
        click(single, R.id.linearLayout1);
        assertEquals(4, new File(sd + "/Movies/b.mp4").length());
        assertFalse(new File(files + "/b.mp4").exists());
        assertEquals(0, rows("My Videos"));
        // The viewer closes once its only video is gone.
        assertTrue(single.isFinishing());
    }

    @Test
    public void cardCopyThatFails_keepsTheOriginal_gridAndViewer() throws Exception {
        File sd = sdCard();
        String a = sd + "/Movies/a.mp4";
        gallery(a);
        // the tree is granted, but the card's vault folder is gone
        prefs().edit().putString(AppConstants.KEY_SD_CARD_TREE_URI, tree(sd).toString()).commit();
        // delete() succeeds only on an empty directory, so the vault folder held nothing.
        assertTrue(new File(prefs().getString(AppConstants.KEY_SECONDARY_STORAGE_FOLDER, "")).delete());

        Activity_Videos_Gallery_Videos videos = start(Activity_Videos_Gallery_Videos.class, open(Activity_Videos_Gallery_Videos.class)
                .putExtra("FOLDER_PATH", sd + "/Movies").putStringArrayListExtra("PHONE_PATHS", new ArrayList<String>()));
        idle();
        videos.onItemLongClick(grid(videos), null, 0, 0);
        // The grid's hide fails at the copy and keeps the original at four bytes.
        click(videos, R.id.layHide);
        assertEquals(4, new File(a).length());

        ArrayList<String> list = new ArrayList<String>();
        list.add(a);
        Activity_Videos_Gallery_Videos_Single single = start(Activity_Videos_Gallery_Videos_Single.class,
                open(Activity_Videos_Gallery_Videos_Single.class).putStringArrayListExtra("LIST", list));
        // The single viewer fails the same way, keeping the original and its media row and adding
        // no HiddenFiles row.
        click(single, R.id.linearLayout1);
        assertEquals(4, new File(a).length());
        assertEquals(1, mediaRows(a));
        assertEquals(0, rows("My Videos"));
    }
}
