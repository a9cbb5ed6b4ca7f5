// Stand-in for the com.fuzz util library: class names and reflective instances.
package com.fuzz.android.util;

public class ClassUtil {

    /** The fully qualified name, loadable again with Class.forName. */
    public static String getPackageClassName(Class klass) {
        return klass.getName();
    }

    /** A new instance from the public no-arg constructor, or null when it cannot be made. */
    public static Object getPackageClassInstance(Class klass) {
        try {
            return klass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            FZLog.eThrow("ClassUtil", e);
            return null;
        }
    }
}
