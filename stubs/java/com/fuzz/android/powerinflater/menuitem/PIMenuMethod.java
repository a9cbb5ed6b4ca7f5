// Stand-in for the com.fuzz PowerInflater library: marks an onMenuItemClick<Id>() handler.
package com.fuzz.android.powerinflater.menuitem;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * onMenuItemClick<Id>() runs when the menu item R.id.<id> (first letter lower-cased) is clicked.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PIMenuMethod {
}
