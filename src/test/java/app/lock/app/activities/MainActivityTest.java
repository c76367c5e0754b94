/*
 * Robolectric tests for the main screen: a header with three fixed system apps, a list of launcher
 * apps below it, lock switches that write to the database, search filtering, the unlock-all
 * dialog, drawer and toolbar navigation, and the rate dialog counter. Before each test setUp
 * installs five packages into the shadow package manager, four of them with launcher entries. The
 * helpers read rows from the activity's listView adapter by label and read locked package names
 * straight from the DatabaseHelper cursor, so assertions check stored state and not only switch
 * states.
 */
package app.lock.app.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.lock.app.utils.DatabaseHelper;
import app.lock.app.vault.Activity_Vault;
import app.lock.tm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Installs a package; a launcher app also answers the launcher intent the lists query. */
    static void install(String pkg, String label, boolean launcher) {
        // Using the application's package manager makes the packages visible to every activity the
        // test builds.
        Context context = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // This label is the text the tests later look for in the header and the rows.
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        if (launcher) {
            ResolveInfo ri = new ResolveInfo();
            ri.nonLocalizedLabel = label;
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = pkg;
            ri.activityInfo.name = pkg + ".Main";
            ri.activityInfo.applicationInfo = info.applicationInfo;
            // Registered for a MAIN/LAUNCHER intent with no package, so any launcher query returns
            // it; a package installed without one can appear in the header but never as a list
            // row.
            pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        }
    }

    static List<String> locked() {
        List<String> packages = new ArrayList<>();
        Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getLockedApps();
        while (c.moveToNext()) {
            // getColumnIndex gives -1 for an unknown column and getString then throws, so a
            // renamed column fails here; the list keeps the cursor's row order, which the
            // assertions rely on.
            packages.add(c.getString(c.getColumnIndex("AppLockColumnPackageName")));
        }
        // Closed before returning, since the cursor is used only here.
        c.close();
        return packages;
    }

    @Before
    public void setUp() {
        // The first three packages fill the header's three slots in this order; Zeta is installed
        // before Alpha so the list's alphabetical sort is actually exercised.
        install("com.android.settings", "Settings", true);
        install("com.android.vending", "Google Play Store", true);
        install("com.android.packageinstaller", "Package installer", false);
        install("com.example.zeta", "Zeta", true);
        install("com.example.alpha", "Alpha", true);
    }

    private MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper lets work posted during creation finish before the list is read.
        shadowOf(a.getMainLooper()).idle();
        return a;
    }

    /** The rows under the header, each as the list draws it. */
    private List<View> rows(MainActivity a) {
        List<View> rows = new ArrayList<>();
        ListAdapter adapter = a.listView.getAdapter();
        // The adapter's count includes the header rows, so the loop starts after them.
        for (int i = a.listView.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, a.listView));
        }
        return rows;
    }

    private List<String> labels(MainActivity a) {
        List<String> labels = new ArrayList<>();
        for (View row : rows(a)) {
            labels.add(((TextView) row.findViewById(R.id.textViewName)).getText().toString());
        }
        return labels;
    }

    private SwitchCompat rowSwitch(MainActivity a, String label) {
        // indexOf gives -1 for a missing label and get(-1) throws, so a missing row fails loudly.
        return (SwitchCompat) rows(a).get(labels(a).indexOf(label)).findViewById(R.id.checkBox);
    }

    private String header(MainActivity a, int id) {
        return ((TextView) a.headerView.findViewById(id)).getText().toString();
    }

    /**
     * Traced: switch 1 on, switch 3 on, Zeta on, switch 1 off, which leaves the package installer
     * and Zeta stored; on the next start locked rows come first, then the rest alphabetically.
     */
    @Test
    public void switchesLockAndUnlockAndLockedAppsComeFirst() {
        MainActivity a = start();
        assertEquals("Settings", header(a, R.id.textViewName1));
        assertEquals("Google Play Store", header(a, R.id.textViewName2));
        assertEquals("Package installer", header(a, R.id.textViewName3));
        // Unlocked rows are sorted by label, so Alpha precedes Zeta although it was installed
        // after it.
        assertEquals(Arrays.asList("Alpha", "App Lock", "Zeta"), labels(a));

        a.appSwitch1.performClick();
        a.appSwitch3.performClick();
        rowSwitch(a, "Zeta").performClick();
        a.appSwitch1.performClick();
        assertEquals(Arrays.asList("com.android.packageinstaller", "com.example.zeta"), locked());

        MainActivity again = start();
        // Zeta is locked, so it moves ahead of the alphabetical rows.
        assertEquals(Arrays.asList("Zeta", "Alpha", "App Lock"), labels(again));
        assertTrue(rowSwitch(again, "Zeta").isChecked());
        assertFalse(rowSwitch(again, "Alpha").isChecked());
        assertFalse(again.appSwitch1.isChecked());
        assertFalse(again.appSwitch2.isChecked());
        assertTrue(again.appSwitch3.isChecked());
        rowSwitch(again, "Zeta").performClick();
        assertEquals(Arrays.asList("com.android.packageinstaller"), locked());
    }

    /** Taps the search icon that the toolbar shows. */
    private void openSearch(MainActivity a) {
        View icon = a.searchView.findViewById(R.id.search_button);
        // isShown checks this view and all its parents are visible, so the toolbar must be showing
        // the collapsed search.
        assertTrue(icon.isShown());
        icon.performClick();
    }

    /** Taps the search's X as the user sees it: the first tap clears the query, the second closes. */
    private void closeSearch(MainActivity a) {
        View close = a.searchView.findViewById(R.id.search_close_btn);
        for (int tap = 0; tap < 2; tap++) {
            // Each tap requires the X to be visible before it is clicked.
            assertEquals(View.VISIBLE, close.getVisibility());
            close.performClick();
        }
        assertTrue(a.searchView.isIconified());
    }

    @Test
    public void searchFiltersByLabelAndClosingRestoresListAndHeader() {
        MainActivity a = start();
        openSearch(a);
        // The security apps header is hidden while searching.
        assertEquals(View.GONE, a.securityAppsLayout.getVisibility());

        // The upper-case query still matches Zeta, so filtering ignores case.
        a.searchView.setQuery("ZE", true);
        assertEquals(Arrays.asList("Zeta"), labels(a));

        closeSearch(a);
        assertEquals(View.VISIBLE, a.securityAppsLayout.getVisibility());
        assertEquals(Arrays.asList("Alpha", "App Lock", "Zeta"), labels(a));
        assertEquals("Settings", header(a, R.id.textViewName1));
    }

    @Test
    public void lockFromSearchResultsStaysAfterClosingTheSearch() {
        MainActivity a = start();
        openSearch(a);
        // Settings, normally only in the header, appears as a search result row because it has a
        // launcher entry.
        a.searchView.setQuery("sett", true);
        assertEquals(Arrays.asList("Settings"), labels(a));
        rowSwitch(a, "Settings").performClick();

        closeSearch(a);
        assertEquals(Arrays.asList("com.android.settings"), locked());
        // A lock set from a search row shows on the header's first switch once the search is
        // closed.
        assertTrue(a.appSwitch1.isChecked());
    }

    private void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to unlock all apps?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        // Idling the dialog's main looper finishes any work posted by the button's click handler
        // before the test checks the table.
        shadowOf(dialog.getContext().getMainLooper()).idle();
    }

    /**
     * With three apps locked, No on the header's all-off row keeps them; Yes on the drawer's
     * all-off row empties the table and unchecks every header and row switch.
     */
    @Test
    public void allSecurityOffEmptiesTheTableOnlyAfterYes() {
        MainActivity a = start();
        a.appSwitch1.performClick();
        a.appSwitch2.performClick();
        rowSwitch(a, "Alpha").performClick();

        a.headerView.findViewById(R.id.RellayAllSecurityOff).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, locked().size());

        a.findViewById(R.id.layAllOff).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(locked().isEmpty());
        assertFalse(a.appSwitch1.isChecked());
        assertFalse(a.appSwitch2.isChecked());
        assertFalse(a.appSwitch3.isChecked());
        for (View row : rows(a)) {
            assertFalse(((SwitchCompat) row.findViewById(R.id.checkBox)).isChecked());
        }
    }

    @Test
    public void drawerEntriesAndMenuItemsOpenTheirScreensAndAddresses() {
        MainActivity a = start();
        Object[][] screens = {
                {R.id.layVault, Activity_Vault.class}, {R.id.laySettings, Activity_Settings.class},
                {R.id.layAlerts, Activity_Alerts.class}, {R.id.layLocked, Activity_Locked.class},
                {R.id.layUnlocked, Activity_UnLocked.class}, {R.id.layFakeIcon, Activity_Fake_Icon.class},
                {R.id.layHideIcon, Activity_Hide_App_Icon.class}, {R.id.layWebsite, Activity_Website.class},
        };
        // Each started intent is taken off the queue, so every iteration sees only the intent its
        // own click started.
        for (Object[] row : screens) {
            a.findViewById((Integer) row[0]).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), next.getComponent().getClassName());
        }
        Object[][] links = {
                {R.id.layRate, a.getString(R.string.app_store_link)},
                {R.id.layMore, a.getString(R.string.link_developer_account)},
                {R.id.laypro, a.getString(R.string.link_pro)},
        };
        for (Object[] row : links) {
            a.findViewById((Integer) row[0]).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, next.getAction());
            assertEquals(row[1], next.getDataString());
        }
        // Toolbar menu item ids paired with the exact address each should open.
        Object[][] menu = {
                {R.id.More_Apps, "https://play.google.com/store/search?q=pub%3Aexampledev&c=apps"},
                {R.id.L1, "https://play.google.com/store/apps/details?id=com.trafficsigns.pk"},
                {R.id.L2, "https://play.google.com/store/apps/details?id=com.publicsaftey.all"},
                {R.id.L3, "https://play.google.com/store/apps/details?id=com.mandidesign.pk"},
                {R.id.L4, "https://play.google.com/store/apps/details?id=com.mufaradat.pk"},
                {R.id.L5, "https://play.google.com/store/apps/details?id=app.lock.tm"},
        };
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        for (Object[] row : menu) {
            // performIdentifierAction returns true only if the item exists and its action was
            // handled.
            assertTrue(toolbar.getMenu().performIdentifierAction((Integer) row[0], 0));
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, next.getAction());
            assertEquals(row[1], next.getDataString());
        }

        a.findViewById(R.id.layShare).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing wraps an ACTION_SEND intent in a chooser; the text it sends contains the store
        // link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(a.getString(R.string.app_store_link)));

        a.findViewById(R.id.layAbout).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // textView2 is the dialog's close control.
        about.findViewById(R.id.textView2).performClick();
        assertFalse(about.isShowing());

        a.findViewById(R.id.layAppColor).performClick();
        GridView swatches = ShadowDialog.getLatestDialog().findViewById(R.id.gridViewAppColor);
        // The drawer opens the same 16-swatch colour dialog the look tests use.
        assertEquals(16, swatches.getAdapter().getCount());
    }

    /** The rate dialog of a new start, or null when that start showed none. */
    private Dialog startAndGetRateDialog() {
        // Reset first so a start that shows nothing returns null, not a dialog left over from an
        // earlier start.
        ShadowDialog.reset();
        last = start();
        Dialog latest = ShadowDialog.getLatestDialog();
        // A dialog counts as the rate dialog only if it holds TextView02; any other dialog gives
        // null.
        return latest != null && latest.findViewById(R.id.TextView02) != null ? latest : null;
    }

    /**
     * Activity of the latest start, kept so a test can read the intent the rate button started.
     */
    private MainActivity last;

    private SharedPreferences ratePrefs() {
        // Mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("RATE_APP", 0);
    }

    /**
     * Starts 1 to 10 show no dialog and the 11th shows it; Later resets the stored count to 0, so
     * the following start shows nothing.
     */
    @Test
    public void rateDialogOnTheEleventhStartAndLaterStartsTheCountAgain() {
        for (int i = 1; i <= 10; i++) {
            assertNull(startAndGetRateDialog());
        }
        Dialog dialog = startAndGetRateDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.textView2).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("LATER", ratePrefs().getString("rate_app", "LATER"));
        // The default -1 tells a missing key apart from a stored 0.
        assertEquals(0, ratePrefs().getInt("rate_app_count", -1));
        assertNull(startAndGetRateDialog());
    }

    @Test
    public void rateAndNoThanksEndTheDialogForGood() {
        Object[][] answers = {{R.id.TextView02, "RATED"}, {R.id.TextView03, "NEVER"}};
        for (Object[] answer : answers) {
            // Clearing drops any earlier answer, and a count of 10 makes the next start the
            // eleventh, so the dialog appears at once.
            ratePrefs().edit().clear().putInt("rate_app_count", 10).commit();
            Dialog dialog = startAndGetRateDialog();
            dialog.findViewById((Integer) answer[0]).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(answer[1], ratePrefs().getString("rate_app", null));
            if (answer[1].equals("RATED")) {
                assertEquals(last.getString(R.string.app_store_link), shadowOf(last).getNextStartedActivity().getDataString());
            }
            // Neither answer brings the dialog back on a later start.
            ratePrefs().edit().putInt("rate_app_count", 10).commit();
            assertNull(startAndGetRateDialog());
        }
    }
}
