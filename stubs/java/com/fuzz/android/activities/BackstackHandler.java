// Stand-in for the com.fuzz activities library: a fragment that may handle the back press itself.
package com.fuzz.android.activities;

public interface BackstackHandler {

    /** Returns true when the press was handled and the back stack must not be popped. */
    boolean onBackPressed();
}
