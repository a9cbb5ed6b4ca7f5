/*
 * Builds three NumberPickers in a row, each followed by a unit label: hours run 0 to 99, minutes
 * and seconds 0 to 59. setTotalTimeMillis splits a duration across the pickers, and the getters
 * read each picker back separately, so callers recombine the total themselves.
 */
package com.jallafen.android.common.views.dialogviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Hours, minutes and seconds pickers side by side.
 */
public class HourMinuteSecondView extends LinearLayout {

    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final NumberPicker secondPicker;

    public HourMinuteSecondView(Context context) {
        this(context, null);
    }

    public HourMinuteSecondView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        hourPicker = addPicker(context, 99, "h");
        minutePicker = addPicker(context, 59, "m");
        secondPicker = addPicker(context, 59, "s");
    }

    private NumberPicker addPicker(Context context, int maxValue, String unit) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(maxValue);
        addView(picker);
        TextView unitView = new TextView(context);
        unitView.setText(unit);
        // This padding is in raw pixels, not dp: 8 px before the unit and 16 px after it.
        unitView.setPadding(8, 0, 16, 0);
        addView(unitView);
        return picker;
    }

    /** Shows a duration, e.g. 3723000 ms as 1 h 2 m 3 s. */
    public void setTotalTimeMillis(long millis) {
        // Sub-second remainders are dropped, so 1999 ms becomes 1 s.
        long seconds = millis / 1000;
        // Hours are capped at the picker's maximum of 99, so 400000 s (111 h) shows 99 h, while
        // minutes and seconds still show 6 m 40 s.
        hourPicker.setValue((int) Math.min(seconds / 3600, hourPicker.getMaxValue()));
        minutePicker.setValue((int) (seconds / 60 % 60));
        secondPicker.setValue((int) (seconds % 60));
    }

    public Integer getCurrentHour() {
        return hourPicker.getValue();
    }

    public Integer getCurrentMinute() {
        return minutePicker.getValue();
    }

    public Integer getCurrentSecond() {
        return secondPicker.getValue();
    }
}
