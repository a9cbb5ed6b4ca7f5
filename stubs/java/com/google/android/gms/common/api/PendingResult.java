// Stand-in for Google Play services: a result that is delivered to a callback.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/**
 * The result is already known when this is made, so it is delivered at once, well within any
 * timeout.
 */
public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback, long maxTime, TimeUnit unit) {
        // Runs the callback inside this call and ignores maxTime and unit. Play services instead
        // delivers the result later, through a handler.
        callback.onResult(result);
    }
}
