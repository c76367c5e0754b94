/*
 * Robolectric tests for the app colour chooser, the fake launcher icon grid, the hide-icon switch
 * with its dialer and manage-space routes, and the in-app website screen. Each test builds several
 * activities in a row within one run, so preferences and component enabled states written by one
 * activity are read by the next one built. The static helpers read a view's background colour, a
 * component's enabled setting, the launcher entries of this package, and the mark that an adapter
 * row draws for the current selection.
 */
package app.lock.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.lock.app.utils.AppConstants;
import app.lock.app.vault.Activity_Vault;
import app.lock.tm.R;

/** App colour, fake icon, hide icon, website. */
@RunWith(RobolectricTestRunner.class)
public class LookAndLauncherTest {

    /**
     * Launcher entry class names in the same order as the fake icon grid, so grid position i
     * enables ENTRIES[i]; index 0 is the only entry the launcher lists before any icon is chosen.
     */
    static final String[] ENTRIES = {"app.lock.app.activities.Activity_Navigation",
            "app.lock.app.Activity_Navigation_Battery", "app.lock.app.Activity_Navigation_Calculator",
            "app.lock.app.Activity_Navigation_Calendar", "app.lock.app.Activity_Navigation_Messages",
            "app.lock.app.Activity_Navigation_Music", "app.lock.app.Activity_Navigation_Search",
            "app.lock.app.Activity_Navigation_Settings"};

    static int bg(View v) {
        // The cast throws ClassCastException if the background is not a ColorDrawable, and the
        // call fails with NullPointerException if the view has no background at all.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    static int state(Activity a, String name) {
        // Gives DEFAULT until something has set this component, and ENABLED or DISABLED after
        // that.
        return a.getPackageManager().getComponentEnabledSetting(new ComponentName(a, name));
    }

    /** What the home screen shows for this app. */
    static List<ResolveInfo> launcher(Activity a) {
        // Limiting the query to this package keeps other apps' launcher entries out; with flags 0
        // disabled components are not returned, so the list size is the number of icons the app
        // shows.
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(a.getPackageName());
        return a.getPackageManager().queryIntentActivities(i, 0);
    }

