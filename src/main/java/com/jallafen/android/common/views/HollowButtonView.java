/*
 * Draws an outlined text button. setupUI, called from every IBView constructor, builds a centred
 * TextView with a rounded border and text in the main colour. The whole view's click listener
 * reports hollowButtonPressed by name, with no payload, through the inherited
 * notifyMessageDelegate. setTitle and setTitleHorizontalPadding then adjust that TextView.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jallafen.android.common.R;

/**
 * Outlined text button (a title in a rounded border of the main colour); a tap sends
 * hollowButtonPressed to the message delegate.
 */
public class HollowButtonView extends IBView {

    public enum Messages {
        hollowButtonPressed
    }

    /**
     * Assigned inside setupUI, which the IBView constructor calls before this class's field
     * initializers run, so giving this field an initializer would overwrite the view built there.
     */
    private TextView titleView;

    public HollowButtonView(Context context) {
        super(context);
    }

    public HollowButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HollowButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void setupUI(Context context) {
        float density = getResources().getDisplayMetrics().density;
        int color = ContextCompat.getColor(context, R.color.main_color);

        GradientDrawable border = new GradientDrawable();
        // The stroke is 1 dp rounded to whole pixels (3 px at density 3), with 4 dp corners.
        border.setStroke(Math.round(density), color);
        border.setCornerRadius(4 * density);

        titleView = new TextView(context);
        titleView.setTextColor(color);
        titleView.setGravity(Gravity.CENTER);
        titleView.setBackground(border);
        titleView.setPadding(Math.round(8 * density), Math.round(4 * density), Math.round(8 * density), Math.round(4 * density));
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyMessageDelegate(Messages.hollowButtonPressed.name(), null);
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /** Space between the title and the left and right of the border. */
    public void setTitleHorizontalPadding(int padding) {
        titleView.setPadding(padding, titleView.getPaddingTop(), padding, titleView.getPaddingBottom());
    }
}
