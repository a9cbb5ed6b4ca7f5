/*
 * Runs two stopwatches whose state is kept entirely in the workout form under keys built from a
 * prefix, so the view holds only the form and a main-thread handler. While either timer runs, a
 * one-second tick folds elapsed wall-clock time into the stored seconds, redraws both timers and
 * reschedules itself. commit is the only place running time is added, and every redraw calls it,
 * so drawing a timer also advances its stored value.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.dialogs.HourMinuteSecondPickerDialog;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject.TimerState;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.IBView;
import com.jallafen.android.common.views.dialogviews.HourMinuteSecondView;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

/**
 * The workout and rest timers of a workout being logged. Their state lives in the form (state,
 * start time, seconds so far), so a saved form resumes a running timer. Start/pause sends
 * "timerStateChanged", every second of a running timer "timerValueChanged", a time picked by
 * tapping the time "timerValueSet". The workout timer stops at the workout's time limit.
 */
public class TableTimerHeaderView extends IBView {

    public enum Messages {
        timerStateChanged,
        timerValueChanged,
        timerValueSet
    }

    // Form field prefixes: totalTimerState, totalTimerRunningSince, totalTime; the same for rest.
    private static final String TOTAL = "total";
    private static final String REST = "rest";

    @PIView private TextView totalTimeView;
    @PIView private TextView totalButtonView;
    @PIView private TextView restTimeView;
    @PIView private TextView restButtonView;

    private UserWorkoutFormObject workoutForm;
    private Handler ticker;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    public TableTimerHeaderView(Context context) {
        super(context);
    }

