/*
 * Fakes a back camera with id 0 and a front camera with id 1, stores a PIN, and enters a wrong one
 * on the login screen to check the alert photo that gets saved. The first test plants an older
 * file with a known modified time, then expects two files, camera 1 opened, and the planted file
 * shown second with its time formatted. The other tests check that no photo is saved when camera
 * permission is denied and that an empty folder shows the no-alerts message.
 */
package app.lock.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.lock.app.utils.AppConstants;
import app.lock.tm.R;

// A wrong PIN takes a front-camera photo, which Activity_Alerts lists newest first.
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    @Before
    public void setUp() {
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(AppConstants.PIN, "1234").commit();
        // With two cameras, choosing the front one is observable: its id is 1, which tells it
        // apart from the back camera at 0.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
    }

    private static void wrongPin() {
        Activity_Login login = Robolectric.buildActivity(Activity_Login.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextPin)).setText("0000");
        login.findViewById(R.id.buttonUnlock).performClick();
    }

    private static int photoCount() {
        String[] names = Activity_Alerts.getAlertsFolder().list();
        // list() returns null when the folder does not exist yet, which counts here as no photos.
        return names == null ? 0 : names.length;
    }

    @Test
    public void wrongPinTakesPhotoThatIsListedNewestFirst() throws Exception {
        File old = new File(Activity_Alerts.getAlertsFolder(), "1000.jpg");
        old.getParentFile().mkdirs();
        old.createNewFile();
        // 1000000 ms after the epoch is far older than a photo taken now, so this file has to sort
        // last.
        old.setLastModified(1000000L);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        wrongPin();
        assertEquals(2, photoCount());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        Activity_Alerts alerts = Robolectric.buildActivity(Activity_Alerts.class).setup().get();
        assertEquals(View.GONE, alerts.findViewById(R.id.textViewNoAlerts).getVisibility());
        ListView listView = (ListView) alerts.findViewById(R.id.listViewAlerts);
        // Lays out the rows so that getChildAt can read them.
        shadowOf(listView).populateItems();
        assertEquals(2, listView.getAdapter().getCount());
        // Formats with the screen's pattern and the default locale and time zone, so both sides
        // agree wherever the test runs.
        String oldTime = new SimpleDateFormat("dd MMM yyyy, hh:mm:ss a", Locale.getDefault()).format(new Date(1000000L));
        assertEquals(oldTime, ((TextView) listView.getChildAt(1).findViewById(R.id.textViewAlertTime)).getText().toString());
        // Item 1 is the planted file itself, confirming that the older photo comes second.
        assertEquals(old, listView.getAdapter().getItem(1));
    }

    @Test
    public void noPhotoWithoutCameraPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        wrongPin();
        assertEquals(0, photoCount());
    }

    @Test
    public void emptyFolderShowsMessage() {
        Activity_Alerts alerts = Robolectric.buildActivity(Activity_Alerts.class).setup().get();
        assertEquals(View.VISIBLE, alerts.findViewById(R.id.textViewNoAlerts).getVisibility());
        assertEquals(0, ((ListView) alerts.findViewById(R.id.listViewAlerts)).getAdapter().getCount());
    }
}
