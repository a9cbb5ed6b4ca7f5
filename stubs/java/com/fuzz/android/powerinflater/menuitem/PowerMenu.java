// Stand-in for the com.fuzz PowerInflater library: binds @PIMenuMethod handlers to a menu.
package com.fuzz.android.powerinflater.menuitem;

import android.app.Activity;
import android.view.Menu;

import com.fuzz.android.powerinflater.view.PowerInflater;

public class PowerMenu {

    /**
     * Same binding as PowerInflater.setNativeOnMenuItemClicks; also used for context menus.
     */
    public static void setOnMenuItemClicks(Object target, Activity activity, Menu menu) {
        PowerInflater.setNativeOnMenuItemClicks(target, activity, menu);
    }
}
