package com.jallafen.android.common.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.jallafen.android.common.interfaces.MessageDelegate;

/**
 * WebView whose pages can message the app through the JavaScript object {@value #BRIDGE_NAME}:
 * <code>AppBridge.postMessage("hideTabs")</code> or
 * <code>AppBridge.postMessage("navigate", "wtcom://exercises")</code>. Messages (resetPreloadCache,
 * refreshUser, close, navigate, sendText, showNav, hideNav, showTabs, hideTabs) reach the message
 * delegate on the main thread; the nav and tab messages also set whether the page allows the app's
 * bars.
 */
public class AppWebView extends WebView {

    public static final String BRIDGE_NAME = "AppBridge";

    /**
     * Bridge calls arrive off the main thread. This handler moves them back onto it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MessageDelegate messageDelegate;
    /**
     * Both start allowed and keep the last page's choice across later loads in this view.
     */
    private Boolean allowsNavbar = true;
    private Boolean allowsTabbar = true;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public AppWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        // The interface becomes reachable from the next page loaded, not the one already showing.
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    public void setMessageDelegate(MessageDelegate messageDelegate) {
        this.messageDelegate = messageDelegate;
    }

    public Boolean getAllowsNavbar() {
        return allowsNavbar;
    }

    public Boolean getAllowsTabbar() {
        return allowsTabbar;
    }

    private void deliver(String message, String payload) {
        if ("showNav".equals(message) || "hideNav".equals(message)) {
            // Only these four messages change the flags. The flags are updated even when no
            // delegate is set.
            allowsNavbar = "showNav".equals(message);
        } else if ("showTabs".equals(message) || "hideTabs".equals(message)) {
            allowsTabbar = "showTabs".equals(message);
        }
        if (messageDelegate != null) {
            messageDelegate.handleMessage(message, payload);
        }
    }

    /** Called by the page on a background thread. */
    private class Bridge {
        /**
         * The one-argument form delivers a null payload.
         */
        @JavascriptInterface
        public void postMessage(String message) {
            postMessage(message, null);
        }

        @JavascriptInterface
        public void postMessage(final String message, final String payload) {
            // The delegate touches views, so delivery moves to the main thread. Messages keep
            // their order.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(message, payload);
                }
            });
        }
    }
}
