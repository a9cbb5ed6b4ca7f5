/*
 * A single flow test of the settings screen. It waits for the switches to load with push on and
 * metric off, flips both, and waits until the shared `UserSettingsCache` holds the opposite
 * values. It then signs out, checks that the activity is finishing and that its tab menu is
 * emptied, and replays the started intent in a new `SplashActivity`, which must show the fragment
 * tagged `LoginFragment`.
 */
package com.jallafen.android.common.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jallafen.android.common.AppTest;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.activities.SplashActivity;
import com.jallafen.android.common.caches.UserSettingsCache;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTest {

    @Test
    public void settingsSaveSwitchesAndSignOutReturnsToLogin() {
        MainActivity activity = startMain();
        SettingsFragment settings = open(activity, "wtcom://settings");
        CompoundButton push = activity.findViewById(R.id.pushNotificationsSwitchView);
        CompoundButton metric = activity.findViewById(R.id.metricUnitsSwitchView);
        waitUntil("the settings", () -> push.isChecked() && !metric.isChecked());

        push.performClick();
        metric.performClick();
        // Checks the shared cache rather than the switches, so it passes only once both changes
        // are stored there.
        waitUntil("the settings saved", () -> UserSettingsCache.getSharedInstance().getData().isUses_metric()
                && !UserSettingsCache.getSharedInstance().getData().isPush_notifications());

        activity.findViewById(R.id.signOutButtonView).performClick();
        assertTrue(activity.isFinishing());
        waitUntil("the tabs cleared", () -> ((BottomNavigationView) activity.findViewById(R.id.tab_nav_view)).getMenu().size() == 0);
        // The intent that sign-out started is used to build the splash activity, so the test
        // follows the same navigation.
        Intent next = shadowOf(activity).getNextStartedActivity();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        waitUntil("the login screen", () -> splash.getSupportFragmentManager().findFragmentByTag("LoginFragment") != null);
    }
}
