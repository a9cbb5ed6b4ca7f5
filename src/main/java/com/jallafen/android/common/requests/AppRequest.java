package com.jallafen.android.common.requests;

/**
 * Time limits, in milliseconds, for loading dialogs that wait on a request: Api waits up to 60 s
 * for a reply, and saving a workout makes two requests.
 */
public class AppRequest {

    public static final int LONG_TIMEOUT = 60 * 1000;

    /**
     * 120 s: two requests of up to 60 s each.
     */
    public static final int LONGEST_TIMEOUT = 2 * 60 * 1000;
}
