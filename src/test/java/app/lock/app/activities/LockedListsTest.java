/*
 * Covers the screen of locked apps and the screen of launcher apps not yet locked, both built on
 * the locked-apps table. setUp installs three launcher apps and a package installer without a
 * launcher entry, and makes AsyncTasks run at once, so a started activity has its list after the
 * main looper idles. Helpers build every row through the adapter, read the labels, flip a row's
 * switch and wait out its fade, and drive the toolbar search. locked() gives the table's package
 * names in order. The tests check that switches move apps between the lists, that search keeps
 * rows and actions matched, and the empty-list messages.
 */
package app.lock.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.lock.app.utils.DatabaseHelper;
import app.lock.tm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import static app.lock.app.activities.MainActivityTest.install;
import static app.lock.app.activities.MainActivityTest.locked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Activity_Locked and Activity_UnLocked: the two lists of the locked-apps table. */
@RunWith(RobolectricTestRunner.class)
public class LockedListsTest {
    /**
     * Seeds the locked-apps table directly, without going through either screen.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() {
        // The lists load in an AsyncTask: run it in place, its result on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        install("com.android.packageinstaller", "Package installer", false);
        install("com.example.zeta", "Zeta", true);
        install("com.example.beta", "Beta", true);
        install("com.example.alpha", "Alpha", true);
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        // Idling runs the task result that was posted to the main looper, so the rows exist when
        // start returns.
        shadowOf(a.getMainLooper()).idle();
        return a;
    }

    private static List<View> rows(Activity a) {
        ListView list = a.findViewById(R.id.ListView1);
        List<View> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter, before any list is loaded, yields an empty list instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Builds each row fresh from the adapter instead of reading the ListView's children,
            // so every row is reached whether or not it has been laid out.
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    private static List<String> labels(Activity a) {
        List<String> labels = new ArrayList<>();
        for (View row : rows(a)) {
            labels.add(((TextView) row.findViewById(R.id.textViewName)).getText().toString());
        }
        return labels;
    }

    /** Flips a row's switch and lets its fade-out end. */
    private static void flip(Activity a, String label) {
        // Looks the row up by label every time, since flipping removes rows and shifts the
        // indexes.
        SwitchCompat s = rows(a).get(labels(a).indexOf(label)).findViewById(R.id.checkBox);
        s.performClick();
        // 600 ms outlasts the fade; asserting any sooner would still see the row in the list.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static SearchView searchView(Activity a) {
        Toolbar bar = a.findViewById(R.id.action_bar);
        // The SearchView is the action view of the search item in the toolbar whose id is
        // action_bar.
        return (SearchView) bar.getMenu().findItem(R.id.menu_search).getActionView();
    }

    /** Taps the search icon that the action bar shows, then types. */
    private static void search(Activity a, String query) {
        View icon = searchView(a).findViewById(R.id.search_button);
        // A shown icon proves the search item sits in the bar itself, not in the overflow menu.
        assertTrue(icon.isShown());
        icon.performClick();
        // false means the query is not submitted; only the text filter runs, as it does while
        // typing.
        searchView(a).setQuery(query, false);
    }

    /** Taps the X that the search shows: it clears the query. */
    private static void clearSearch(Activity a) {
        View close = searchView(a).findViewById(R.id.search_close_btn);
        // The close button is visible only while a query is set.
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
    }

    private static String message(Activity a) {
        // The same layout holds the empty-state text for both screens.
        assertEquals(View.VISIBLE, a.findViewById(R.id.layNoPhoto).getVisibility());
        return ((TextView) a.findViewById(R.id.textViewNoPhoto)).getText().toString();
    }

    @Test
    public void lockedListsLockedAppsAndSwitchOffUnlocksUntilNoneIsLeft() {
        db.insertLockedApp("Zeta", "com.example.zeta");
        db.insertLockedApp("Alpha", "com.example.alpha");
        Activity_Locked a = start(Activity_Locked.class, null);
        // The locked list follows insertion order, not the alphabet: Zeta was inserted first, so
        // it comes before Alpha.
        assertEquals(Arrays.asList("Zeta", "Alpha"), labels(a));
        assertTrue(((SwitchCompat) rows(a).get(0).findViewById(R.id.checkBox)).isChecked());
        assertEquals(View.GONE, a.findViewById(R.id.layNoPhoto).getVisibility());

        flip(a, "Zeta");
        assertEquals(Arrays.asList("Alpha"), labels(a));
        // locked() reads the table, which proves the switch deleted the row and did not merely
        // hide it.
        assertEquals(Arrays.asList("com.example.alpha"), locked());
        flip(a, "Alpha");
        assertTrue(locked().isEmpty());

        a = start(Activity_Locked.class, null);
        assertTrue(labels(a).isEmpty());
        assertEquals(a.getString(R.string.msgNoLockedApps), message(a));
    }

