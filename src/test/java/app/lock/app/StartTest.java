/*
 * Builds the launcher activity against different stored preferences, reads which screen it starts,
 * and checks that it finishes each time. In the second test the keys are written one after
 * another, so each assertion sees every key stored before it. A PIN alone leads to security
 * question setup, a PIN with a question leads to login, a lock type of pattern leads to pattern
 * setup, and a stored pattern leads to pattern confirmation.
 */
package app.lock.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.lock.app.activities.Activity_Login;
import app.lock.app.activities.Activity_Navigation;
import app.lock.app.activities.Activity_PIN_Setup;
import app.lock.app.activities.Activity_Security_Question_Setup;
import app.lock.app.patternlockactivities.Confirm_Pattern_Activity;
import app.lock.app.patternlockactivities.Set_Pattern_Activity;
import app.lock.app.utils.AppConstants;

// The launcher activity routes by what is stored, then finishes.
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Each call builds a fresh activity, so the route reflects the preferences exactly as they are
     * stored at that moment.
     */
    private static String start() {
        ActivityController<Activity_Navigation> controller = Robolectric.buildActivity(Activity_Navigation.class).setup();
        assertTrue(controller.get().isFinishing());
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    private static void put(String key, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    @Test
    public void firstStartLandsInPinSetup() {
        // With nothing stored yet, no PIN is found, so routing starts PIN setup.
        String next = start();
        System.out.println(Activity_Navigation.class.getSimpleName() + " -> " + next.substring(next.lastIndexOf('.') + 1));
        assertEquals(Activity_PIN_Setup.class.getName(), next);
    }

    @Test
    public void laterStartsRouteByWhatIsStored() {
        put(AppConstants.PIN, "1234");
        assertEquals(Activity_Security_Question_Setup.class.getName(), start());
        put(AppConstants.SECURITY_QUESTION, "What city were you born in?");
        assertEquals(Activity_Login.class.getName(), start());
        put(AppConstants.LOCK_TYPE, "pattern");
        assertEquals(Set_Pattern_Activity.class.getName(), start());
        put(AppConstants.PATTERN, "0-1-2-5");
        assertEquals(Confirm_Pattern_Activity.class.getName(), start());
    }
}
