/* Stand-in for the StartApp SDK, which no registry serves: the members the app calls; it loads nothing. */
package com.startapp.android.publish.ads.banner;

import android.view.View;

public interface BannerListener {
    void onReceiveAd(View view);

    void onFailedToReceiveAd(View view);

    void onClick(View view);
}
