package com.jallafen.android.common.utils.timer;

/**
 * Events of a HandlerTimer, all on the main thread.
 */
public interface TimerCallback {
    void onStart();

    /**
     * Runs once per period, the first time one period after onStart.
     */
    void onTick();

    void onStop();
}
