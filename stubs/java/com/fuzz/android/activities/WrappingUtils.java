// Stand-in for the com.fuzz activities library: fragment argument and replace helpers.
package com.fuzz.android.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

public class WrappingUtils {

    public static void setFragmentArguments(Object fragment, Bundle arguments) {
        ((Fragment) fragment).setArguments(arguments);
    }

    /** Replaces the content of containerId with the fragment, optionally on the back stack. */
    public static void replaceFragment(FragmentActivity activity, Object fragment, boolean addToBackStack, int containerId, String tag) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, (Fragment) fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }
}
