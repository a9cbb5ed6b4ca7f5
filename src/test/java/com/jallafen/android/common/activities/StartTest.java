package com.jallafen.android.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jallafen.android.common.AppTest;
import com.jallafen.android.common.fragments.splash.LoginFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class StartTest extends AppTest {

    @Test
    public void splashShowsLoginWhenSignedOut() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("LoginFragment"));
    }

    @Test
    public void splashOpensMainWhenSignedIn() {
        signIn();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitUntil("tabs", () -> main.findViewById(com.jallafen.android.common.R.id.tab_nav_view) != null
                && ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(com.jallafen.android.common.R.id.tab_nav_view)).getMenu().size() > 0);
    }
}
