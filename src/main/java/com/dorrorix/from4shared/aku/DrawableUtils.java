/*
 * Loads a drawable resource with the context's theme, through VectorDrawableCompat below API 21
 * and Resources.getDrawable otherwise, and returns null when the context or its theme is null.
 */
package com.dorrorix.from4shared.aku;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;

public class DrawableUtils {

    public Drawable getDrawable(Context context, Resources res, int icon) {
        if (context != null) {
            Resources.Theme theme = context.getTheme();
            if (theme != null) {
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    return VectorDrawableCompat.create(res, icon, context.getTheme());
                } else {
                    return res.getDrawable(icon, context.getTheme()); // API 21
                }
            }
        }
        return null;
    }
}
