// Stand-in for the com.fuzz PowerInflater library: inflates a layout for a target object, fills its
// @PIView fields and binds its @PIMethod / @PIMenuMethod methods by reflection.
package com.fuzz.android.powerinflater.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.fuzz.android.powerinflater.menuitem.PIMenuMethod;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PowerInflater {

    private static final String TAG = "PowerInflater";

    /**
     * Inflates into the target when it is a ViewGroup (and returns it), otherwise returns the
     * unattached root. Then fills the @PIView fields and binds the @PIMethod methods of the target's
     * class and superclasses: setup<Id>(view) is called once, onClick<Id>([view]) becomes the click
     * listener, onCheckedChanged<Id>(button, checked) the checked-change listener.
     */
    public static View inflate(Object target, Context context, int layoutRes) {
        ViewGroup parent = target instanceof ViewGroup ? (ViewGroup) target : null;
        View root = LayoutInflater.from(context).inflate(layoutRes, parent, parent != null);
        List<Class<?>> classes = ownClasses(target);

        // Fields first, so setup methods may use any injected view.
        for (Class<?> c : classes) {
            for (Field field : c.getDeclaredFields()) {
                PIView annotation = field.getAnnotation(PIView.class);
                View view = annotation == null ? null : find(root, context, annotation.id(), field.getName());
                if (view == null) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(target, view);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        for (Class<?> c : classes) {
            for (final Method method : c.getDeclaredMethods()) {
                PIMethod annotation = method.getAnnotation(PIMethod.class);
                if (annotation == null) {
                    continue;
                }
                String name = method.getName();
                String prefix = name.startsWith("setup") ? "setup" : name.startsWith("onClick") ? "onClick"
                        : name.startsWith("onCheckedChanged") ? "onCheckedChanged" : null;
                View view = prefix == null ? null : find(root, context, annotation.id(), idName(name, prefix));
                if (view == null) {
                    continue;
                }
                method.setAccessible(true);
                if (prefix.equals("setup")) {
                    call(method, target, view);
                } else if (prefix.equals("onClick")) {
                    view.setOnClickListener(v -> {
                        if (method.getParameterTypes().length == 0) {
                            call(method, target);
                        } else {
                            call(method, target, v);
                        }
                    });
                } else {
                    ((CompoundButton) view).setOnCheckedChangeListener((button, checked) -> call(method, target, button, checked));
                }
            }
        }
        return root;
    }

    /**
     * Sets each @PIMenuMethod onMenuItemClick<Id>() of the target as the click listener of the menu
     * item R.id.<id>; items without such a method are left alone.
     */
    public static void setNativeOnMenuItemClicks(Object target, Context context, Menu menu) {
        for (Class<?> c : ownClasses(target)) {
            for (final Method method : c.getDeclaredMethods()) {
                if (method.getAnnotation(PIMenuMethod.class) == null || !method.getName().startsWith("onMenuItemClick")) {
                    continue;
                }
                int id = context.getResources().getIdentifier(idName(method.getName(), "onMenuItemClick"), "id", context.getPackageName());
                MenuItem item = id == 0 ? null : menu.findItem(id);
                if (item != null) {
                    method.setAccessible(true);
                    item.setOnMenuItemClickListener(menuItem -> {
                        call(method, target);
                        return true;
                    });
                }
            }
        }
    }

    /* === helpers === */

    /** The target's class and superclasses, up to the framework's. */
    private static List<Class<?>> ownClasses(Object target) {
        List<Class<?>> classes = new ArrayList<>();
        for (Class<?> c = target.getClass(); c != null && c != Object.class && !c.getName().startsWith("android"); c = c.getSuperclass()) {
            classes.add(c);
        }
        return classes;
    }

    /** "setupRestTimerView" with prefix "setup" gives "restTimerView". */
    private static String idName(String methodName, String prefix) {
        String rest = methodName.substring(prefix.length());
        return rest.isEmpty() ? rest : Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
    }

    private static View find(View root, Context context, int id, String name) {
        if (id == 0) {
            id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        }
        View view = id == 0 ? null : root.findViewById(id);
        if (view == null) {
            Log.w(TAG, "No view for " + name + " in " + root);
        }
        return view;
    }

    private static void call(Method method, Object target, Object... args) {
        try {
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
