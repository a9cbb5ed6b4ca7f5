/*
 * Hosts a web page inside a fragment and builds configured web views for it, either on demand or
 * ahead of time in a static cache keyed by URL. createWebView applies zoom, JavaScript, storage,
 * cookie and force-dark settings and starts the load; for URLs under Settings.webBaseUrl() it adds
 * an API-TOKEN header and, through addQueryParams, auth and inset query parameters. onViewCreated
 * either takes a cached view and preloads a replacement or builds a new one, then attaches
 * AppWebViewClient for link routing and the error page, and AppWebChromeClient for fullscreen
 * views and file picking. Messages from the page reach handleMessage and drive main-activity
 * actions. filePathCallback is the state shared between onShowFileChooser and onActivityResult.
 */
package com.jallafen.android.common.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.jallafen.android.common.BuildConfig;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.resources.HttpResourceDownloader;
import com.jallafen.android.common.services.Messenger;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.FuzzyCookieMonster;
import com.jallafen.android.common.utils.NavigationMediator;
import com.jallafen.android.common.views.AppWebView;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.view.PIView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The fragment registers itself as the web view's message delegate in onViewCreated, so
 * handleMessage receives only messages from the view this instance owns.
 */
public class WebFragment extends AppFragment implements MessageDelegate {
    /**
     * Passed to startActivityForResult in onShowFileChooser; onActivityResult ignores results with
     * any other request code.
     */
    public final static int REQUEST_SELECT_FILE = 100;
    /**
     * Set only while a file chooser launched by the page is open. It is answered once in
     * onActivityResult and then nulled, so a stray or repeated result finds null and is ignored.
     */
    private ValueCallback<Uri[]> filePathCallback;

    private static final String TAG = "WebFragment";
    /**
     * Used both as the page to load and as the key into preloadedWebViews, so it must match the
     * string given to preloadWebView exactly for a cached view to be found.
     */
    @PIArg(argName = "Url")
    private String url;
    /**
     * Parent into which onViewCreated adds the web view at full width and height.
     */
    @PIView
    private FrameLayout containerView;
    /**
     * Null before onViewCreated and again after onDestroyView or onDestroy; canGoBack, goBack, the
     * navbar and tabbar queries and notifyWebViewWillAppear check for this.
     */
    private AppWebView webView;
    /**
     * Triggered through Messenger whenever the shown history may have changed: on each history
     * update, when a cached view is adopted, and after the error page clears history.
     */
    public static final String UI_SCREENS_WEBVIEW_EVENTS_NAVIGATION = "ui::screens::webview::events::navigation";

    /**
     * Static, so cached views outlive the fragment that created them and are shared by every
     * WebFragment. It holds at most one view per exact URL string.
     */
    private static Map<String, AppWebView> preloadedWebViews = new HashMap<String, AppWebView>();

    @SuppressLint("SetJavaScriptEnabled")
    public static AppWebView createWebView(Context context, String url, String title) {
        AppWebView webView = new AppWebView(context);
        // This plain client keeps every navigation inside the view while it is cached.
        // onViewCreated replaces it with AppWebViewClient once a fragment adopts the view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // On Lollipop and later, third-party cookies are enabled for this view only; older
        // releases only have the global accept switch. sync() then flushes cookie state through
        // the sync manager.
        CookieSyncManager syncManager = CookieSyncManager.createInstance(context);
        CookieManager manager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manager.setAcceptThirdPartyCookies(webView, true);
        } else {
            manager.setAcceptCookie(true);
        }
        syncManager.sync();

