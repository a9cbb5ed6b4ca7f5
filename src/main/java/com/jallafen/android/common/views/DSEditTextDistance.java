/*
 * Builds a horizontal row in code: a numeric EditText that stretches, then a padded unit TextView
 * sized to its text. A tap on the unit is only forwarded to the delegate. The unit text itself
 * changes only through setLabel, so whoever handles the tap must set the new label and convert the
 * value.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Distance field followed by its unit label; tapping the unit asks the delegate to switch units.
 */
public class DSEditTextDistance extends LinearLayout {

    /**
     * Receives the unit TextView that was tapped.
     */
    public interface EditTextDistanceDelegate {
        void onDistanceUnitPress(View view);
    }

    private final EditText inputEditText;
    private final TextView unitView;
    /**
     * Null until set; taps before that do nothing.
     */
    private EditTextDistanceDelegate delegate;

    public DSEditTextDistance(Context context) {
        this(context, null);
    }

    public DSEditTextDistance(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        inputEditText = new EditText(context);
        inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputEditText.setSelectAllOnFocus(true);
        // Zero width with weight 1 gives the field all the width left after the unit view is
        // measured.
        addView(inputEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        unitView = new TextView(context);
        // Converts 8 dp to pixels: density 2.0 gives 16 px, and density 1.5 gives 12 px.
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        unitView.setPadding(padding, padding, padding, padding);
        unitView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delegate is read at tap time, so one set after construction still takes
                // effect.
                if (delegate != null) {
                    delegate.onDistanceUnitPress(view);
                }
            }
        });
        addView(unitView);
    }

    public void setEditTextDistanceDelegate(EditTextDistanceDelegate delegate) {
        this.delegate = delegate;
    }

    public EditText getInputEditText() {
        return inputEditText;
    }

    public String getInputText() {
        return inputEditText.getText().toString();
    }

    public void setInputText(String text) {
        inputEditText.setText(text);
    }

    /** The unit shown after the value, e.g. "miles". */
    public String getLabel() {
        // Unlike DSEditText.getLabel, this returns the unit text rather than the TextView.
        return unitView.getText().toString();
    }

    public void setLabel(String label) {
        unitView.setText(label);
    }

    public void setAsDecimal() {
        // Same input type as DSEditText.setAsDecimal: the number class plus the decimal flag.
        inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }
}
