package com.jallafen.android.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.jallafen.android.common.AppTest;
import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.WebFragmentTest;
import com.jallafen.android.common.fragments.groups.GroupsFragment;
import com.jallafen.android.common.services.Inbox;
import com.jallafen.android.common.views.AppWebView;
import com.jallafen.android.common.views.WebModalView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InboxAndLinksTest extends AppTest {

    @Test
    public void forcedAlertShowsOnceAndInboxReachesTheDrawer() throws Exception {
        signIn();
        // Waits for the inbox before MainActivity is built, so the badge has its expected count of
        // 2 to show later.
        waitUntil("the inbox", () -> Inbox.getInstance().getUnreadCount() == 2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebModalView modal = activity.findViewById(R.id.modal_view);
        // The modal's first child is taken to be its web view; the cast fails otherwise.
        AppWebView page = (AppWebView) modal.getChildAt(0);
        waitUntil("the alert page", () -> shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(server.baseUrl() + "/pages/whats-new?chrome=false&auth_token="));
        // Robolectric's WebView loads nothing, so the page-finished callback is invoked by hand;
        // the modal is expected to be visible after it.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, modal.getVisibility());

        // Loads about:blank first, so the check after the close shows that closing loads no other
        // URL over it.
        page.loadUrl("about:blank");
        // Posts a close message as if it came from the page; the idle call then runs whatever the
        // handler posts.
        WebFragmentTest.post(page, "close", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, modal.getVisibility());
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());

        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Item 2 of the drawer menu is the messages entry, and its action view holds the badge.
        View messages = ((NavigationView) activity.findViewById(R.id.drawer_nav_view)).getMenu().getItem(2).getActionView();
        waitUntil("the unread badge", () -> messages.findViewById(R.id.countWrapperView).getVisibility() == View.VISIBLE);
        assertEquals("2", ((TextView) messages.findViewById(R.id.countTextView)).getText().toString());
    }

    @Test
    public void deepLinksOpenTheirScreenAndNeedAUser() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("wtcom://groups"));
        MainActivity signedOut = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        // With no signed-in user the link is not followed, and SplashActivity is started instead.
        assertEquals(SplashActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

        MainActivity activity = startMain();
        activity.onNewIntent(link);
        waitUntil("the groups screen", () -> currentFragment(activity) instanceof GroupsFragment);
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wtcom://pages/community")));
        waitUntil("the page", () -> currentFragment(activity) instanceof WebFragment);
        // The page link becomes a WebFragment whose Url argument is the server's base URL plus the
        // link's path.
        assertEquals(server.baseUrl() + "/pages/community", currentFragment(activity).getArguments().getString("Url"));
        // A link whose id is no number opens nothing.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wtcom://conversations/latest")));
        // Checked without a wait: the WebFragment from the previous link must still be the current
        // screen.
        assertTrue(currentFragment(activity) instanceof WebFragment);
    }
}
