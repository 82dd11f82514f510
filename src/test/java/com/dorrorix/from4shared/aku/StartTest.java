/*
 * Tests SplashActivity under Robolectric against Host's servers, with no Host.config call, so the
 * stored keys come from the splash's own requests. A plain launch stops at a dialog, and so does a
 * missing network. A granted permission result leads on to LoginActivity and stores the consumer
 * key and private token. A denied permission result shows a dialog and starts nothing.
 */
package com.dorrorix.from4shared.aku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.dorrorix.from4shared.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void servers() throws Exception {
        Host.servers();
    }

    /**
     * Reads the text of the latest dialog's standard message view, android.R.id.message.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void launchStopsAtTheLicenceCheck() {
        // Without a permission result the flow goes no further than the unauthorized dialog.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unauthorized), dialogMessage());
    }

    @Test
    public void grantedPermissionLeadsThroughPingAndConfigToLogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Request code 112 with one granted result and no permission names.
        splash.onRequestPermissionsResult(112, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        // The ping and config requests run in the background, so the test waits for the next
        // screen to start.
        Host.waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("consumer-key", Host.prefs().getString("consumer_key", null));
        assertEquals("private-token", Host.prefs().getString("pvt_token", null));
    }

    @Test
    public void deniedPermissionShowsItsDialog() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onRequestPermissionsResult(112, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(splash.getString(R.string.permittionerror), dialogMessage());
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }

    @Test
    public void noNetworkShowsNoInternet() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network info the device counts as offline before the splash is built.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.noinet), dialogMessage());
    }
}
