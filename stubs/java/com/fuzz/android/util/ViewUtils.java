// Stand-in for the com.fuzz util library: view helpers.
package com.fuzz.android.util;

import android.view.View;

public class ViewUtils {

    /** VISIBLE when the condition holds, else GONE. */
    public static void setViewVisibilityWithCondition(boolean condition, View view) {
        view.setVisibility(condition ? View.VISIBLE : View.GONE);
    }
}
