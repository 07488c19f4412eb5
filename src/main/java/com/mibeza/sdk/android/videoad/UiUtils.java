/*
 * Reads sizes from the system display metrics, not an Activity's, and passes exceptions on to
 * AdLog.
 */
package com.mibeza.sdk.android.videoad;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Sizes from the device's display metrics.
 */
public class UiUtils {

    public static float getButtonTextSize() {
        // 14 sp in pixels, for example 28 at density 2 with font scale 1.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, Resources.getSystem().getDisplayMetrics());
    }

    public static float getDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static void logException(Exception e) {
        AdLog.logException(e);
    }
}
