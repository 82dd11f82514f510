/* Stand-in for the Facebook Audience Network SDK, which no registry serves: the members the app calls; it loads nothing. */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void loadAd() {
    }

    public boolean show() {
        return false;
    }
}