        // Force dark is set explicitly in both directions so the view follows the current system
        // night mode. Nothing is set when the WebView implementation lacks the feature.
        if (isDarkMode(context)) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
            }
        } else {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
            }
        }

        // The header is added only when both conditions hold. A logged-out user, or a blank token,
        // gets a plain load with an empty header map, and so does any URL outside the base.
        String authToken = User.currentUser() == null ? null : User.currentUser().getAuthToken();
        HashMap<String, String> headers = new HashMap<String, String>();
        if (url.startsWith(Settings.webBaseUrl()) && StringUtils.isNotBlank(authToken)) {
            headers.put("API-TOKEN", authToken);
        }

        // The extended URL is what gets loaded and what is logged to Crashlytics. Cache keys still
        // use the caller's unmodified URL.
        url = addQueryParams(url, Application.getInsets());
        webView.loadUrl(url, headers);
        FirebaseCrashlytics.getInstance().log("createWebView: (" + url + ")");

        return webView;
    }

    /**
     * Returns early when a view is already cached for this URL, so repeated calls never build or
     * load a second view for the same key.
     */
    public static void preloadWebView(Context context, String url, String title) {
        if (preloadedWebViews.get(url) != null) {
            return;
        }

        AppWebView webView = createWebView(context, url, title);
        preloadedWebViews.put(url, webView);
    }

    /**
     * Cached views are destroyed, then dropped by replacing the map.
     */
    public static void clearPreloadWebViews() {
        for (AppWebView webView : preloadedWebViews.values()) {
            webView.destroy();
        }
        preloadedWebViews = new HashMap<String, AppWebView>();
    }

    /**
     * Removes the entry as it is read, so a cached view is handed to at most one fragment. Returns
     * null when nothing is cached for the URL.
     */
    public static AppWebView consumeWebView(String url) {
        AppWebView webView = preloadedWebViews.get(url);
        preloadedWebViews.remove(url);
        return webView;
    }

    /**
     * Masks uiMode down to its night bits; only UI_MODE_NIGHT_YES counts as dark, so
     * UI_MODE_NIGHT_UNDEFINED is treated as light.
     */
    private static Boolean isDarkMode(Context context) {
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * URLs outside the web base come back unchanged. For a base URL with query b=1, token t and
     * all insets null, the query becomes b=1&chrome=false&auth_token=t, and any fragment is kept.
     */
    public static String addQueryParams(String url, WindowInsetsCompat insets) {
        String authToken = User.currentUser() == null ? null : User.currentUser().getAuthToken();
        if (!url.startsWith(Settings.webBaseUrl())) {
            return url;
        }

        Uri uri = Uri.parse(url);
        String query = uri.getQuery();

        String params = "chrome=false";
        // Only include auth token if user is currently logged in.
        if (StringUtils.isNotBlank(authToken)) {
            params += "&auth_token=" + authToken;
        }
        if (insets != null) {
            // Insets arrive in pixels and are divided by display density to get dp. For example, a
            // top inset of 96 px at density 2.625 is 36.57 and rounds to 37.
            float density = Application.getInstance().getResources().getDisplayMetrics().density;
            int insetTop = Math.round(insets.getSystemWindowInsetTop() / density);
            int insetRight = Math.round(insets.getSystemWindowInsetRight() / density);
            int insetBottom = Math.round(insets.getSystemWindowInsetBottom() / density);
            int insetLeft = Math.round(insets.getSystemWindowInsetLeft() / density);

            params += "&insetTop=" + insetTop;
            params += "&insetRight=" + insetRight;
            params += "&insetBottom=" + insetBottom;
            params += "&insetLeft=" + insetLeft;
        }

        // A blank or absent query is replaced outright, so the result never starts with a stray
        // ampersand.
        if (!StringUtils.isBlank(query)) {
            query += "&" + params;
        } else {
            query = params;
        }

        try {
            // Rebuilding through the multi-argument java.net.URI constructor quotes characters
            // that are illegal in each component. If it throws, uri is still the parsed input, and
            // the original URL is returned without the added parameters.
            uri = Uri.parse((new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), query, uri.getFragment()).toString()));
        } catch (Exception e) { /* be silent */ }

        return uri.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flag is set before super.onCreate so it is already in place when the base class's
        // onCreate runs.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_web;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_SELECT_FILE) {
            if (filePathCallback == null) {
                return;
            }
            // parseResult yields the picked URIs, or null on cancel. The callback is answered in
            // both cases so the page's file input is released.
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            filePathCallback = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The reuse path shows the spinner only while the cached view is still loading, announces
        // navigation because the view's history was built before anyone listened, and preloads a
        // fresh view for the same URL so the next fragment opening it also starts warm.
        AppWebView preloadedView = consumeWebView(url);
        if (preloadedView != null) {
            webView = preloadedView;
            setShowLoad(preloadedView.getProgress() < 100);
            Messenger.getInstance().trigger(UI_SCREENS_WEBVIEW_EVENTS_NAVIGATION);
            preloadWebView(getActivity(), url, mTitle);
        } else {
            webView = createWebView(getActivity(), url, mTitle);
            setShowLoad(true);
        }
        // Both paths end here, so the delegate and both clients replace the plain client set in
        // createWebView regardless of where the view came from.
        webView.setMessageDelegate(this);
        webView.setWebViewClient(new AppWebViewClient());
        webView.setWebChromeClient(new AppWebChromeClient());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        containerView.addView(webView, layoutParams);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cookies are copied out of the web view's store when the page is paused. onResume copies
        // them back before super.onResume and before the page is told it will appear.
        webView.onPause();
        FuzzyCookieMonster.webviewToAsync();
    }

    @Override
    public void onResume() {
        webView.onResume();
        FuzzyCookieMonster.asyncToWebview();
        super.onResume();
        // Runs after super.onResume so the page's viewWillAppear handlers fire only once the
        // fragment is resumed.
        notifyWebViewWillAppear();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The web view belongs to the view: one rebuilt from the back stack gets a new one.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        // Returns true when the web view consumed the back press by stepping back in its own
        // history; false lets the caller handle it.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Before a view exists, or after it is destroyed, both bars default to allowed.
     */
    public Boolean allowsNavbar() {
        if (webView != null) {
            return webView.getAllowsNavbar();
        }

        return true;
    }

    public Boolean allowsTabbar() {
        if (webView != null) {
            return webView.getAllowsTabbar();
        }

        return true;
    }

    @Override
    public void handleMessage(String message, Object payload) {
        // Messages are dropped when there is no main activity or this fragment is not the visible
        // one, so a page further down the stack cannot change bars or navigation. Unknown message
        // names are ignored. The payloads for navigate and sendText are cast to String, and any
        // other type throws ClassCastException.
        if (Application.getMainActivity() == null) {
            return;
        }

        if (!Application.getMainActivity().isVisible(this)) {
            return;
        }

        if ("resetPreloadCache".equals(message)) {
            // Every cached view is destroyed first, and then the activity is asked to build a new
            // set.
            WebFragment.clearPreloadWebViews();
            Application.getMainActivity().preloadWebViews();
        } else if ("refreshUser".equals(message)) {
            User.refreshCurrent();
        } else if ("close".equals(message)) {
            Application.getMainActivity().clearStack();
        } else if ("navigate".equals(message)) {
            String urlString = (String) payload;
            Fragment fragment = NavigationMediator.fragmentForUrl(urlString, true);
            if (fragment != null) {
                Application.getMainActivity().pushFragment(fragment);
            }
        } else if ("sendText".equals(message)) {
            // Share intent
            String shareMessage = (String) payload;
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            sendIntent.setType("text/plain");

            Intent shareIntent = Intent.createChooser(sendIntent, null);
            Application.getMainActivity().startActivity(shareIntent);
        } else if ("showNav".equals(message)) {
            Application.getMainActivity().showTopBar();
        } else if ("hideNav".equals(message)) {
            Application.getMainActivity().hideTopBar();
        } else if ("showTabs".equals(message)) {
            Application.getMainActivity().showBottomBar();
        } else if ("hideTabs".equals(message)) {
            Application.getMainActivity().hideBottomBar();
        }
    }

    public Boolean canGoBack() {
        if (webView == null) {
            return false;
        }

        return webView.canGoBack();
    }

    public void goBack() {
        if (webView == null) {
            return;
        }

        webView.goBack();
    }

    protected void notifyWebViewWillAppear() {
        if (webView == null) {
            return;
        }

        // Fires a viewWillAppear DOM event on window; the script result is discarded because the
        // callback is null.
        String script = "(function() { window.dispatchEvent(new Event('viewWillAppear')); })();";
        webView.evaluateJavascript(script, null);
    }

    /**
     * hasError is set by onReceivedError and reset in onPageFinished, linking a failed load to the
     * next finished page.
     */
    private class AppWebViewClient extends WebViewClient {
        Boolean hasError = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Checks run in order: resource downloads under the resource path, then http or https
            // links outside the web base, which open in another app, then URLs NavigationMediator
            // maps to a native fragment. Anything else returns false and loads in place, as does
            // every URL when the main activity is gone.
            String baseWebUrl = Settings.webBaseUrl();
            MainActivity activity = getMainActivity();
            if (activity == null) {
                return false;
            }

            if (url.startsWith(baseWebUrl + activity.getString(R.string.url_resource_base))) {
                HttpResourceDownloader resourceDownloader = new HttpResourceDownloader();
                Uri uri = Uri.parse(url);
                String fileName = uri.getLastPathSegment();

                resourceDownloader.download(activity, url, fileName, new HttpResourceDownloader.Listener() {
                    @Override
                    public void onStartDownloading() {
                        setShowLoad(true);
                    }

                    @Override
                    public void onReceived(String localFilePath) {
                        setShowLoad(false);

                        // The downloaded file is exposed through the FileProvider authority built
                        // from the application ID plus ".provider". Read permission is granted,
                        // and NO_HISTORY keeps the viewer off the back stack.
                        Uri uri = FileProvider.getUriForFile(
                                activity,
                                BuildConfig.APPLICATION_ID + ".provider",
                                new File(localFilePath)
                        );

                        // The type is looked up from the URL's lowercased extension and falls back
                        // to PDF when the extension is unknown.
                        String extension = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase();
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        String mimeType = mime.getMimeTypeFromExtension(extension);
                        if (mimeType == null) {
                            mimeType = "application/pdf";
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, mimeType);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);

                        // The download finishes asynchronously, so the chooser is started only if
                        // the fragment is still attached; otherwise the file is left unopened.
                        if (getActivity() != null && isAdded()) {
                            startActivity(Intent.createChooser(intent, activity.getString(R.string.pick_resource_application)));
                        }
                    }

                    @Override
                    public void onErrorReceived(Throwable error) {
                        setShowLoad(false);

                        if (getActivity() != null && isAdded() && error != null) {
                            Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                return true;
            }

            if (url.startsWith("http") && !url.startsWith(baseWebUrl)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }

            Fragment fragment = NavigationMediator.fragmentForUrl(url, false);
            if (fragment != null) {
                Boolean isPresented = fragment instanceof LogWorkoutFragment;
                getMainActivity().pushFragment(fragment, isPresented);
                return true;
            }

            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setShowLoad(false);
            view.invalidate();
            // The bundled error page is recognised by its path. The bars are restored, history is
            // cleared so back does not return to the failed URL, and navigation is announced so
            // listeners see the cleared history.
            if (hasError || url.contains("android_asset/error.html")) {
                hasError = false;
                if (url.contains("android_asset/error.html")) {
                    getMainActivity().showTopBar();
                    getMainActivity().showBottomBar();
                    view.clearHistory();
                    Messenger.getInstance().trigger(UI_SCREENS_WEBVIEW_EVENTS_NAVIGATION);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any resource error flags the page and replaces it with the bundled error page. The
            // Crashlytics record is made only on Marshmallow and later.
            hasError = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String errorMessage = errorCode + ": " + description + ": " + failingUrl;
                FirebaseCrashlytics.getInstance().recordException(new Exception(errorMessage));
            }
            view.loadUrl("file:///android_asset/error.html");
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // Fires on every history change, including reloads, keeping native navigation controls
            // in step with the page.
            Messenger.getInstance().trigger(UI_SCREENS_WEBVIEW_EVENTS_NAVIGATION);
        }
    }

    /**
     * Shows fullscreen content from the page on the window's decor view, saving the system UI
     * flags and requested orientation so hiding can restore them.
     */
    private class AppWebChromeClient extends WebChromeClient {
        private View customView;
        private CustomViewCallback customViewCallback;

        private int originalSystemVisibility;
        private int originalOrientation;

        @Override
        public void onHideCustomView() {
            Activity activity = getMainActivity();
            if (activity == null) {
                return;
            }

            FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
            // The saved callback is non-null only after a show, and it is nulled last so a second
            // hide with no show in between cannot call it again.
            decor.removeView(this.customView);
            this.customView = null;
            activity.getWindow().getDecorView().setSystemUiVisibility(this.originalSystemVisibility);
            activity.setRequestedOrientation(this.originalOrientation);
            this.customViewCallback.onCustomViewHidden();
            this.customViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Activity activity = getMainActivity();
            if (activity == null) {
                return;
            }

            // A show request while content is already displayed hides the current content and does
            // not display the new view.
            if (this.customView != null) {
                onHideCustomView();
                return;
            }
            this.customView = view;
            this.originalSystemVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            this.originalOrientation = activity.getRequestedOrientation();
            this.customViewCallback = callback;
            FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
            decor.addView(this.customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Hides the status and navigation bars in immersive mode. The layout flags lay content
            // out as if the bars were absent, so the view does not jump when they reappear.
            int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            flags = flags |  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;

            activity.getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> callback,
                FileChooserParams fileChooserParams
        ) {
            // The callback is stored before launching. If no activity can handle the intent it is
            // cleared, and false tells the WebView that no chooser was shown.
            filePathCallback = callback;
            Intent intent = fileChooserParams.createIntent();

            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            if (acceptTypes.length > 1) {
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
            }

            try {
                startActivityForResult(intent, REQUEST_SELECT_FILE);
            } catch (ActivityNotFoundException e) {
                filePathCallback = null;
                return false;
            }
            return true;
        }
    }
}
