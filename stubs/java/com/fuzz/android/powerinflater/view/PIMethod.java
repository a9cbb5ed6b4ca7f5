// Stand-in for the com.fuzz PowerInflater library: marks a setup/onClick/onCheckedChanged method of a view.
package com.fuzz.android.powerinflater.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The view is found by {@link #id()}, or when that is 0 by the id named after the method's
 * prefix (setup, onClick, onCheckedChanged) with its first letter lower-cased.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PIMethod {
    int id() default 0;
}
