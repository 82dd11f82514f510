/*
 * Sets up the StartApp ad SDK from values stored in SmartPreferences and provides banner and
 * interstitial helpers. The constructor does all the setup: if a StartApp id is stored, it
 * initialises the SDK, applies the splash and auto-interstitial switches and reads the random
 * range used for interstitials. If no id is stored, hasSetup stays false, and every method then
 * does nothing or returns null. The context passed in must be an Activity, because the constructor
 * casts it.
 */
package com.dorrorix.from4shared.selamanya;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.dorrorix.from4shared.aku.SmartPreferences;
import com.dorrorix.from4shared.aku.GlobalUtils;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.ads.banner.banner3d.Banner3D;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import wong.nganjuk.sakti.NganjukUtils;

public class AdsHelper {
    /**
     * Becomes true only when a non-empty StartApp id is stored; every public method checks it.
     */
    private boolean hasSetup = false;
    private Context context;
    private Activity activity;
    private GlobalUtils globalUtils;
    /**
     * adStart and adFinish bound the random draw, and adSelected is the value that triggers an
     * interstitial.
     */
    private int adStart;
    private int adFinish;
    private int adSelected;
    private View banner3Dview;

    public AdsHelper(Context context) {
        this.context = context;
        this.activity = (Activity) context;
        this.globalUtils = new GlobalUtils(context);
        NganjukUtils nganjukUtils = new NganjukUtils(context);
        SmartPreferences smartPreferences = new SmartPreferences(
                context);

        String startappID = smartPreferences.getStappId();
        if (startappID != null && !startappID.isEmpty()) {
            hasSetup = true;
            // the stored id is turned into the real app id by the native library
            String stapp_id = nganjukUtils.smartAds(startappID);
            boolean stapp_disableSplash = smartPreferences.getStappDisableSplash();
            boolean stapp_disableAutoInterstitial = smartPreferences.getStappDisableAutoInterstitial();
            boolean stapp_enableAutoAd = smartPreferences.getStappEnableAutoAd();
            adStart = smartPreferences.getRandomStart();
            adFinish = smartPreferences.getRandomFinish();
            adSelected = smartPreferences.getRandomSelected();

            StartAppSDK.init(activity, stapp_id, stapp_enableAutoAd);

            if (stapp_disableSplash) {
                StartAppAd.disableSplash();
            }

            if (stapp_disableAutoInterstitial) {
                StartAppAd.disableAutoInterstitial();
            }
        }
    }

    public void setBanner(final LinearLayout adview) {
        if (hasSetup) {
            Banner3D banner3D = new Banner3D(context);
            adview.addView(banner3D);
        }
    }

    // shows an ad only when a random draw hits the configured value
    public boolean showInterstitial() {
        if (hasSetup) {
            // With a range of 1 to 5 and a selected value of 3, an ad shows only on calls where
            // the draw comes out as 3.
            int randInt = globalUtils.randInt(adStart, adFinish);
            Log.i("CHECK", "randInt " + randInt);
            if (randInt == adSelected) {
                StartAppAd.showAd(context);
            }
        }
        return false;
    }

    public void reqBanner3d() {
        if (hasSetup) {
            Banner3D banner3D = new Banner3D(context);
            banner3D.setBannerListener(new BannerListener() {
                @Override
                public void onReceiveAd(View view) {
                    // Stays null until the SDK reports a received ad, so getBanner3D returns null
                    // before then.
                    banner3Dview = view;
                }

                @Override
                public void onFailedToReceiveAd(View view) {
                }

                @Override
                public void onClick(View view) {
                }
            });
        }
    }

    public View getBanner3D(){
        return hasSetup ? banner3Dview : null;
    }

    /**
     * Builds a new banner on each call rather than returning the view kept by reqBanner3d.
     */
    public Banner3D banner3D(){
        return hasSetup ? new Banner3D(context) : null;
    }

    public void showInt() {
        if (hasSetup) {
            StartAppAd.showAd(context);
        }
    }
}
