/*
 * Robolectric tests for first-run setup and unlocking: PIN setup, then the security question, then
 * the main screen; refusal of empty or mismatched input; PIN login; the forgot-PIN question
 * dialog; and the settings screen's lock type and PIN change. All state lives in the shared
 * preferences file AppConstants.PREFS_NAME, which starts empty in each test, so tests needing a
 * stored PIN call storePinAndQuestion first. nextClass takes the next started intent and gives
 * null when nothing was started, which is how a refused action is detected.
 */
package app.lock.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.lock.app.patternlockactivities.Set_Pattern_Activity;
import app.lock.app.utils.AppConstants;
import app.lock.tm.R;

// PIN setup, security question, PIN login, settings.
@RunWith(RobolectricTestRunner.class)
public class SetupAndUnlockTest {

    private static SharedPreferences prefs() {
        // Same file name and mode as the app, so tests read and write what the activities see.
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String nextClass(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Taking the intent removes it from the queue, so a second call reports only later starts.
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Stores PIN 1234 and a question with its answer synchronously, before any activity is built.
     */
    private static void storePinAndQuestion() {
        prefs().edit().putString(AppConstants.PIN, "1234")
                .putString(AppConstants.SECURITY_QUESTION, "What city were you born in?")
                .putString(AppConstants.SECURITY_ANSWER, "Paris").commit();
    }

    private static Activity_PIN_Setup enterPins(String pin, String confirm) {
        // Each call builds a new activity, so two calls in one test share only the stored
        // preferences.
        Activity_PIN_Setup activity = Robolectric.buildActivity(Activity_PIN_Setup.class).setup().get();
        type(activity, R.id.editText1, pin);
        type(activity, R.id.EditText01, confirm);
        activity.findViewById(R.id.TextView02).performClick();
        return activity;
    }

    @Test
    public void pinThenQuestionThenMainScreen() {
        Activity_PIN_Setup pinSetup = enterPins("1234", "1234");
        assertEquals("1234", prefs().getString(AppConstants.PIN, ""));
        assertTrue(pinSetup.isFinishing());
        assertEquals(Activity_Security_Question_Setup.class.getName(), nextClass(pinSetup));

        Activity_Security_Question_Setup question = Robolectric.buildActivity(Activity_Security_Question_Setup.class).setup().get();
        ((Spinner) question.findViewById(R.id.spinnerQuestion)).setSelection(1);
        // The padded answer is stored trimmed.
        type(question, R.id.editTextAnswer, " Paris ");
        question.findViewById(R.id.buttonSaveQuestion).performClick();
        assertEquals("What city were you born in?", prefs().getString(AppConstants.SECURITY_QUESTION, ""));
        assertEquals("Paris", prefs().getString(AppConstants.SECURITY_ANSWER, ""));
        assertEquals(MainActivity.class.getName(), nextClass(question));
    }

    @Test
    public void pinSetupRefusesEmptyAndDifferentEntries() {
        Activity_PIN_Setup empty = enterPins("", "");
        // A shake animation marks the refused field: the PIN field when empty, the confirm field
        // on a mismatch.
        assertNotNull(empty.findViewById(R.id.editText1).getAnimation());
        Activity_PIN_Setup different = enterPins("1234", "4321");
        assertNotNull(different.findViewById(R.id.EditText01).getAnimation());
        assertFalse(different.isFinishing());
        assertNull(nextClass(different));
        // Neither refused attempt stored a PIN.
        assertFalse(prefs().contains(AppConstants.PIN));
    }

    @Test
    public void questionSetupRefusesEmptyAnswer() {
        Activity_Security_Question_Setup question = Robolectric.buildActivity(Activity_Security_Question_Setup.class).setup().get();
        // Whitespace only counts as empty, in line with the trimming shown above.
        type(question, R.id.editTextAnswer, "   ");
        question.findViewById(R.id.buttonSaveQuestion).performClick();
        assertNotNull(question.findViewById(R.id.editTextAnswer).getAnimation());
        assertFalse(prefs().contains(AppConstants.SECURITY_QUESTION));
        assertFalse(question.isFinishing());
    }

    @Test
    public void loginAcceptsRightPinOnly() {
        storePinAndQuestion();
        Activity_Login login = Robolectric.buildActivity(Activity_Login.class).setup().get();
        type(login, R.id.editTextPin, "9999");
        login.findViewById(R.id.buttonUnlock).performClick();
        assertNotNull(login.findViewById(R.id.editTextPin).getAnimation());
        // A wrong PIN also clears the field.
        assertEquals("", ((EditText) login.findViewById(R.id.editTextPin)).getText().toString());
        assertFalse(login.isFinishing());
        assertNull(nextClass(login));

        type(login, R.id.editTextPin, "1234");
        login.findViewById(R.id.buttonUnlock).performClick();
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), nextClass(login));
    }

