package com.jallafen.android.common.utils.timer;

import android.os.Handler;
import android.os.Looper;

/**
 * A repeating timer on the main looper. The callback may be set after start(); each tick reads
 * the callback current at that moment.
 */
public class HandlerTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TimerCallback callback;
    private Runnable tick;

    public void setCallback(TimerCallback callback) {
        this.callback = callback;
    }

    /**
     * Starts ticking every periodMillis; a running timer is restarted.
     */
    public void start(final long periodMillis) {
        // Removes any pending tick and sends onStop before the restart.
        stop();

        tick = new Runnable() {
            @Override
            public void run() {
                // Reposting before the callback keeps the period steady. A stop() called inside
                // onTick still removes the next tick.
                handler.postDelayed(this, periodMillis);
                if (callback != null) callback.onTick();
            }
        };
        // The first tick comes one period after start, not at once.
        handler.postDelayed(tick, periodMillis);

        if (callback != null) callback.onStart();
    }

    /**
     * Does nothing when not running.
     */
    public void stop() {
        if (tick == null) {
            return;
        }

        handler.removeCallbacks(tick);
        // Cleared before onStop, so a stop() called from onStop returns immediately.
        tick = null;
        if (callback != null) callback.onStop();
    }
}
