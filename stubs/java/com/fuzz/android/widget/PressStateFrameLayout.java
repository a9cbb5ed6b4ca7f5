// Stand-in for the com.fuzz widget library: a FrameLayout that dims while pressed.
package com.fuzz.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PressStateFrameLayout extends FrameLayout {

    public PressStateFrameLayout(Context context) {
        super(context);
    }

    public PressStateFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressStateFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? 0.5f : 1f);
    }
}
