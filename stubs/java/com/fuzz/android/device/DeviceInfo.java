// Stand-in for the com.fuzz device library: dp to pixel conversion.
package com.fuzz.android.device;

import android.content.Context;
import android.content.res.Resources;

public class DeviceInfo {

    /** Pixels for dp on the context's screen, e.g. 3dp is 6px on a 2x-density screen. */
    public static int dip(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Pixels for dp on the device's screen. */
    public static int dp(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
