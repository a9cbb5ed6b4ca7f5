package com.jallafen.android.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jallafen.android.common.AppTest;
import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.account.DebugFragmentLegacy;
import com.jallafen.android.common.fragments.account.ProfileFragment;
import com.jallafen.android.common.fragments.dashboard.DashboardFragment;
import com.jallafen.android.common.fragments.groups.GroupsFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.services.Alarm;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.NavigationMediator;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.time.Duration;
import java.util.List;

/**
 * Exercises MainActivity's navigation after startMain has signed in. It covers the bottom tabs and
 * drawer built from Settings, the back stack each tab keeps, the drawer header's actions, the
 * order in which back is handled, the rest timer's alert, and sign-out returning to
 * SplashActivity. Screens are checked through the fragment in nav_host_fragment. Each step waits
 * with waitUntil, because fragment transactions and server replies arrive on the looper. The
 * helper settle lets a drawer animation finish, and webView finds a page's WebView inside a
 * fragment's view.
 */
public class MainActivityTest extends AppTest {

    @Test
    public void tabsAndDrawerComeFromTheSettings() {
        MainActivity main = startMain();
        BottomNavigationView tabView = main.findViewById(R.id.tab_nav_view);
        List<Settings.MenuItem> tabs = Settings.getInstance().getTabs();
        // Fixed at five for the server's settings; the loop then compares each settings tab with
        // the menu item at the same position.
        assertEquals(5, tabView.getMenu().size());
        for (int i = 0; i < tabs.size(); i++) {
            assertEquals(tabs.get(i).getName(), tabView.getMenu().getItem(i).getTitle().toString());
            assertNotNull(tabView.getMenu().getItem(i).getIcon());
            // The test relies on menu item ids equal to their positions, so selecting id i picks
            // the tab at index i.
            tabView.setSelectedItemId(i);
            // Resolving the tab's URL creates a throwaway fragment, used only to learn the class
            // the tab's root should have.
            Class<?> root = NavigationMediator.fragmentForUrl(tabs.get(i).getUrl(), true).getClass();
            waitUntil("tab " + i, () -> root.isInstance(currentFragment(main)));
        }

        // A tab keeps its stack while another is shown; re-selecting it pops to its root.
        tabView.setSelectedItemId(0);
        // Pushes Groups onto tab 0's stack, above its Dashboard root.
        GroupsFragment groups = open(main, "wtcom://groups");
        tabView.setSelectedItemId(1);
        waitUntil("tab 1", () -> !(currentFragment(main) instanceof GroupsFragment));
        tabView.setSelectedItemId(0);
        // The same GroupsFragment instance comes back, which shows that tab 0's stack was kept
        // through the switch.
        waitUntil("the kept screen", () -> currentFragment(main) == groups);
        // Selecting the tab that is already shown pops it to its root, DashboardFragment.
        tabView.setSelectedItemId(0);
        waitUntil("the root", () -> currentFragment(main) instanceof DashboardFragment);
        // A screen without a title of its own shows none left over from the one before.
        open(main, "wtcom://plan-workouts/101");
        tabView.setSelectedItemId(0);
        waitUntil("the root again", () -> currentFragment(main) instanceof DashboardFragment);
        // After popping back from the workout screen, the toolbar is expected to show app_name.
        assertEquals(main.getString(R.string.app_name), ((TextView) main.findViewById(R.id.main_toolbar_title_text_view)).getText().toString());

        // The drawer lists the settings' menu, with the unread count on the messages entry.
        NavigationView drawerView = main.findViewById(R.id.drawer_nav_view);
        Menu menu = drawerView.getMenu();
        // The drawer has one item per main-menu entry of the settings, in order: item 1 is Groups
        // and item 2 is messages.
        assertEquals(Settings.getInstance().getMainMenu().size(), menu.size());
        assertEquals("Groups", menu.getItem(1).getTitle().toString());
        waitUntil("the badge", () -> menu.getItem(2).getActionView().findViewById(R.id.countWrapperView).getVisibility() == View.VISIBLE);
        assertEquals("2", ((TextView) menu.getItem(2).getActionView().findViewById(R.id.countTextView)).getText().toString());
        // Entries other than messages keep their badge hidden.
        assertEquals(View.GONE, menu.getItem(1).getActionView().findViewById(R.id.countWrapperView).getVisibility());
        // Drawer item ids are also positions, so id 1 runs the Groups entry, with no flags.
        menu.performIdentifierAction(1, 0);
        waitUntil("groups", () -> currentFragment(main) instanceof GroupsFragment);

        // The drawer header: close, profile (fullscreen), debug on a long press.
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        View header = drawerView.getHeaderView(0);
        drawer.openDrawer(GravityCompat.START, false);
        header.findViewById(R.id.closeButtonView).performClick();
        // Lets the close animation run to its end before the drawer's state is read.
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        header.findViewById(R.id.userView).performClick();
        waitUntil("the profile", () -> currentFragment(main) instanceof ProfileFragment);
        // Profile opens fullscreen, so the tab bar is hidden.
        assertEquals(View.GONE, tabView.getVisibility());
        // A long press on the same header view opens the debug screen.
        header.findViewById(R.id.userView).performLongClick();
        waitUntil("debug", () -> currentFragment(main) instanceof DebugFragmentLegacy);
    }

