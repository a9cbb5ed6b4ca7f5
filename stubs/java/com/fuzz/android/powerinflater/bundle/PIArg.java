// Stand-in for the com.fuzz PowerInflater library: marks a fragment field loaded from its arguments.
package com.fuzz.android.powerinflater.bundle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The argument key is {@link #argName()}, or the field name when that is empty.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PIArg {
    String argName() default "";

    boolean required() default false;

    boolean nonNull() default false;
}
