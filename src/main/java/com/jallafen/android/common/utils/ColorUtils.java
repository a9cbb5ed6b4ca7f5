package com.jallafen.android.common.utils;

import android.graphics.Color;

/**
 * Colour arithmetic.
 */
public class ColorUtils {

    /**
     * Lowers each of red, green and blue by delta (not below 0) and keeps alpha.
     */
    public static int darkerColorWithDelta(int color, int delta) {
        // For example, delta 20 on rgb(10, 100, 200) gives rgb(0, 80, 180).
        return Color.argb(Color.alpha(color),
                Math.max(Color.red(color) - delta, 0),
                Math.max(Color.green(color) - delta, 0),
                Math.max(Color.blue(color) - delta, 0));
    }
}
