/* Stand-in for the Google Mobile Ads SDK, which no registry serves: the members the app calls; it loads nothing. */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdLoader {
    public static class Builder {
        public Builder(Context context, String adUnitId) {
        }
    }
}
