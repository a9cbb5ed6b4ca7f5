/*
 * Base for screen data loaders without a list of their own. Each request is tracked as one bit in
 * three ints (loading, loaded, failed), which subclasses set and clear around their requests.
 * Request events go to the screen delegate and cell messages go to the message delegate; either
 * delegate may be null.
 */
package com.jallafen.android.common.adapters;

import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.interfaces.ScreenDataSourceDelegate;

/**
 * Loads a screen's data and reports requests to its ScreenDataSourceDelegate; messages from its
 * cells go on to the message delegate.
 */
public abstract class ScreenDataSource implements MessageDelegate {

    private final ScreenDataSourceDelegate delegate;
    private final MessageDelegate messageDelegate;
    /**
     * Each request uses one power of two, so an int holds up to 32 requests.
     */
    private int loading, loaded, failed;

    public ScreenDataSource(ScreenDataSourceDelegate delegate, MessageDelegate messageDelegate) {
        this.delegate = delegate;
        this.messageDelegate = messageDelegate;
    }

    public abstract Boolean canShowData();

    public abstract void requestData();

    @Override
    public void handleMessage(String message, Object data) {
        if (messageDelegate != null) messageDelegate.handleMessage(message, data);
    }

    /* === Request flags (bit masks: 1, 2, 4, ...) */

    public boolean isLoading(int request) {
        // True if any bit of the argument is set. With loading 5 (requests 1 and 4), isLoading(4)
        // is true and isLoading(2) is false.
        return (loading & request) != 0;
    }

    public boolean isLoading() {
        return loading != 0;
    }

    protected void setLoading(int request) { loading |= request; }

    /**
     * Clears only the given bits: clearing 1 when loading is 5 leaves 4.
     */
    protected void clearLoading(int request) { loading &= ~request; }

    protected void setLoaded(int request) { loaded |= request; }

    protected void clearLoaded(int request) { loaded &= ~request; }

    protected void setFailed(int request) { failed |= request; }

    protected void clearFailed(int request) { failed &= ~request; }

    /* === Delegate */

    protected void notifyDelegateRequestStarted(String key) {
        if (delegate != null) delegate.requestStarted(key);
    }

    protected void notifyDelegateDataUpdated(String key) {
        if (delegate != null) delegate.dataUpdated(key);
    }

    /** Sent when a request ends, on success and on failure. */
    protected void notifyDelegateRequestResolved(String key) {
        if (delegate != null) delegate.requestResolved(key);
    }
}