    static GridView colourGrid(MainActivity main) {
        // The grid is read from the latest dialog ShadowDialog recorded, so this must run right
        // after the click that opens the colour dialog.
        main.findViewById(R.id.layAppColor).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.gridViewAppColor);
    }

    static View marks(GridView grid, int position, int markId) {
        // A fresh row is built with no convertView, so the mark's visibility reflects the
        // adapter's current selection and not a recycled view.
        return grid.getAdapter().getView(position, null, grid).findViewById(markId);
    }

    /**
     * Picks swatch 5 and checks that MainActivity finishes and restarts through
     * Activity_Navigation_Hidden, which routes to login because a PIN exists; every screen built
     * afterwards uses the fifth theme and colour.
     */
    @Test
    public void appColourThemesEveryScreenOnItsNextStart() {
        // With a fake icon chosen the default entry is disabled, and starting it would fail.
        Activity_Fake_Icon fake = Robolectric.buildActivity(Activity_Fake_Icon.class).setup().get();
        GridView icons = fake.findViewById(R.id.gridView1);
        // performItemClick runs the grid's item listener with a row view built for that position,
        // as a tap on it would.
        icons.performItemClick(icons.getAdapter().getView(2, null, icons), 2, 0);
        // With a PIN and question stored, the restart routes to login rather than PIN setup;
        // commit writes synchronously, so later activities read the values.
        fake.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(AppConstants.PIN, "1234")
                .putString(AppConstants.SECURITY_QUESTION, "Q?").commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = colourGrid(main);
        // 16 swatches; with no colour saved, position 0 carries the mark.
        assertEquals(16, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, marks(grid, 0, R.id.ImageViewColor1).getVisibility());
        // Checking is on only around the swatch click, so the intent that click starts must
        // resolve to a declared activity or starting it throws.
        shadowOf(main.getApplication()).checkActivities(true);
        grid.getAdapter().getView(5, null, grid).performClick();
        shadowOf(main.getApplication()).checkActivities(false);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        // Building with the captured restart intent runs the hidden entry with whatever that
        // intent carries.
        Activity hidden = Robolectric.buildActivity(Activity_Navigation_Hidden.class, restart).setup().get();
        assertEquals(Activity_Login.class.getName(),
                shadowOf(hidden).getNextStartedActivity().getComponent().getClassName());

        // Resource colours do not depend on the activity's theme, so this value can be compared
        // with every rebuilt screen.
        int colour = main.getResources().getColor(R.color.colorPrimary5);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // callGetThemeResId gives the theme set on the activity; AppTheme5 matches swatch position
        // 5.
        assertEquals(R.style.AppTheme5, (int) shadowOf(main).callGetThemeResId());
        assertEquals(colour, bg(main.findViewById(R.id.layMainHeader)));
        grid = colourGrid(main);
        // In a newly opened dialog the mark has moved from 0 to 5, so the selection comes from
        // stored state, not from the earlier dialog.
        assertEquals(View.VISIBLE, marks(grid, 5, R.id.ImageViewColor1).getVisibility());
        assertEquals(View.GONE, marks(grid, 0, R.id.ImageViewColor1).getVisibility());

        Activity_Vault vault = Robolectric.buildActivity(Activity_Vault.class).setup().get();
        assertEquals(R.style.MyNoActionBarShadowTheme5, (int) shadowOf(vault).callGetThemeResId());
        // The vault uses its own theme family, with no action bar elevation and the tab layout
        // painted in the chosen colour.
        assertEquals(0f, vault.getSupportActionBar().getElevation(), 0f);
        assertEquals(colour, bg(vault.findViewById(R.id.tablayout)));

        Activity_Hide_App_Icon other = Robolectric.buildActivity(Activity_Hide_App_Icon.class).setup().get();
        assertEquals(R.style.AppThemeForAll5, (int) shadowOf(other).callGetThemeResId());
        TypedValue tv = new TypedValue();
        // With resolveRefs true the final colour int lands in tv.data, so the theme's colorPrimary
        // can be compared directly.
        other.getTheme().resolveAttribute(R.attr.colorPrimary, tv, true);
        assertEquals(colour, tv.data);
        assertEquals(colour, ((android.widget.TextView) other.findViewById(R.id.textViewHideApp)).getCurrentTextColor());
    }

    /**
     * Before any choice only ENTRIES[0] is listed; picking position 3 enables just that entry,
     * disables the other seven, lists it under the calendar label, and a newly built grid marks
     * position 3 alone.
     */
    @Test
    public void fakeIconEnablesOnlyTheChosenEntryAndMarksIt() {
        Activity_Fake_Icon a = Robolectric.buildActivity(Activity_Fake_Icon.class).setup().get();
        assertEquals(ENTRIES[0], launcher(a).get(0).activityInfo.name);
        assertEquals(1, launcher(a).size());
        GridView grid = a.findViewById(R.id.gridView1);
        assertEquals(8, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 0);
        for (int i = 0; i < 8; i++) {
            // The entry name is the failure message, so a failing assertion reports which
            // component is wrong.
            assertEquals(ENTRIES[i], i == 3 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(a, ENTRIES[i]));
        }
        List<ResolveInfo> shown = launcher(a);
        assertEquals(1, shown.size());
        // loadLabel reads the label of the single enabled entry, so each entry carries its own
        // label rather than the app's.
        assertEquals(a.getString(R.string.label_fake_calendar), shown.get(0).loadLabel(a.getPackageManager()).toString());

        // A new instance reads the choice back, proving it was stored and not only kept in the old
        // grid's adapter.
        a = Robolectric.buildActivity(Activity_Fake_Icon.class).setup().get();
        grid = a.findViewById(R.id.gridView1);
        for (int i = 0; i < 8; i++) {
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, marks(grid, i, R.id.imageViewIconSelected).getVisibility());
        }
    }

    /**
     * After choosing icon 5, turning the hide switch on disables all eight entries and leaves
     * Activity_Navigation_Hidden at DEFAULT; turning it off brings back ENTRIES[0] rather than
     * icon 5. The dialer link and manage space are then checked as ways back in.
     */
    @Test
    public void hideDropsTheFakeIconUnhideRestoresTheDefaultDialerAndManageSpace() {
        Activity_Fake_Icon fake = Robolectric.buildActivity(Activity_Fake_Icon.class).setup().get();
        GridView grid = fake.findViewById(R.id.gridView1);
        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 0);

        Activity_Hide_App_Icon a = Robolectric.buildActivity(Activity_Hide_App_Icon.class).setup().get();
        SwitchCompat sw = a.findViewById(R.id.SwitchHideApp);
        // Off at start because a fake icon is being shown.
        assertFalse(sw.isChecked());
        sw.performClick();
        for (String e : ENTRIES) {
            assertEquals(e, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(a, e));
        }
        assertEquals(0, launcher(a).size());
        // The switch never sets the hidden entry, so it stays DEFAULT and remains reachable
        // through the details page.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(a, Activity_Navigation_Hidden.class.getName()));

        a = Robolectric.buildActivity(Activity_Hide_App_Icon.class).setup().get();
        sw = a.findViewById(R.id.SwitchHideApp);
        // A new instance reads the hidden state back and shows the switch checked.
        assertTrue(sw.isChecked());
        sw.performClick();
        assertEquals(1, launcher(a).size());
        assertEquals(ENTRIES[0], launcher(a).get(0).activityInfo.name);

        fake = Robolectric.buildActivity(Activity_Fake_Icon.class).setup().get();
        grid = fake.findViewById(R.id.gridView1);
        // After unhiding, the grid marks the default icon at 0 and no longer the earlier choice at
        // 5.
        assertEquals(View.VISIBLE, marks(grid, 0, R.id.imageViewIconSelected).getVisibility());
        assertEquals(View.GONE, marks(grid, 5, R.id.imageViewIconSelected).getVisibility());
        // Choosing an icon again shows the app: the hide switch comes up off.
        grid.performItemClick(grid.getAdapter().getView(6, null, grid), 6, 0);
        a = Robolectric.buildActivity(Activity_Hide_App_Icon.class).setup().get();
        assertFalse(((SwitchCompat) a.findViewById(R.id.SwitchHideApp)).isChecked());
        assertEquals(ENTRIES[6], launcher(a).get(0).activityInfo.name);

        a.findViewById(R.id.textViewTryDialer).performClick();
        // Only the action is checked; ACTION_CALL_BUTTON asks for the dialer.
        assertEquals(Intent.ACTION_CALL_BUTTON, shadowOf(a).getNextStartedActivity().getAction());
        a = Robolectric.buildActivity(Activity_Hide_App_Icon.class).setup().get();
        a.findViewById(R.id.textViewTryManageSpace).performClick();
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The data is "package:" plus this app's package, which opens this app's details page.
        assertEquals("package:" + a.getPackageName(), details.getDataString());
        assertTrue(a.isFinishing());

        // The details page's Manage space button starts the manifest's manageSpaceActivity.
        String manage = a.getApplicationInfo().manageSpaceActivityName;
        assertEquals(Activity_Navigation_Hidden.class.getName(), manage);
        // No PIN is stored in this test, so the hidden entry starts PIN setup and finishes; in the
        // colour test, with a PIN stored, it goes to login instead.
        Activity hidden = Robolectric.buildActivity(Activity_Navigation_Hidden.class).setup().get();
        assertEquals(Activity_PIN_Setup.class.getName(),
                shadowOf(hidden).getNextStartedActivity().getComponent().getClassName());
        assertTrue(hidden.isFinishing());
    }

    /**
     * Loads an https page, keeps followed links in the same WebView, moves back and forward
     * through a two-page history without stepping past its ends, and closes on back.
     */
    @Test
    public void websiteLoadsItsPageMovesThroughHistoryAndBackCloses() {
        Activity_Website a = Robolectric.buildActivity(Activity_Website.class).setup().get();
        WebView web = a.findViewById(R.id.wv);
        String first = shadowOf(web).getLastLoadedUrl();
        assertTrue(first, first.startsWith("https://"));
        // A followed link stays in this WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/b"));
        assertEquals("https://example.com/b", shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView keeps no history of its own: record the two pages as visited.
        shadowOf(web).pushEntryToHistory(first);
        shadowOf(web).pushEntryToHistory("https://example.com/b");
        a.findViewById(R.id.bk).performClick();
        assertEquals(first, web.getUrl());
        // A second back stays on the first page because there is nothing earlier; the forward
        // presses below mirror this at the other end.
        a.findViewById(R.id.bk).performClick();
        assertEquals(first, web.getUrl());
        a.findViewById(R.id.fd).performClick();
        assertEquals("https://example.com/b", web.getUrl());
        a.findViewById(R.id.fd).performClick();
        assertEquals("https://example.com/b", web.getUrl());
        // Back finishes the activity even though the WebView still has the first page behind it.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
