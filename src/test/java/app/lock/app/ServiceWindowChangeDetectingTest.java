/*
 * Drives the accessibility service with window-state events and follows the intents it starts
 * through the lock screens. It checks that a locked package is covered, that this app's own
 * windows are let through, and that an unlock lasts only until another package comes forward.
 * setUp stores a PIN and a security question and locks one package before the service is created.
 * Further tests check that Back on the login screen goes home, and that the main screen's dialog
 * leads to accessibility settings until the service is listed as enabled.
 */
package app.lock.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.lock.app.activities.Activity_Login;
import app.lock.app.activities.Activity_Navigation_Hidden;
import app.lock.app.activities.MainActivity;
import app.lock.app.utils.AppConstants;
import app.lock.app.utils.DatabaseHelper;
import app.lock.tm.R;

// A locked app coming to the front is covered by the lock screen until the right PIN is given.
@RunWith(RobolectricTestRunner.class)
public class ServiceWindowChangeDetectingTest {
    private ServiceWindowChangeDetecting service;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(AppConstants.PIN, "1234").putString(AppConstants.SECURITY_QUESTION, "Q?").commit();
        new DatabaseHelper(context).insertLockedApp("Mail", "com.example.mail");
        service = Robolectric.setupService(ServiceWindowChangeDetecting.class);
    }

    /**
     * Sends one TYPE_WINDOW_STATE_CHANGED event for the package and returns the next activity the
     * service started, or null if it started none; reading it removes it from the shadow's queue,
     * so each call sees only its own start.
     */
    private Intent front(String packageName) {
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
        return shadowOf(service).getNextStartedActivity();
    }

    @Test
    public void lockedAppAsksForPinThenPassesUntilAnotherAppCame() throws Exception {
        Intent lock = front("com.example.mail");
        assertEquals(Activity_Navigation_Hidden.class.getName(), lock.getComponent().getClassName());
        // A service has no task of its own, so it needs FLAG_ACTIVITY_NEW_TASK to start an
        // activity.
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Its own task: the unlock returns to the locked app, not to this app's open screens.
        assertNull(service.getPackageManager().getActivityInfo(lock.getComponent(), 0).taskAffinity);
        // The extras carry the label stored in the database and the package, which the lock
        // screens pass along.
        assertEquals("Mail", lock.getStringExtra("APP_NAME"));
        assertEquals("com.example.mail", lock.getStringExtra("APP_PACKAGE_NAME"));

        Activity_Navigation_Hidden navigation = Robolectric.buildActivity(Activity_Navigation_Hidden.class, lock).setup().get();
        Intent loginIntent = shadowOf(navigation).getNextStartedActivity();
        assertEquals(Activity_Login.class.getName(), loginIntent.getComponent().getClassName());
        assertEquals("com.example.mail", loginIntent.getStringExtra("APP_PACKAGE_NAME"));
        // The lock screens belong to this app's package, so their coming forward starts no further
        // lock screen.
        assertNull(front(RuntimeEnvironment.getApplication().getPackageName()));

        Activity_Login login = Robolectric.buildActivity(Activity_Login.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.editTextPin)).setText("1234");
        login.findViewById(R.id.buttonUnlock).performClick();
        assertTrue(login.isFinishing());
        // A correct PIN only finishes the login and starts nothing, so the locked app underneath
        // is shown again.
        assertNull(shadowOf(login).getNextStartedActivity());

        // After the unlock the same package passes once more; a package that is not locked also
        // passes, but it ends the unlock, so mail is locked again on its next return.
        assertNull(front("com.example.mail"));
        assertNull(front("com.example.other"));
        assertNotNull(front("com.example.mail"));
    }

    @Test
    public void backOnTheLockScreenGoesHome() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Login.class).putExtra("APP_PACKAGE_NAME", "com.example.mail");
        Activity_Login login = Robolectric.buildActivity(Activity_Login.class, intent).setup().get();
        // Back starts a CATEGORY_HOME intent and finishes, so leaving the lock screen does not
        // reveal the locked app.
        login.onBackPressed();
        Intent home = shadowOf(login).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(login.isFinishing());
    }

    @Test
    public void accessibilityDialogOpensSettingsUntilServiceIsOn() {
        // Checks the manifest entry: the service answers the accessibility service action and
        // requires BIND_ACCESSIBILITY_SERVICE.
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(new Intent("android.accessibilityservice.AccessibilityService"), 0);
        assertEquals(ServiceWindowChangeDetecting.class.getName(), services.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, services.get(0).serviceInfo.permission);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.layAccessibility).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // Clears the first dialog so that getLatestDialog reports only what the second
        // MainActivity shows.
        ShadowDialog.reset();
        Settings.Secure.putInt(main.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // The enabled list holds colon-separated package/class entries; this app's entry is
        // second, so the check has to look past the first entry.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.example.reader/.Reader:app.lock.tm/app.lock.app.ServiceWindowChangeDetecting");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
