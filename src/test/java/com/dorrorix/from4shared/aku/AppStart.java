/*
 * Takes the package manager's first MAIN/LAUNCHER match in the app's package, so the test follows
 * the manifest instead of naming a class. It starts the local servers first and asserts nothing
 * about the output it prints.
 */
package com.dorrorix.from4shared.aku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of a start (README: mvn -q test -Dtest=AppStart): launches the manifest's
 * launcher activity as the launcher does and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void launch() throws Exception {
        Host.servers();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws IndexOutOfBoundsException if the manifest declares no launcher activity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        // The condition is already true, so the wait loop is skipped and this only runs the main
        // looper once, letting the work posted so far run.
        Host.waitUntil(() -> true);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", title \"" + activity.getTitle() + "\"");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Dialog: " + message.getText());
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A null next intent means the first screen started no other activity.
        if (next != null) {
            System.out.println("Next screen: " + next.getComponent().getShortClassName());
        }
    }
}
