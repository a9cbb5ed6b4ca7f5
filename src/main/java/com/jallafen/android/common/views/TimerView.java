/*
 * Runs a start/pause timer inflated from view_timer, counting up by default or counting down from
 * a length set by reset. Time is kept as elapsedMillis plus, while running, the real time since
 * startedAt, so getWallTime works out the shown value without storing ticks. start and stop move
 * between the running and stopped states. onTick, posted every 250 ms on the main looper,
 * refreshes the label, reports onValueChanged and ends a countdown at zero. When counting down
 * with an alarm type set, start arms the shared Alarm and stop disarms it.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.services.Alarm;

import java.util.Locale;

/**
 * Start/pause timer with a header and a reset button. Counting down, it shows what is left of the
 * length given to reset, arms the alarm (of its alarm type) while running and reports when it runs
 * out; counting up, it shows the time run. Changes are reported to the TimeListener.
 */
public class TimerView extends LinearLayout {

    public interface TimeListener {
        void onStart(TimerView timer);

        void onPause(TimerView timer, long timerWallTime, long timerElapsedTime, boolean isManuallyPaused);

        void onValueChanged(TimerView timer, Long value);

        void onValueSet(TimerView timer, long time);

        void onTimerFinished(TimerView timer);
    }

    public enum TimerType {
        TimerTypeCountDown,
        TimerTypeCountUp
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView headerLabelView;
    private final TextView timeLabelView;
    private final Button startButtonView;
    private TimerType timerType = TimerType.TimerTypeCountUp;
    private String alarmType;
    private TimeListener timeListener;
    private long lengthMillis;
    /**
     * Holds the time run before the current start. startedAt is the elapsedRealtime of that start,
     * so pauses add up correctly and wall-clock changes do not affect the count.
     */
    private long elapsedMillis;
    private long startedAt;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    public TimerView(Context context) {
        this(context, null);
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_timer, this, true);
        headerLabelView = findViewById(R.id.headerLabelView);
        timeLabelView = findViewById(R.id.timeLabelView);
        startButtonView = findViewById(R.id.startButtonView);
        startButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (running) {
                    pause(true);
                } else {
                    start();
                }
            }
        });
        findViewById(R.id.resetButtonView).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps the current length and clears the elapsed time; lengthMillis / 1000 drops
                // any part of a second.
                reset(lengthMillis / 1000, 0);
            }
        });
        updateMainUi();
    }

    public void setHeaderVisibility(int visibility) {
        headerLabelView.setVisibility(visibility);
    }

    public void setTimerType(TimerType timerType) {
        this.timerType = timerType;
        updateMainUi();
    }

    /** The header text. */
    public void setData(String data) {
        headerLabelView.setText(data);
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public void setTimeListener(TimeListener timeListener) {
        this.timeListener = timeListener;
    }

    /** Stops the timer at the given length in seconds, with elapsedSeconds already run. */
    public void reset(long seconds, int elapsedSeconds) {
        stop();
        lengthMillis = seconds * 1000;
        // The 1000L makes the product a long, so large second counts do not overflow an int.
        elapsedMillis = elapsedSeconds * 1000L;
        updateMainUi();
        if (timeListener != null) timeListener.onValueSet(this, getWallTime());
    }

    public void pause(boolean isManuallyPaused) {
        if (!running) {
            return;
        }
        stop();
        updateMainUi();
        if (timeListener != null) timeListener.onPause(this, getWallTime(), elapsedMillis, isManuallyPaused);
    }

    private void start() {
        // A countdown already at zero cannot start; it must be reset first.
        if (isCountingDown() && getWallTime() <= 0) {
            return;
        }
        running = true;
        startedAt = SystemClock.elapsedRealtime();
        if (isCountingDown() && alarmType != null) {
            // The alarm is armed for the time left, less the alert duration converted from seconds
            // to milliseconds.
            Alarm.getInstance().arm(getWallTime() - Alarm.SERVICES_ALARM_ALERT_DURATION_SECONDS * 1000L, alarmType);
        }
        // Runs one tick at once so the label and button switch to the running state before the
        // first delay.
        onTick();
        if (timeListener != null) timeListener.onStart(this);
    }

    /** Folds the running time into elapsedMillis and disarms this timer's alarm. */
    private void stop() {
        if (!running) {
            return;
        }
        elapsedMillis += SystemClock.elapsedRealtime() - startedAt;
        running = false;
        handler.removeCallbacks(tick);
        if (isCountingDown() && alarmType != null) {
            Alarm.getInstance().disarm();
        }
    }

    private void onTick() {
        // Clearing any queued tick first keeps only one tick chain alive, even when onTick is
        // called directly from start or onAttachedToWindow.
        handler.removeCallbacks(tick);
        if (!running) {
            return;
        }
        if (timeListener != null) timeListener.onValueChanged(this, getWallTime());
        // At zero the countdown stops itself. elapsedMillis is pinned to the length, so the wall
        // time stays 0 and the label reads 0:00.
        if (isCountingDown() && getWallTime() <= 0) {
            running = false;
            elapsedMillis = lengthMillis;
            updateMainUi();
            if (timeListener != null) timeListener.onTimerFinished(this);
            return;
        }
        updateMainUi();
        handler.postDelayed(tick, 250);
    }

    private boolean isCountingDown() {
        return timerType == TimerType.TimerTypeCountDown;
    }

    /** Milliseconds shown: left of the length when counting down, run so far when counting up. */
    private long getWallTime() {
        long elapsed = elapsedMillis + (running ? SystemClock.elapsedRealtime() - startedAt : 0);
        // A countdown clamps at 0, so a 10000 ms length with 12000 ms run shows 0, not -2000.
        return isCountingDown() ? Math.max(lengthMillis - elapsed, 0) : elapsed;
    }

    private void updateMainUi() {
        // A countdown rounds up to whole seconds so that 0:00 appears only at the end: 1500 ms
        // left shows 0:02, while 1500 ms counted up shows 0:01.
        long seconds = (getWallTime() + (isCountingDown() ? 999 : 0)) / 1000;
        // Hours appear only from 3600 s, so 3725 s shows 1:02:05 and 125 s shows 2:05.
        timeLabelView.setText(seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        startButtonView.setText(running ? "Pause" : "Start");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the tick chain that was stopped on detach; it returns at once when the timer is
        // not running.
        onTick();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(tick);
    }
}
