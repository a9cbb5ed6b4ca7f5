// Stand-in for the com.fuzz util library: small string helpers.
package com.fuzz.android.util;

import java.util.List;

public class StringUtils {

    public static boolean stringNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }

    public static boolean stringNotNullOrEmpty(String string) {
        return !stringNullOrEmpty(string);
    }

    /** null gives "". */
    public static String stringSanitize(String string) {
        return string == null ? "" : string;
    }

    public static String join(List<String> strings, String separator) {
        return String.join(separator, strings);
    }

    /** Upper-cases the first letter and lower-cases the rest, e.g. PRETTY gives "Pretty". */
    public static String capitalizeFirstLetter(String string) {
        if (stringNullOrEmpty(string)) {
            return string;
        }
        return string.substring(0, 1).toUpperCase() + string.substring(1).toLowerCase();
    }
}
