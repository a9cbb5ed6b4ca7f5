/*
 * Builds a centred vertical panel in code: a centred message TextView above a Button kept at its
 * natural size. Callers set the text with setMessage and reach the button through getButtonView to
 * give it a title and a click action.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shown instead of an empty list: a message and a button (the screen sets its title and action).
 */
public class EmptyPanelView extends LinearLayout {

    private final TextView messageView;
    private final Button buttonView;

    public EmptyPanelView(Context context) {
        this(context, null);
    }

    public EmptyPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // This is 24 dp in pixels, so a density-2 screen gets 48 px of padding on every side.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        addView(messageView);
        buttonView = new Button(context);
        addView(buttonView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public Button getButtonView() {
        return buttonView;
    }
}