    @Test
    public void lockedSearchFiltersAndUnlocksTheRightAppFromTheResults() {
        db.insertLockedApp("Zeta", "com.example.zeta");
        db.insertLockedApp("Alpha", "com.example.alpha");
        db.insertLockedApp("Beta", "com.example.beta");
        Activity_Locked a = start(Activity_Locked.class, null);
        // Matching ignores case: ET finds Zeta and Beta but not Alpha.
        search(a, "ET");
        assertEquals(Arrays.asList("Zeta", "Beta"), labels(a));
        flip(a, "Beta");
        assertEquals(Arrays.asList("Zeta"), labels(a));
        // Flipping Beta in the filtered list unlocks Beta, not the app at the same position in the
        // full list, which is Alpha.
        assertEquals(Arrays.asList("com.example.zeta", "com.example.alpha"), locked());
        clearSearch(a);
        assertEquals(Arrays.asList("Zeta", "Alpha"), labels(a));
    }

    @Test
    public void lockedSearchKeepsLabelsInStepWithAnUninstalledLockedApp() {
        // Gone is locked but not installed; the search must still map the Zeta label to the Zeta
        // row, so flipping it leaves only Gone locked.
        db.insertLockedApp("Gone", "com.example.gone");
        db.insertLockedApp("Zeta", "com.example.zeta");
        Activity_Locked a = start(Activity_Locked.class, null);
        search(a, "ZE");
        assertEquals(Arrays.asList("Zeta"), labels(a));
        flip(a, "Zeta");
        assertEquals(Arrays.asList("com.example.gone"), locked());
    }

    @Test
    public void twoSwitchesFlippedWithinOneFadeEachActOnTheirOwnRow() {
        db.insertLockedApp("Zeta", "com.example.zeta");
        db.insertLockedApp("Alpha", "com.example.alpha");
        db.insertLockedApp("Beta", "com.example.beta");
        Activity_Locked locked = start(Activity_Locked.class, null);
        // Both switches are tapped before either fade ends, and each must still remove its own
        // row: Zeta at 0 and Alpha at 1, leaving Beta.
        rows(locked).get(0).findViewById(R.id.checkBox).performClick();
        rows(locked).get(1).findViewById(R.id.checkBox).performClick();
        shadowOf(locked.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Arrays.asList("Beta"), labels(locked));
        assertEquals(Arrays.asList("com.example.beta"), locked());

        // Now only Beta is locked, so the list reads Alpha, App Lock, Zeta; tapping rows 0 and 1
        // locks Alpha and this app and leaves Zeta.
        Activity_UnLocked unlocked = start(Activity_UnLocked.class, null);
        rows(unlocked).get(0).findViewById(R.id.checkBox).performClick();
        rows(unlocked).get(1).findViewById(R.id.checkBox).performClick();
        shadowOf(unlocked.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Arrays.asList("Zeta"), labels(unlocked));
        assertEquals(Arrays.asList("com.example.beta", "com.example.alpha", "app.lock.tm"), locked());
    }

    @Test
    public void unlockedListsLauncherAppsNotLockedAndSwitchOnLocks() {
        // The Package installer has no launcher entry; locked from Main's header it stays off the list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.appSwitch3.performClick();
        // The intent this tap starts is the one used to open the unlocked screen below.
        main.findViewById(R.id.layUnlocked).performClick();
        Activity_UnLocked a = start(Activity_UnLocked.class, shadowOf(main).getNextStartedActivity());
        // Sorted by label, unlike the locked list; App Lock is this app's own entry.
        assertEquals(Arrays.asList("Alpha", "App Lock", "Beta", "Zeta"), labels(a));
        assertFalse(((SwitchCompat) rows(a).get(0).findViewById(R.id.checkBox)).isChecked());

        flip(a, "Beta");
        assertEquals(Arrays.asList("Alpha", "App Lock", "Zeta"), labels(a));
        // New locks are appended after the installer row added from the header.
        assertEquals(Arrays.asList("com.android.packageinstaller", "com.example.beta"), locked());
        assertEquals(View.GONE, a.findViewById(R.id.layNoPhoto).getVisibility());
    }

    @Test
    public void unlockedSearchLocksTheRightAppFromTheResults() {
        db.insertLockedApp("Beta", "com.example.beta");
        Activity_UnLocked a = start(Activity_UnLocked.class, null);
        search(a, "ZE");
        assertEquals(Arrays.asList("Zeta"), labels(a));
        flip(a, "Zeta");
        // Zeta was the only match, so once it is locked the filtered list is empty.
        assertTrue(labels(a).isEmpty());
        assertEquals(Arrays.asList("com.example.beta", "com.example.zeta"), locked());
        clearSearch(a);
        // With Beta and Zeta locked, clearing the search leaves Alpha and App Lock.
        assertEquals(Arrays.asList("Alpha", "App Lock"), labels(a));
    }

    @Test
    public void unlockedShowsAllLockedWhenEveryLauncherAppIsLocked() {
        for (String pkg : new String[]{"com.example.zeta", "com.example.beta", "com.example.alpha", "app.lock.tm"}) {
            // Package names serve as labels here; all four launcher apps end up locked, and the
            // installer has no launcher entry, so nothing is left to list.
            db.insertLockedApp(pkg, pkg);
        }
        Activity_UnLocked a = start(Activity_UnLocked.class, null);
        assertEquals(Collections.emptyList(), labels(a));
        // The screen shows the all-locked message, which is distinct from the locked screen's
        // no-apps message.
        assertEquals(a.getString(R.string.msgAllLockedApps), message(a));
    }
}
