package com.jallafen.android.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Reports a long press on a button that also keeps its click listener: a short tap stays a click,
 * while a press held for the long-press timeout reports onButtonLongPress and swallows the click
 * that would follow on release.
 */
public class LongPressGestureRecognizer implements View.OnTouchListener {

    public interface LongPressDelegate {
        void onButtonLongPress(View view);
    }

    private final LongPressDelegate delegate;
    /**
     * Main looper, so onButtonLongPress always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;
    private boolean fired;

    public LongPressGestureRecognizer(LongPressDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new press drops any timer left over from the previous one.
                cancel();
                fired = false;
                pending = new Runnable() {
                    @Override
                    public void run() {
                        fired = true;
                        delegate.onButtonLongPress(view);
                    }
                };
                handler.postDelayed(pending, ViewConfiguration.getLongPressTimeout());
                // Returns false so the button still gets the touch events, shows its pressed state
                // and can click.
                return false;
            case MotionEvent.ACTION_UP:
                cancel();
                // Once the long press has fired, consuming UP stops the button from seeing the
                // release. That blocks the click, so the pressed state is cleared here.
                if (fired) {
                    view.setPressed(false);
                    return true;
                }
                return false;
            // A cancelled gesture, such as a parent taking over to scroll, never fires.
            case MotionEvent.ACTION_CANCEL:
                cancel();
                return false;
            // Moves do not cancel, so a finger slid off the button still fires after the timeout.
            default:
                return false;
        }
    }

    private void cancel() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }
}
