/*
 * Drives the pattern lock screens under Robolectric by feeding touch events to the PatternView,
 * then checking the prompt text, toasts, stored preferences and started activities. draw turns
 * cell numbers 0 to 8 into one continuous finger stroke. prefs reads the same preference file the
 * screens write, and info reads the prompt under the grid. Setting a pattern needs two matching
 * draws before the cell list is saved as a dash-joined string. Confirming compares a single draw
 * with that saved string.
 */
package app.lock.app.patternlockactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.lock.app.activities.MainActivity;
import app.lock.app.utils.AppConstants;
import app.lock.tm.R;

// The pattern is drawn with the finger on the 3x3 grid, twice to set it, once to unlock.
@RunWith(RobolectricTestRunner.class)
public class PatternTest {

    /**
     * Each test starts from an empty preference file, so the contains() checks show whether a
     * screen wrote a key at all.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Touches down on the first cell, moves over the others in order and lifts the finger.
    private static void draw(Activity activity, int... cells) {
        PatternView view = (PatternView) activity.findViewById(R.id.patternView);
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // Cells are numbered row by row: cell % 3 is the column and cell / 3 is the row, and
            // (2k+1)/6 of the size is the centre of third k. For cell 5 that gives column 2 and
            // row 1, so x is 5/6 of the width and y is 3/6 of the height.
            float x = view.getWidth() * (cells[i] % 3 * 2 + 1) / 6f;
            float y = view.getHeight() * (cells[i] / 3 * 2 + 1) / 6f;
            // Only the first point is a DOWN. The rest are MOVEs that share the same down time,
            // each one millisecond later, so the view receives one unbroken stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, x, y, 0));
            // The UP lands at the last cell's centre one millisecond after the last move and
            // closes the stroke.
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(time, time + i + 1, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    private static String info(Activity activity) {
        return ((TextView) activity.findViewById(R.id.textViewPatternInfo)).getText().toString();
    }

    @Test
    public void drawnTwiceIsStoredAndOpensMainScreen() {
        Set_Pattern_Activity activity = Robolectric.buildActivity(Set_Pattern_Activity.class).setup().get();
        draw(activity, 0, 1, 2, 5, 8);
        // After the first draw nothing is stored yet, and the prompt asks for the same pattern
        // again.
        assertEquals("Draw the pattern again to confirm", info(activity));
        draw(activity, 0, 1, 2, 5, 8);
        // The saved value joins the cell numbers with dashes, in drawing order.
        assertEquals("0-1-2-5-8", prefs().getString(AppConstants.PATTERN, ""));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void setRefusesDifferentPatterns() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Set_Pattern_Activity.class)
                .putExtra("FROM_SETTINGS", true).putExtra(AppConstants.LOCK_TYPE, true);
        Set_Pattern_Activity activity = Robolectric.buildActivity(Set_Pattern_Activity.class, intent).setup().get();
        draw(activity, 0, 4, 8, 7);
        draw(activity, 0, 4, 8, 5);
        assertEquals("The patterns do not match. Draw an unlock pattern", info(activity));
        // A mismatch writes neither key, and the next two draws start a fresh attempt.
        assertFalse(prefs().contains(AppConstants.PATTERN));
        assertFalse(prefs().contains(AppConstants.LOCK_TYPE));
        // Chosen as the lock type in the settings, a saved pattern becomes it and goes back there.
        draw(activity, 6, 4, 2, 1);
        draw(activity, 6, 4, 2, 1);
        assertEquals("6-4-2-1", prefs().getString(AppConstants.PATTERN, ""));
        assertEquals("pattern", prefs().getString(AppConstants.LOCK_TYPE, ""));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void confirmUnlocksOnMatchOnly() {
        // commit() writes synchronously before the screen is built, so the pattern is stored
        // before the screen can read it.
        prefs().edit().putString(AppConstants.PATTERN, "0-1-2-5").commit();
        Confirm_Pattern_Activity activity = Robolectric.buildActivity(Confirm_Pattern_Activity.class).setup().get();
        draw(activity, 0, 1, 2, 4);
        assertEquals("Wrong pattern", ShadowToast.getTextOfLatestToast());
        // A wrong draw only toasts: the screen stays open and starts nothing.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        draw(activity, 0, 1, 2, 5);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
