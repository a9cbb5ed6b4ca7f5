/*
 * Exercises the in-app web screen. It checks that the tab loads a page carrying the user's auth
 * token in both query and header, and that the JavaScript bridge messages hide the tabs or
 * navigate. It also covers the WebViewClient's four ways of handling a link: open it in the app,
 * hand it to another activity, download a file for a chooser, or let the web view load it. webView
 * finds the AppWebView inside a fragment, and post calls the bridge's postMessage by reflection,
 * the same path a page's script takes.
 */
package com.jallafen.android.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jallafen.android.common.AppTest;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.fragments.groups.GroupsFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.views.AppWebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;

public class WebFragmentTest extends AppTest {

    @Test
    public void webTabLoadsPageWithTokenAndPageMessagesAct() throws Exception {
        MainActivity activity = startMain();
        BottomNavigationView tabs = activity.findViewById(R.id.tab_nav_view);
        // Item id 3 selects the tab whose screen the wait below expects to be a WebFragment with
        // its view created.
        tabs.setSelectedItemId(3);
        waitUntil("the Community tab", () -> currentFragment(activity) instanceof WebFragment && currentFragment(activity).getView() != null);
        AppWebView webView = webView(currentFragment(activity));
        ShadowWebView page = shadowOf(webView);
        String token = User.currentUser().getAuthToken();
        // The URL must start with the community page, chrome turned off and the current token;
        // startsWith leaves room for more parameters after these.
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith(server.baseUrl() + "/pages/community?chrome=false&auth_token=" + token));
        // The same token also travels in the API-TOKEN request header.
        assertEquals(token, page.getLastAdditionalHttpHeaders().get("API-TOKEN"));

        post(webView, "hideTabs", null);
        waitUntil("the tabs hidden", () -> tabs.getVisibility() == View.GONE);
        // A navigate message carries an app route as its payload and pushes the matching screen.
        post(webView, "navigate", "wtcom://groups");
        waitUntil("the groups screen", () -> currentFragment(activity) instanceof GroupsFragment);
    }

    @Test
    public void linksOpenScreensTheBrowserOrADownloadedFile() throws Exception {
        MainActivity activity = startMain();
        WebFragment fragment = open(activity, server.baseUrl() + "/pages/help");
        AppWebView webView = webView(fragment);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Two history entries give the web view a page to go back to. The back press is then spent
        // on goBack, and the fragment stays on top.
        shadowOf(webView).pushEntryToHistory(server.baseUrl() + "/pages/help");
        shadowOf(webView).pushEntryToHistory(server.baseUrl() + "/pages/community");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(fragment, currentFragment(activity));

        // A link to an outside host is claimed, and another activity is started with the URL as
        // its data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/x"));
        assertEquals("https://example.org/x", shadowOf(activity).getNextStartedActivity().getDataString());

        // A file under the server's resources is downloaded before the chooser appears, so the
        // wait covers the download.
        assertTrue(client.shouldOverrideUrlLoading(webView, server.baseUrl() + "/resources/guide.pdf"));
        waitUntil("the chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // The chooser wraps an intent with the PDF type and a content URI for the copy under
        // resources in the app's cache directory, which the next line checks is not empty.
        assertEquals("content://com.jallafen.android.common.provider/cache/resources/guide.pdf", view.getDataString());
        assertTrue(new File(activity.getCacheDir(), "resources/guide.pdf").length() > 0);

        // A page on the server's own pages is not overridden, so the web view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, server.baseUrl() + "/pages/community"));
        client.onReceivedError(webView, -2, "failed", server.baseUrl() + "/pages/community");
        // A load error replaces the page with the bundled error.html asset.
        assertEquals("file:///android_asset/error.html", shadowOf(webView).getLastLoadedUrl());

        // App routes are claimed and opened as app screens.
        assertTrue(client.shouldOverrideUrlLoading(webView, "wtcom://groups"));
        waitUntil("the groups screen", () -> currentFragment(activity) instanceof GroupsFragment);
    }

    /**
     * The AppWebView is taken as the first child of containerView; the cast fails if anything else
     * sits there first.
     */
    public static AppWebView webView(Fragment fragment) {
        ViewGroup container = fragment.getView().findViewById(R.id.containerView);
        return (AppWebView) container.getChildAt(0);
    }

    /** What a page's AppBridge.postMessage(message, payload) does. */
    public static void post(AppWebView webView, String message, String payload) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface(AppWebView.BRIDGE_NAME);
        // postMessage is looked up on the bridge object's runtime class by its two String
        // parameters and made accessible, so it can be invoked whatever that class's visibility.
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class, String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, message, payload);
    }
}
