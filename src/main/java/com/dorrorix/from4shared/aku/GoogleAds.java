/*
 * Wraps the Google Mobile Ads SDK around ad unit IDs kept in SmartPreferences. The constructor
 * reads those IDs and passes each through NganjukUtils.smartAds, then initialises the SDK. It
 * builds one shared banner view, interstitial, native loader builder and native express view, all
 * of which reuse a single AdRequest. Setup happens only when a stored app ID is non-empty, and
 * hasSetup records this; every public method checks it and otherwise does nothing or returns null
 * or false, since the ad objects stay null. showInterstitial shows an ad only when a random draw
 * matches a stored value.
 */
package com.dorrorix.from4shared.aku;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoOptions;
import com.dorrorix.from4shared.R;

import wong.nganjuk.sakti.NganjukUtils;

public class GoogleAds {

    private final Context context;
    private AdView adView;
    /**
     * Kept so bannerList can create extra banner views for the same unit.
     */
    private String bannerID;
    private NativeExpressAdView nativeExpressAdView;
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;
    private GlobalUtils globalUtils;
    private AdLoader.Builder builder;
    /**
     * Range bounds and winning value for the random draw in showInterstitial; SmartPreferences
     * seeds them as 1, 3 and 2.
     */
    private int adStart;
    private int adFinish;
    private int adSelected;
    /**
     * True only after the constructor found a non-empty app ID and built every ad object; it
     * guards all public methods against the null fields left otherwise.
     */
    private boolean hasSetup = false;

    public GoogleAds(Context context) {
        this.context = context;

        //Registration Google
        globalUtils = new GlobalUtils(context);
        NganjukUtils nganjukUtils = new NganjukUtils(context);
        SmartPreferences smartPreferences = new SmartPreferences(context);
        Resources res = context.getResources();

        String getAppId = smartPreferences.getGoogleAppId();
        // SmartPreferences seeds this key with an empty string, so an empty value means no config
        // has been stored yet and no ads get set up.
        if ((getAppId != null) && (!getAppId.isEmpty())) {

            hasSetup = true;

            String appId = nganjukUtils.smartAds(getAppId);
            bannerID = nganjukUtils.smartAds(smartPreferences.getGoogleBannerId());
            String interstitialID = nganjukUtils.smartAds(smartPreferences.getGoogleInterstitialId());
            String nativeId = nganjukUtils.smartAds(smartPreferences.getGoogleNativeId());

            // When this resource flag is true, the one shared request names the admob_test device
            // so it receives test ads for every format below.
            boolean adtest = res.getBoolean(R.bool.adtest);
            final String adtest_id = res.getString(R.string.admob_test);

            adStart = smartPreferences.getRandomStart();
            adFinish = smartPreferences.getRandomFinish();
            adSelected = smartPreferences.getRandomSelected();

            //Global Ad Unit
            MobileAds.initialize(context, appId);

            if (adtest) {
                adRequest = new AdRequest.Builder().addTestDevice(adtest_id).build();
            } else {
                adRequest = new AdRequest.Builder().build();
            }

            //BannerView
            adView = new AdView(context);
            adView.setAdUnitId(bannerID);

            //Interstitial
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(interstitialID);

            //Native Builder
            builder = new AdLoader.Builder(context, nativeId);

            //Native ExpressAdView
            nativeExpressAdView = new NativeExpressAdView(context);
            nativeExpressAdView.setAdUnitId(nativeId);
        }
    }

    /**
     * Sets the shared native express view to a medium rectangle with muted video, attaches a
     * listener and starts loading; callers fetch the view through getNative to place it, and
     * calling again reloads that same view.
     */
    public void nativeExpressAdView() {
        if (hasSetup) {
            nativeExpressAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);

            final VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
            nativeExpressAdView.setVideoOptions(videoOptions);

            // Each override only calls super, so ad events trigger nothing extra here.
            nativeExpressAdView.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            });

            nativeExpressAdView.loadAd(adRequest);
        }
    }

    /**
     * Returns the single shared native view, or null when setup did not happen.
     */
    public NativeExpressAdView getNative() {
        if (hasSetup) {
            return nativeExpressAdView;
        } else {
            return null;
        }
    }


    public boolean getSetup() {
        return hasSetup;
    }


    public AdRequest adRequest() {
        if (hasSetup) {
            return adRequest;
        } else {
            return null;
        }
    }

    /**
     * Hands out the one builder created for the native ID, so callers configuring it share its
     * state.
     */
    public AdLoader.Builder builder() {
        if (hasSetup) {
            return builder;
        } else {
            return null;
        }
    }


    //Banner
    public void setBanner(LinearLayout adview, AdSize adSize) {
        // Sizes, loads and attaches the one shared adView, unlike bannerList, which makes a new
        // view per call.
        if (hasSetup) {
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
            adview.addView(adView);
        }
    }

    //Banner List
    public void bannerList(LinearLayout adview, AdSize adSize) {
        if (hasSetup) {

            // A fresh AdView per call, so several list rows can each hold their own banner for
            // bannerID.
            final AdView adViewList = new AdView(context);
            adViewList.setAdUnitId(bannerID);
            adViewList.setAdSize(adSize);
            adViewList.loadAd(adRequest);
            adview.addView(adViewList);
        }
    }

    //Load Interstitial
    public void loadInterstitial() {
        if (hasSetup) {
            // Skips the request when an ad is already loaded, so a ready interstitial is not
            // replaced.
            if (!interstitialAd.isLoaded()) {
                interstitialAd.loadAd(adRequest);
            }
        }
    }

    //Show Interstitial
    public boolean showInterstitial() {
        if (hasSetup) {
            boolean booleanCheck = false;
            if (interstitialAd.isLoaded()) {

                // The draw comes from globalUtils.randInt between adStart and adFinish, and the ad
                // shows only when it equals adSelected; with defaults 1, 3 and 2, only a draw of 2
                // shows it.
                int randInt = globalUtils.randInt(adStart, adFinish);
                Log.i("CHECK", "randInt " + randInt);
                if (randInt == adSelected) {
                    interstitialAd.show();
                    // Starts loading the next ad right after showing, so a later call can find one
                    // ready.
                    interstitialAd.loadAd(adRequest);
                    booleanCheck = true;
                }

            } else {
                //Requesting interstitial
                interstitialAd.loadAd(adRequest);
            }
            // True only when an ad was actually shown; a missed draw or a not-yet-loaded ad gives
            // false.
            return booleanCheck;
        }
        return false;
    }

    //AdMob AdView
    public AdView admobAdView(AdSize adSize) {
        // Loads the same shared adView used by setBanner and returns it for the caller to place.
        if (hasSetup) {
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
            return adView;
        } else {
            return null;
        }
    }

    //Admob Interstitial
    public InterstitialAd admobInt() {
        if (hasSetup) {
            // Starts a new load on every call, even when an ad is already loaded, then returns the
            // shared interstitial.
            interstitialAd.loadAd(adRequest);
            return interstitialAd;
        } else {
            return null;
        }
    }
}
