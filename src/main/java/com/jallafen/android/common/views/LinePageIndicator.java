/*
 * Draws one short horizontal line per page of an attached ViewPager, using the selected paint for
 * the current page and light grey for the rest. setViewPager registers this view as the pager's
 * page-change listener and reads the current item. onPageSelected then updates currentPage and
 * redraws, and every callback is forwarded to the optional listener. The height comes from the
 * stroke width plus vertical padding, while the lines are placed in onDraw.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.jallafen.android.common.R;

/**
 * A row of short lines, one per page of a ViewPager; the current page's line is in the main
 * colour. Page changes are passed on to the listener set with setOnPageChangeListener.
 */
public class LinePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;
    private boolean centered;
    private float lineWidth;
    private float gapWidth;

    public LinePageIndicator(Context context) {
        this(context, null);
    }

    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // The defaults are 12 dp lines with 4 dp gaps and a 1 dp stroke.
        lineWidth = 12 * density;
        gapWidth = 4 * density;
        selectedPaint.setColor(ContextCompat.getColor(context, R.color.main_color));
        unselectedPaint.setColor(Color.LTGRAY);
        setStrokeWidth(density);
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        selectedPaint.setStrokeWidth(strokeWidth);
        unselectedPaint.setStrokeWidth(strokeWidth);
        requestLayout();
        invalidate();
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Unhooks from a previous pager so that pager no longer drives this indicator.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured height is the stroke rounded up plus padding; a 2.5 px stroke with 4 px top
        // and bottom padding asks for 11 px.
        int height = (int) Math.ceil(selectedPaint.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no pager or no adapter the count is 0 and nothing is drawn.
        int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        // For 5 pages of 12 px lines with 4 px gaps the row is 5*12 + 4*4 = 76 px. Centred on a
        // 200 px wide view, the first line starts at x = 62; otherwise it starts at the left
        // padding.
        float totalWidth = count * lineWidth + (count - 1) * gapWidth;
        float x = centered ? (getWidth() - totalWidth) / 2 : getPaddingLeft();
        // Lines sit on the vertical middle of the padded area.
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int page = 0; page < count; page++) {
            canvas.drawLine(x, y, x + lineWidth, y, page == currentPage ? selectedPaint : unselectedPaint);
            x += lineWidth + gapWidth;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // Stores the page so the next onDraw highlights it.
        currentPage = position;
        invalidate();
        if (listener != null) listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) listener.onPageScrollStateChanged(state);
    }
}
