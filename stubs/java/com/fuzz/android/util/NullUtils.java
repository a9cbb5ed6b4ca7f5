// Stand-in for the com.fuzz util library: null checks.
package com.fuzz.android.util;

public class NullUtils {

    /** True when any of the objects is null. */
    public static boolean objectNull(Object... objects) {
        for (Object object : objects) {
            if (object == null) {
                return true;
            }
        }
        return false;
    }
}
