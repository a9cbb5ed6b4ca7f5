package com.jallafen.android.common.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.view.WindowInsetsCompat;

import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.services.Inbox;

/**
 * Full-screen overlay page (inbox alerts). It starts hidden; the delegate is told when the page
 * loaded (the alert then counts as shown: Inbox.alertShown) or failed, and gets the page's close,
 * navigate and sendText messages (same page bridge as AppWebView).
 */
public class WebModalView extends FrameLayout implements MessageDelegate {

    public enum Messages {
        didFinishLoading,
        didFailLoading,
        close,
        navigate,
        sendText
    }

    private AppWebView webView;
    private MessageDelegate messageDelegate;
    private boolean failed;
    private String alertUrl;

    public WebModalView(Context context) {
        this(context, null);
    }

    public WebModalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts hidden and nothing in this class makes it visible, so the delegate decides when
        // to show it.
        setVisibility(GONE);

        webView = new AppWebView(context);
        webView.getSettings().setDomStorageEnabled(true);
        // Transparent so whatever is behind the modal shows through where the page draws nothing.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setMessageDelegate(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only a page loaded without a main-frame error counts as a shown alert. It is
                // reported by the URL passed to loadUrl, not the one with the added query.
                if (!failed) Inbox.getInstance().alertShown(alertUrl);
                notifyMessageDelegate(failed ? Messages.didFailLoading.name() : Messages.didFinishLoading.name(), url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed images or scripts do not fail the modal; only an error on the page itself
                // does.
                if (request.isForMainFrame()) {
                    failed = true;
                }
            }
        });
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMessageDelegate(MessageDelegate messageDelegate) {
        this.messageDelegate = messageDelegate;
    }

    /** Loads the page with the same query (chrome, token, insets) as the web screens. */
    public void loadUrl(String url, WindowInsetsCompat insets) {
        // Reset on every load so an earlier page's failure does not mark this one failed.
        failed = false;
        alertUrl = url;
        webView.loadUrl(WebFragment.addQueryParams(url, insets));
    }

    /** Page messages; only the modal's own are passed on. */
    @Override
    public void handleMessage(String message, Object data) {
        for (Messages known : Messages.values()) {
            if (known.name().equals(message)) {
                notifyMessageDelegate(message, data);
            }
        }
    }

    private void notifyMessageDelegate(String message, Object data) {
        if (messageDelegate != null) {
            messageDelegate.handleMessage(message, data);
        }
    }
}
