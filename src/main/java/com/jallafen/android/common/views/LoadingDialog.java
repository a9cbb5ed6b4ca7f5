/*
 * Builds a non-cancellable, untitled dialog with a spinner beside a message, configured through
 * chained setters before show(). One main-thread Handler and the close Runnable carry every
 * delayed close. show() clears any pending close and, with a positive timeout, schedules one.
 * showBriefly hides the spinner, swaps the text and schedules a close after MESSAGE_MILLIS, while
 * dismissSuper cancels the pending close and dismisses the dialog.
 */
package com.jallafen.android.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Blocking progress dialog with a message. dismiss() first shows the final message (when one is
 * set) for a moment; showError shows an error the same way; dismissSuper closes at once. With a
 * timeout (milliseconds) the dialog closes itself that long after show().
 */
public class LoadingDialog extends Dialog {

    private static final long MESSAGE_MILLIS = 1500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ProgressBar progressView;
    private final TextView messageView;
    private String message;
    private String finalMessage;
    private int timeOut;

    /**
     * Posted for every delayed close. It goes through dismissSuper rather than dismiss so that a
     * final message is not shown a second time.
     */
    private final Runnable close = new Runnable() {
        @Override
        public void run() {
            dismissSuper();
        }
    };

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and taps outside the dialog do not close it.
        setCancelable(false);

        int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        progressView = new ProgressBar(context);
        layout.addView(progressView);
        messageView = new TextView(context);
        messageView.setPadding(padding, 0, 0, 0);
        layout.addView(messageView);
        setContentView(layout);
    }

    public LoadingDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public LoadingDialog setFinalMessage(String finalMessage) {
        this.finalMessage = finalMessage;
        return this;
    }

    public LoadingDialog setTimeOut(int timeOut) {
        this.timeOut = timeOut;
        return this;
    }

    @Override
    public void show() {
        // Removing the pending close first stops one scheduled by an earlier show or message from
        // closing this showing early.
        handler.removeCallbacks(close);
        progressView.setVisibility(View.VISIBLE);
        messageView.setText(message);
        super.show();
        if (timeOut > 0) {
            handler.postDelayed(close, timeOut);
        }
    }

    @Override
    public void dismiss() {
        // Without a final message, or when the dialog is not on screen, it closes immediately;
        // otherwise the final message stays up for 1.5 s before the dialog closes.
        if (finalMessage == null || !isShowing()) {
            dismissSuper();
            return;
        }
        showBriefly(finalMessage);
    }

    public void showError(String error) {
        showBriefly(error);
    }

    /** Closes at once. */
    public void dismissSuper() {
        handler.removeCallbacks(close);
        super.dismiss();
    }

    private void showBriefly(String text) {
        handler.removeCallbacks(close);
        progressView.setVisibility(View.GONE);
        messageView.setText(text);
        handler.postDelayed(close, MESSAGE_MILLIS);
    }
}
