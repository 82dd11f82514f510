/* Stand-in for the Facebook Audience Network SDK, which no registry serves: the members the app calls; it loads nothing. */
package com.facebook.ads;

import android.content.Context;

public class NativeAd implements Ad {
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd() {
    }
}
