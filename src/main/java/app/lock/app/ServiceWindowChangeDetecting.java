/*
 * Watches window-state changes through the accessibility framework and, when a package stored as
 * locked by DatabaseHelper comes to the front, starts Activity_Navigation_Hidden in a new task
 * with that app's stored name and package. Each qualifying event scans the whole locked-apps
 * cursor. lastPackageName remembers the package just shown, so that app's later windows pass
 * without a second prompt.
 */
package app.lock.app;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.database.Cursor;
import android.view.accessibility.AccessibilityEvent;

import app.lock.app.activities.Activity_Navigation_Hidden;
import app.lock.app.utils.DatabaseHelper;

public class ServiceWindowChangeDetecting extends AccessibilityService {
    DatabaseHelper dbHelper;
    // The locked package the lock screen was last shown for. It passes freely until another
    // package comes to the front.
    String lastPackageName = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Built here rather than in a field initializer because the service's context is attached
        // only after construction.
        dbHelper = new DatabaseHelper(this);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        if (accessibilityEvent.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || accessibilityEvent.getPackageName() == null) {
            return;
        }
        String packageName = accessibilityEvent.getPackageName().toString();
        // The lock screens are this app's own windows.
        if (packageName.equals(getPackageName()) || packageName.equals(lastPackageName)) {
            return;
        }
        // Any other package coming to the front clears the pass, so going back to a locked app
        // later prompts again. The pass is set again below only on a match.
        lastPackageName = "";
        Cursor cursor = dbHelper.getLockedApps();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    if (packageName.equals(cursor.getString(cursor.getColumnIndex("AppLockColumnPackageName")))) {
                        Intent intent = new Intent(this, Activity_Navigation_Hidden.class);
                        // A service has no task of its own, so starting an activity from it needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("APP_NAME", cursor.getString(cursor.getColumnIndex("AppLockColumnName")));
                        intent.putExtra("APP_PACKAGE_NAME", packageName);
                        startActivity(intent);
                        lastPackageName = packageName;
                        break;
                    }
                } while (cursor.moveToNext());
            }
            // Reached after the break on a match as well, so the cursor is closed on every path
            // that opened it.
            cursor.close();
        }
    }

    @Override
    public void onInterrupt() {
    }
}
