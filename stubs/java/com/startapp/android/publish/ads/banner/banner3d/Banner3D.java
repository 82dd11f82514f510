/* Stand-in for the StartApp SDK, which no registry serves: the members the app calls; it loads nothing. */
package com.startapp.android.publish.ads.banner.banner3d;

import android.content.Context;
import android.widget.FrameLayout;

import com.startapp.android.publish.ads.banner.BannerListener;

public class Banner3D extends FrameLayout {
    public Banner3D(Context context) {
        super(context);
    }

    public void setBannerListener(BannerListener listener) {
    }
}
