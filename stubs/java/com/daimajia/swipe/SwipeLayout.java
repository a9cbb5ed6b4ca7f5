// Stand-in for the daimajia AndroidSwipeLayout library: a FrameLayout whose front (surface) child
// slides sideways to reveal the back child, by open()/close() or by a horizontal swipe.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Child 0 is the back view, child 1 the surface. The surface moves away from the side the back view
 * sits on (a back view in the right half, or full width, is revealed by swiping left).
 */
public class SwipeLayout extends FrameLayout {

    public enum Status {
        Middle, Open, Close
    }

    private final int touchSlop;
    private boolean swipeEnabled = true;
    private Status status = Status.Close;
    private float downX;
    private float downY;
    private float downTranslation;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public Status getOpenStatus() {
        return status;
    }

    public void open(boolean smooth) {
        moveTo(openTranslation(), smooth);
        // Status becomes Open at once, even while the smooth slide runs, unlike the library, which
        // reports Middle until the surface arrives.
        status = Status.Open;
    }

    public void close(boolean smooth) {
        moveTo(0, smooth);
        status = Status.Close;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    /* === dragging === */

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!swipeEnabled || getSurface() == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            downTranslation = getSurface().getTranslationX();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop
                && Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY)) {
            // A mostly horizontal move is a swipe; vertical ones are left to the scrolling parent.
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled || getSurface() == null) {
            return super.onTouchEvent(event);
        }
        float open = openTranslation();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downTranslation = getSurface().getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                float x = downTranslation + event.getX() - downX;
                getSurface().setTranslationX(open < 0 ? Math.max(open, Math.min(0, x)) : Math.min(open, Math.max(0, x)));
                status = Status.Middle;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Past half way it opens, otherwise it springs back.
                if (open != 0 && getSurface().getTranslationX() / open > 0.5f) {
                    open(true);
                } else {
                    close(true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /* === helpers === */

    private View getSurface() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /** The surface's translation that fully shows the back view. */
    private float openTranslation() {
        View back = getChildAt(0);
        if (back == null || getSurface() == null) {
            return 0;
        }
        return back.getLeft() + back.getWidth() / 2 < getWidth() / 2 ? back.getWidth() : -back.getWidth();
    }

    private void moveTo(float translation, boolean smooth) {
        View surface = getSurface();
        if (surface == null) {
            return;
        }
        surface.animate().cancel();
        if (smooth) {
            surface.animate().translationX(translation).setDuration(200).start();
        } else {
            surface.setTranslationX(translation);
        }
    }
}
