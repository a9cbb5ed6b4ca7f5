// Stand-in for the com.fuzz util library: error logging with a throwable.
package com.fuzz.android.util;

import android.util.Log;

public class FZLog {

    public static void eThrow(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }
}
