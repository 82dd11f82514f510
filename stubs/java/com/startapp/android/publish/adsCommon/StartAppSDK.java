/* Stand-in for the StartApp SDK, which no registry serves: the members the app calls; it loads nothing. */
package com.startapp.android.publish.adsCommon;

import android.app.Activity;

public class StartAppSDK {
    public static void init(Activity activity, String appId, boolean enableReturnAds) {
    }
}
