package com.jallafen.android.common.services;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Rest timer alarm. Only one alarm is pending at a time: arming again replaces it. When it fires,
 * "services::alarm::timer::expired" is triggered with {"alarmType": title}, which MainActivity
 * shows as "Your <title> timer is done!".
 */
public class Alarm {

    public static final String MESSAGE_TIMER_EXPIRED = "services::alarm::timer::expired";

    /**
     * How long before the countdown ends the alert fires. The alert is a dialog with no sound to
     * play out, so it fires when the countdown ends.
     */
    public static final int SERVICES_ALARM_ALERT_DURATION_SECONDS = 0;

    private static Alarm instance;

    public static synchronized Alarm getInstance() {
        if (instance == null) {
            instance = new Alarm();
        }

        return instance;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    public void arm(Long delayMillis, final String title) {
        // Cancels any pending alarm first, so at most one is ever scheduled.
        disarm();

        pending = new Runnable() {
            @Override
            public void run() {
                // Cleared before triggering, so a disarm() after the alarm fired does nothing.
                pending = null;

                Map<String, Object> payload = new HashMap<>();
                payload.put("alarmType", title);
                Messenger.getInstance().trigger(MESSAGE_TIMER_EXPIRED, payload);
            }
        };
        // delayMillis is unboxed here and must not be null. The runnable runs on the main thread.
        handler.postDelayed(pending, delayMillis);
    }

    public void disarm() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }
}