    // The forgot-PIN dialog's own view is its answer field.
    private static EditText answerField(AlertDialog dialog) {
        // R.id.custom is the AlertDialog frame holding the view given to it, and its first child
        // is the answer field.
        return (EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
    }

    @Test
    public void forgotPinAsksTheQuestion() {
        storePinAndQuestion();
        Activity_Login login = Robolectric.buildActivity(Activity_Login.class).setup().get();
        login.findViewById(R.id.buttonForgotPin).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("What city were you born in?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        answerField(dialog).setText("Rome");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast is shown after idling the main looper, so it is checked only then.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wrong answer", ShadowToast.getTextOfLatestToast());
        assertNull(nextClass(login));

        login.findViewById(R.id.buttonForgotPin).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A lower-case answer matches the stored one, so the comparison ignores case.
        answerField(dialog).setText("paris");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity_PIN_Setup.class.getName(), nextClass(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void settingsLockTypeAndChangePin() {
        storePinAndQuestion();
        ActivityController<Activity_Settings> controller = Robolectric.buildActivity(Activity_Settings.class).setup();
        Activity_Settings settings = controller.get();
        settings.findViewById(R.id.radioButtonPattern).performClick();
        Intent setPattern = shadowOf(settings).getNextStartedActivity();
        assertEquals(Set_Pattern_Activity.class.getName(), setPattern.getComponent().getClassName());
        // FROM_SETTINGS marks the pattern screen as opened from settings.
        assertTrue(setPattern.getBooleanExtra("FROM_SETTINGS", false));

        // Backing out of Set pattern with nothing drawn keeps the PIN lock.
        Set_Pattern_Activity patternSetup = Robolectric.buildActivity(Set_Pattern_Activity.class, setPattern).setup().get();
        patternSetup.onBackPressed();
        assertTrue(patternSetup.isFinishing());
        // Pausing and resuming makes settings read the lock type again, which is still PIN.
        controller.pause().resume();
        assertTrue(((RadioButton) settings.findViewById(R.id.radioButtonPin)).isChecked());
        // With the lock type still PIN, the start entry routes to login, and the stored PIN opens
        // the main screen.
        Activity_Navigation start = Robolectric.buildActivity(Activity_Navigation.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(Activity_Login.class.getName(), next.getComponent().getClassName());
        Activity_Login login = Robolectric.buildActivity(Activity_Login.class, next).setup().get();
        type(login, R.id.editTextPin, "1234");
        login.findViewById(R.id.buttonUnlock).performClick();
        assertEquals(MainActivity.class.getName(), nextClass(login));

        settings.findViewById(R.id.buttonChangePin).performClick();
        Intent change = shadowOf(settings).getNextStartedActivity();
        assertEquals(Activity_PIN_Change.class.getName(), change.getComponent().getClassName());
        Activity_PIN_Change pinChange = Robolectric.buildActivity(Activity_PIN_Change.class, change).setup().get();
        type(pinChange, R.id.editText1, "5678");
        type(pinChange, R.id.EditText01, "5678");
        pinChange.findViewById(R.id.TextView02).performClick();
        assertTrue(pinChange.isFinishing());
        // The new PIN replaces 1234 in the preferences.
        assertEquals("5678", prefs().getString(AppConstants.PIN, ""));
    }
}
