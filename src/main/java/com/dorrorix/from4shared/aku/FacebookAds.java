/*
 * Shows Facebook banner, interstitial and native ads from placement ids kept in SmartPreferences.
 * The constructor sets everything up only when a stored banner id exists, passing each id through
 * nganjukUtils.smartAds and making one interstitial that later calls share. Banners from setBanner
 * are kept in adViewList so that onDestroy can destroy them. The interstitial is loaded by
 * loadInterstitial, is shown by showInterstitial only after a random draw, and is handed out by
 * fbInt. The native ad is requested by nativeRequest and read back through getNativeView.
 */
package com.dorrorix.from4shared.aku;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.dorrorix.from4shared.R;

import java.util.ArrayList;

import wong.nganjuk.sakti.NganjukUtils;

public class FacebookAds {
    private Context context;
    /**
     * True only when a stored banner id was non-empty; while false, the ids, adViewList and
     * interstitialAd are never assigned and stay null.
     */
    private boolean hasSetup = false;
    private GlobalUtils globalUtils;

    private String banner_id, interstitial_id, native_id;
    private ArrayList<AdView> adViewList;
    private InterstitialAd interstitialAd;
    /**
     * showInterstitial draws randInt(adStart, adFinish) and shows only on a match with adSelected:
     * with 1, 3 and 2, a draw of 2 shows and a draw of 1 or 3 does not.
     */
    private int adStart, adFinish, adSelected;

    private NativeAd nativeAd;
    private View nativeAdView;

    public FacebookAds(Context context) {
        this.context = context;
        globalUtils = new GlobalUtils(context);

        NganjukUtils nganjukUtils = new NganjukUtils(context);

        Resources res = context.getResources();
        SmartPreferences smartPreferences = new SmartPreferences(context);
        String bannerID = smartPreferences.getFbBannerId();

        // The banner id alone decides setup; the interstitial and native ids are read without a
        // check.
        if (bannerID != null && !bannerID.isEmpty()) {
            hasSetup = true;

            banner_id = nganjukUtils.smartAds(bannerID);
            interstitial_id = nganjukUtils.smartAds(smartPreferences.getFbInterstitialId());
            native_id = nganjukUtils.smartAds(smartPreferences.getFbNativeId());
            boolean adtest = res.getBoolean(R.bool.adtest);

            adStart = smartPreferences.getRandomStart();
            adFinish = smartPreferences.getRandomFinish();
            adSelected = smartPreferences.getRandomSelected();

            adViewList = new ArrayList<>();
            // When the adtest resource is true, the fb_test device id is registered as a test
            // device.
            if (adtest) {
                String adtest_fb = res.getString(R.string.fb_test);
                AdSettings.addTestDevice(adtest_fb);
            }

            interstitialAd = new InterstitialAd(context, interstitial_id);
        }
    }

    public boolean getSetup() {
        return hasSetup;
    }

    public void setBanner(LinearLayout adview, AdSize adSize) {
        if (hasSetup) {
            AdView adView = new AdView(context, banner_id, adSize);
            if (adView != null) {
                adview.addView(adView);
                adView.loadAd();

                // Kept so that onDestroy can destroy it with the activity.
                adViewList.add(adView);
            }
        }
    }

    public void onDestroy() {
        if (hasSetup && adViewList.size() > 0) {
            for (int i = 0; i < adViewList.size(); i++) {
                AdView adView = adViewList.get(i);

                if (adView != null) {
                    adView.destroy();
                }
            }

            // Cleared so that a later onDestroy does not destroy the same views again.
            adViewList.clear();
        }
    }

    public void loadInterstitial() {
        if (hasSetup) {
            // Reloading after a dismissal or an error keeps a fresh ad ready for the next
            // showInterstitial.
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    interstitialAd.loadAd();
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    interstitialAd.loadAd();
                }

                @Override
                public void onAdLoaded(Ad ad) {
                }

                @Override
                public void onAdClicked(Ad ad) {
                }
            });

            if (!interstitialAd.isAdLoaded()) {
                interstitialAd.loadAd();
            }
        }
    }

    public boolean showInterstitial() {
        boolean isLoaded = false;

        // With no ad loaded, a load is requested and the call returns false; the random draw
        // happens only for a loaded ad.
        if (interstitialAd.isAdLoaded()) {
            int randInt = globalUtils.randInt(adStart, adFinish);
            Log.i("CHECK", "randInt " + randInt);
            if (randInt == adSelected) {
                try {
                    interstitialAd.show();
                    isLoaded = true;
                } catch (IllegalStateException e) {
                    interstitialAd.loadAd();
                }
            }
        } else {
            interstitialAd.loadAd();
        }

        return isLoaded;
    }

    public void nativeRequest() {
        if (hasSetup) {
            nativeAd = new NativeAd(context, native_id);
            nativeAd.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {

                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // nativeAdView is set only here, so getNativeView returns null until the first
                    // load succeeds, and an error keeps any earlier view.
                    nativeAdView = NativeAdView.render(context, nativeAd, NativeAdView.Type.HEIGHT_300);
                }

                @Override
                public void onAdClicked(Ad ad) {

                }
            });
            nativeAd.loadAd();
        }
    }

    public View getNativeView() {
        return hasSetup ? nativeAdView : null;
    }

    /**
     * The view starts loading but sits in no layout and is not tracked; pass it to addAdViewList
     * so that onDestroy destroys it.
     */
    public AdView fbAdView(AdSize adSize) {
        AdView adView = null;

        if (hasSetup) {
            adView = new AdView(context, banner_id, adSize);
            adView.loadAd();
        }

        return adView;
    }

    public void addAdViewList(AdView adView) {
        if (hasSetup) {
            adViewList.add(adView);
        }
    }

    public InterstitialAd fbInt() {
        InterstitialAd ad = null;

        if (hasSetup) {
            // loadAd is called even if an ad is already loaded and any IllegalStateException is
            // dropped; the shared instance is returned in both cases.
            try {
                interstitialAd.loadAd();
            } catch (IllegalStateException e) {
                // ignore
            }

            ad = interstitialAd;
        }

        return ad;
    }
}
