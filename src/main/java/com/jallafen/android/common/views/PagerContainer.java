package com.jallafen.android.common.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * Hosts a narrower ViewPager (its first child) and lets the neighbouring pages show beside it:
 * children are not clipped, and touches anywhere in the container drive the pager.
 */
public class PagerContainer extends FrameLayout {

    private ViewPager viewPager;
    private float centerX, centerY, initialX, initialY;

    public PagerContainer(Context context) {
        super(context);
        // Without this, side pages drawn outside the pager's bounds would be cut off.
        setClipChildren(false);
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The first child must be a ViewPager, or this throws. With no child it is null.
        viewPager = (ViewPager) getChildAt(0);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        centerX = width / 2f;
        centerY = height / 2f;
    }

    /** Touches are moved to the pager's centre, so a drag on a side page scrolls the pager. */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            initialX = event.getX();
            initialY = event.getY();
        }
        // Every event of a gesture is shifted by the offset fixed at ACTION_DOWN, so the drag
        // distance is kept. Example: a down at (40, 100) in a 400x200 container shifts by (160,
        // 0), and a move to x 60 arrives at 220.
        event.offsetLocation(centerX - initialX, centerY - initialY);
        // Returns false when there is no pager, so the gesture is not consumed.
        return viewPager != null && viewPager.dispatchTouchEvent(event);
    }
}
