/*
 * Robolectric checks of the ad manager and the exit path. With each ad_active value 0, 1 and 2
 * stored, a list screen must hold exactly one banner of the matching network's class, and a fresh
 * manager must not show an interstitial. The Exit menu item must open the "exit" dialog, whose
 * right button finishes the screen.
 */
package com.dorrorix.from4shared.aku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.Menu;
import android.widget.LinearLayout;

import com.dorrorix.from4shared.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsExitTest {

    @Test
    public void managerUsesTheNetworkThatConfigNames() throws Exception {
        Class<?>[] banners = {com.google.android.gms.ads.AdView.class, com.facebook.ads.AdView.class,
                com.startapp.android.publish.ads.banner.banner3d.Banner3D.class};
        for (int network = 0; network < 3; network++) {
            Host.config(network);
            MusicListActivity screen = Robolectric.buildActivity(MusicListActivity.class).setup().get();
            LinearLayout adView = screen.findViewById(R.id.adView);
            assertEquals(1, adView.getChildCount());
            assertTrue(banners[network].isInstance(adView.getChildAt(0)));
            assertFalse(new AdsManager(screen).showInterstitial());
        }
    }

    @Test
    public void exitMenuOpensTheExitDialogWhoseButtonClosesTheApp() throws Exception {
        Host.config(0);
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Menu.FIRST is the id BaseActivity gives its Exit item.
        assertTrue(shadowOf(screen).clickMenuItem(Menu.FIRST));
        // The dialog fragment is added by a posted transaction, so the main looper runs before the
        // dialog is looked up by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment exit = (DialogFragment) screen.getFragmentManager().findFragmentByTag("exit");
        exit.getDialog().findViewById(R.id.buttonRight).performClick();
        assertTrue(screen.isFinishing());
    }
}
