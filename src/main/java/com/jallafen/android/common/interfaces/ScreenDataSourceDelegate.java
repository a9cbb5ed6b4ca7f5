package com.jallafen.android.common.interfaces;

/**
 * Told by a data source when a request starts, when its data changes and when a request ends
 * (on success and on failure), so the screen can redraw and switch its panels.
 */
public interface ScreenDataSourceDelegate {
    void requestStarted(String key);

    void dataUpdated(String key);

    /**
     * Also called after failures, so a loading state set in requestStarted can always be cleared
     * here.
     */
    void requestResolved(String key);
}
