/*
 * Scales a bitmap to the screen width reported by GlobalUtils while keeping its aspect ratio, and
 * returns null when no context was given.
 */
package com.dorrorix.from4shared.aku;

import android.content.Context;
import android.graphics.Bitmap;

public class BitmapScaler {

    private final Context context;

    public BitmapScaler(Context context) {
        this.context = context;
    }

    public Bitmap matchWidth(Bitmap bitmap) {
        Bitmap output = null;

        if (context != null) {
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();

            GlobalUtils globalUtils = new GlobalUtils(context);
            int screenWidth = globalUtils.getScreenWidth();

            // Example: a 1080-wide screen and a 540x300 image give a ratio of 2.0 and a 1080x600
            // result; the int cast truncates any fractional height.
            float ratio = (float) screenWidth / imageWidth;
            int scaleHeight = (int) (imageHeight * ratio);

            output = Bitmap.createScaledBitmap(bitmap, screenWidth, scaleHeight, true);
        }

        return output;
    }

}
