/*
 * Routes each ad request to one of three ad networks, chosen once at construction by the adActive
 * value read from SmartPreferences: 0 for the GoogleAds wrapper, 1 for FacebookAds and 2 for
 * AdsHelper. All three wrappers are built up front whichever network is chosen. Each switch-based
 * method branches on the stored value, so a changed preference only takes effect in a new
 * AdsManager. Any other value makes those methods do nothing, and showInterstitial then returns
 * false. fbBanner ignores adActive and instead tries the networks in a fixed order based on their
 * setup state.
 */
package com.dorrorix.from4shared.aku;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.dorrorix.from4shared.selamanya.AdsHelper;

public class AdsManager {

    private GoogleAds googleLibs;
    private FacebookAds facebookLibs;
    private AdsHelper startAppLibs;
    private NativeExpressAdView nativeExpressAdView;
    private Context context;
    /**
     * Network selector copied once from preferences in the constructor; every switch below reads
     * this copy, not the live preference.
     */
    private int adActive;

    public AdsManager(Context context) {

        this.context = context;
        SmartPreferences smartPreferences = new SmartPreferences(context);
        adActive = smartPreferences.getAdActive();

        //Load Network
        facebookLibs = new FacebookAds(context);
        googleLibs = new GoogleAds(context);
        startAppLibs = new AdsHelper(context);
    }

    //Native
    public void requestNative() {
        switch (adActive) {
            case 0:    //Google
                googleLibs.nativeExpressAdView();
                break;
            case 1:    //Facebook
                facebookLibs.nativeRequest();
                break;
            case 2:    //StartApp
                startAppLibs.reqBanner3d();
                break;
        }
    }

    //GoogleAds Libs
    public GoogleAds getGoogleLibs() {
        return googleLibs;
    }

    //Facebook Libs
    public FacebookAds getFacebookLibs() {
        return facebookLibs;
    }

    //StartApp Libs
    public AdsHelper getStartAppLibs() {
        return startAppLibs;
    }

    //Get Ads Active
    public int getAdActive() {
        return adActive;
    }

    //Banner50
    public void banner50(LinearLayout adView) {
        // Sizes here are fixed (Google smart banner, Facebook 50-high banner); only this entry
        // point picks them, the others take sizes from the caller.
        switch (adActive) {
            case 0:    //Google
                googleLibs.setBanner(adView, AdSize.SMART_BANNER);
                break;
            case 1:    //Facebook
                facebookLibs.setBanner(adView, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
                break;
            case 2:    //StartApp
                startAppLibs.setBanner(adView);
                break;
        }
    }

    //Banner250
    public void banner250(LinearLayout adView, AdSize admobAdsize, com.facebook.ads.AdSize fbAdSize) {

        // Same branches as bannerList: Google goes through bannerList, not setBanner, with the
        // AdMob size, and Facebook takes the caller's Facebook size.
        switch (adActive) {
            case 0:    //Google
                googleLibs.bannerList(adView, admobAdsize);
                break;
            case 1:    //Facebook
                facebookLibs.setBanner(adView, fbAdSize);
                break;
            case 2:    //StartApp
                startAppLibs.setBanner(adView);
                break;
        }
    }

    //BannerList
    public void bannerList(LinearLayout adView, AdSize adSize, com.facebook.ads.AdSize fbadSize) {
        switch (adActive) {
            case 0:    //Google
                googleLibs.bannerList(adView, adSize);
                break;
            case 1:    //Facebook
                facebookLibs.setBanner(adView, fbadSize);
                break;
            case 2:    //StartApp
                startAppLibs.setBanner(adView);
                break;
        }
    }

    public void loadInterstitial() {
        // Only Google and Facebook have a load step; with adActive 2 this does nothing, while
        // showInterstitial still asks AdsHelper to show one.
        switch (adActive) {
            case 0:    //Google
                googleLibs.loadInterstitial();
                break;
            case 1:    //Facebook
                facebookLibs.loadInterstitial();
                break;
        }
    }

    public boolean showInterstitial() {

        // Stays false when adActive matches no branch, so an unknown selector reads as nothing
        // shown.
        boolean showInt = false;
        switch (adActive) {
            case 0:    //Google
                showInt = googleLibs.showInterstitial();
                break;
            case 1:    //Facebook
                showInt = facebookLibs.showInterstitial();
                break;
            case 2:    //StartApp
                showInt = startAppLibs.showInterstitial();
                break;
        }
        return showInt;
    }


    //Facebook banner, falling back to Google, then StartApp
    public void fbBanner(LinearLayout adView, AdSize adSize, com.facebook.ads.AdSize fbadSize) {
        // Example: Facebook not set up but Google is, so Google gets a bannerList with adSize; if
        // neither is set up, AdsHelper shows its banner, which takes no size.
        if (facebookLibs.getSetup()) {
            facebookLibs.setBanner(adView, fbadSize);
        } else if (googleLibs.getSetup()) {
            googleLibs.bannerList(adView, adSize);
        } else {
            startAppLibs.setBanner(adView);
        }
    }

    public void fbDestroy() {
        // Forwarded to the Facebook wrapper whatever adActive is.
        facebookLibs.onDestroy();
    }
}