    @Test
    public void backClosesTheDrawerThenWalksWebHistoryTheScreenAndTheStack() {
        MainActivity main = startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back only closes it and leaves the Dashboard screen current.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(currentFragment(main) instanceof DashboardFragment);

        // The web tab's page steps back through its history before anything else.
        BottomNavigationView tabView = main.findViewById(R.id.tab_nav_view);
        // Tab 3 holds a WebFragment.
        tabView.setSelectedItemId(3);
        waitUntil("the web tab", () -> currentFragment(main) instanceof WebFragment && currentFragment(main).getView() != null);
        WebFragment web = (WebFragment) currentFragment(main);
        WebView page = webView(web.getView());
        // Robolectric's WebView keeps no real history, so two entries are pushed to give the page
        // a step to go back to.
        shadowOf(page).pushEntryToHistory(page.getUrl());
        shadowOf(page).pushEntryToHistory(server.baseUrl() + "/pages/help");
        assertTrue(web.canGoBack());
        main.onBackPressed();
        // Back called goBack on the page exactly once, and the same fragment stays current instead
        // of being popped.
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertSame(web, currentFragment(main));

        // A screen's own handler comes before the pop: logging offers to save the workout.
        tabView.setSelectedItemId(0);
        LogWorkoutFragment log = open(main, "wtcom://plan-workouts/101/log");
        StickyListHeadersListView list = log.getView().findViewById(R.id.listView);
        // The workout has to be loaded first, so that back has something to offer to save.
        waitUntil("the workout", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        main.onBackPressed();
        // Back showed the save-workout alert and did not pop the screen.
        assertEquals(main.getString(R.string.save_workout_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertSame(log, currentFragment(main));

        // Then the stack pops (Up has no nav graph to use), and at its root the system's back closes the app.
        open(main, "wtcom://groups");
        // onSupportNavigateUp returns false, so it pops nothing; back does the pop on the next
        // line.
        assertFalse(main.onSupportNavigateUp());
        main.onBackPressed();
        // Popping Groups leaves the LogWorkoutFragment under it current.
        waitUntil("the pop", () -> currentFragment(main) == log);
        tabView.setSelectedItemId(0);
        waitUntil("the root", () -> currentFragment(main) instanceof DashboardFragment);
        main.onBackPressed();
        // At the tab's root with nothing left to pop, back finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void restTimerAlertsAndSignOutRebuildsTheTabs() {
        MainActivity main = startMain();
        // 100 ms of looper time is enough for this timer to fire; its label, Rest, appears inside
        // the alert's message.
        Alarm.getInstance().arm(10L, "Rest");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Your Rest timer is done!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(main.getString(R.string.rest_timer_finished_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        BottomNavigationView tabView = main.findViewById(R.id.tab_nav_view);
        // Tab 4 is the settings screen; the wait needs its sign-out button as well as its view.
        tabView.setSelectedItemId(4);
        waitUntil("settings", () -> currentFragment(main) != null && currentFragment(main).getView() != null
                && currentFragment(main).getView().findViewById(R.id.signOutButtonView) != null);
        currentFragment(main).getView().findViewById(R.id.signOutButtonView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sign-out empties the tab menu, starts SplashActivity and finishes MainActivity.
        assertEquals(0, tabView.getMenu().size());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        // Only idle() runs, with no time advanced, so the intent from sign-out shows the login
        // form without the splash pause.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(splash.getSupportFragmentManager().findFragmentByTag("LoginFragment"));
    }

    /** Lets the drawer slide, drawing its frames as the host would. */
    private static void settle(DrawerLayout drawer) {
        // 60 frames of 16 ms come to about 0.96 s of looper time; computeScroll moves the drawer a
        // step each frame, as drawing would.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    /**
     * Depth-first search that returns the first WebView it finds, or null if the tree has none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
