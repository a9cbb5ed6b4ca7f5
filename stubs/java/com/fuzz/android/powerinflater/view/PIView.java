// Stand-in for the com.fuzz PowerInflater library: marks a field PowerInflater fills with a view.
package com.fuzz.android.powerinflater.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The view is found by {@link #id()}, or when that is 0 by the id named like the field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PIView {
    int id() default 0;
}