    public TableTimerHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_table_timer_header);
        // Posting on the main looper keeps every tick on the UI thread, where the views and the
        // form are touched.
        ticker = new Handler(Looper.getMainLooper());
        setupTimer(TOTAL, totalTimeView, totalButtonView);
        setupTimer(REST, restTimeView, restButtonView);
    }

    private void setupTimer(final String timer, TextView timeView, TextView buttonView) {
        buttonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before setWorkoutForm are ignored, since every state lookup reads the
                // form.
                if (workoutForm == null) return;
                // A running timer is paused after its seconds are committed; a timer in any other
                // state is started.
                if (isRunning(timer)) stop(timer, TimerState.paused);
                else start(timer);
                updateTimersUi();
                // Rescheduling here starts the tick after a start and cancels it once both timers
                // are stopped.
                scheduleTick();
                notifyMessageDelegate(Messages.timerStateChanged.name(), null);
            }
        });
        timeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (workoutForm != null) pickTime(timer);
            }
        });
    }

    public void setWorkoutForm(UserWorkoutFormObject workoutForm) {
        this.workoutForm = workoutForm;
        updateTimersUi();
        scheduleTick();
    }

    /**
     * Pauses the running timers, keeping the time they ran.
     */
    public void pause() {
        // The tick is cancelled even when nothing is running, so no tick can fire after pause.
        ticker.removeCallbacks(tick);
        if (workoutForm == null || !(isRunning(TOTAL) || isRunning(REST))) return;
        if (isRunning(TOTAL)) stop(TOTAL, TimerState.paused);
        if (isRunning(REST)) stop(REST, TimerState.paused);
        updateTimersUi();
        notifyMessageDelegate(Messages.timerStateChanged.name(), null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleTick();
    }

    @Override
    protected void onDetachedFromWindow() {
        ticker.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    /* === Timer state in the form === */

    private boolean isRunning(String timer) {
        // The comparison is by identity, so the state must be stored as the enum constant itself;
        // a missing key counts as not running.
        return workoutForm.get(timer + "TimerState") == TimerState.running;
    }

    /** Moves the whole seconds run since the timer last started into its stored time. */
    private long commit(String timer) {
        long time = ((Number) workoutForm.get(timer + "Time")).longValue();
        Long since = (Long) workoutForm.get(timer + "TimerRunningSince");
        if (isRunning(timer) && since != null) {
            // Only whole seconds move: for example, 2.7 s since the start adds 2 and advances the
            // start by 2000 ms, so the 0.7 s left over is kept for the next commit instead of
            // being lost.
            long seconds = (System.currentTimeMillis() - since) / 1000;
            time += seconds;
            workoutForm.set(timer + "Time", time);
            workoutForm.set(timer + "TimerRunningSince", since + seconds * 1000);
        }
        return time;
    }

    private void start(String timer) {
        workoutForm.set(timer + "TimerState", TimerState.running);
        // The start time is reset here, so time run before a pause lives only in the stored
        // seconds and is not counted twice.
        workoutForm.set(timer + "TimerRunningSince", System.currentTimeMillis());
    }

    private void stop(String timer, TimerState state) {
        // Committing before clearing the start time keeps the seconds run so far; doing it in the
        // other order would drop them.
        commit(timer);
        workoutForm.set(timer + "TimerState", state);
        workoutForm.set(timer + "TimerRunningSince", null);
    }

    /* === UI === */

    private void updateTimersUi() {
        if (workoutForm == null) return;
        showTimer(TOTAL, totalTimeView, totalButtonView);
        showTimer(REST, restTimeView, restButtonView);
    }

    private void showTimer(String timer, TextView timeView, TextView buttonView) {
        Object state = workoutForm.get(timer + "TimerState");
        timeView.setText(DateUtils.getTimerTime(commit(timer) * 1000));
        buttonView.setText(state == TimerState.running ? "Pause" : state == TimerState.finished ? "Done" : "Start");
        // A finished timer can no longer be toggled; only picking a new time moves it back to
        // paused.
        buttonView.setEnabled(state != TimerState.finished);
    }

    private void scheduleTick() {
        ticker.removeCallbacks(tick);
        if (workoutForm != null && (isRunning(TOTAL) || isRunning(REST))) ticker.postDelayed(tick, 1000);
    }

    private void onTick() {
        if (workoutForm == null) return;
        Long timeLimit = workoutForm.getTimeLimit();
        // For example, with a limit of 600 s, the first tick at which the committed total reaches
        // 600 or more stops the timer as finished.
        if (isRunning(TOTAL) && timeLimit != null && timeLimit > 0 && commit(TOTAL) >= timeLimit) {
            stop(TOTAL, TimerState.finished);
            // Clamps the total to the limit, since commit may have counted past it.
            workoutForm.setTotalTime(timeLimit);
            notifyMessageDelegate(Messages.timerStateChanged.name(), null);
        }
        updateTimersUi();
        if (isRunning(TOTAL) || isRunning(REST)) {
            // Sent once a second while either timer runs, always with the total timer's seconds,
            // even when only the rest timer is running.
            notifyMessageDelegate(Messages.timerValueChanged.name(), workoutForm.getTotalTime());
            ticker.postDelayed(tick, 1000);
        }
    }

    private void pickTime(final String timer) {
        HourMinuteSecondPickerDialog dialog = new HourMinuteSecondPickerDialog(getContext(), new HourMinuteSecondPickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(HourMinuteSecondView view) {
                // For example, 1 h 2 min 3 s gives 3723 seconds, which replace the stored time
                // outright.
                long seconds = view.getCurrentHour() * 3600L + view.getCurrentMinute() * 60L + view.getCurrentSecond();
                workoutForm.set(timer + "Time", seconds);
                if (isRunning(timer)) {
                    // A running timer restarts its count from now, so time before the pick is not
                    // added on top of the new value.
                    workoutForm.set(timer + "TimerRunningSince", System.currentTimeMillis());
                } else if (workoutForm.get(timer + "TimerState") == TimerState.finished) {
                    // Picking a time for a finished timer reopens it as paused, so its button
                    // works again.
                    workoutForm.set(timer + "TimerState", TimerState.paused);
                }
                updateTimersUi();
                notifyMessageDelegate(Messages.timerValueSet.name(), seconds);
            }
        });
        // Committing here both seeds the dialog with the current time and keeps the seconds run so
        // far.
        dialog.setTotalTimeMillis(commit(timer) * 1000);
        dialog.setTitle(getContext().getString(R.string.alert_pick_time));
        dialog.show();
    }
}
