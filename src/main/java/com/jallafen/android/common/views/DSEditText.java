/*
 * Builds a vertical layout in code: a label TextView is added first and a full-width EditText
 * second, so the label sits above the field. Callers reach both children through the getters for
 * styling, while the text getter and setter pass straight through to the field.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Number field with a label above it. Whole numbers unless setAsDecimal is called.
 */
public class DSEditText extends LinearLayout {

    private final TextView label;
    private final EditText inputEditText;

    public DSEditText(Context context) {
        // Passing null attributes lets both constructors build the same two children.
        this(context, null);
    }

    public DSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        label = new TextView(context);
        addView(label);
        inputEditText = new EditText(context);
        // The number class alone admits digits only, with no decimal point or sign.
        inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Focusing selects the current value, so the first keystroke replaces it instead of
        // appending.
        inputEditText.setSelectAllOnFocus(true);
        addView(inputEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public EditText getInputEditText() {
        return inputEditText;
    }

    public TextView getLabel() {
        return label;
    }

    public String getInputText() {
        // Raw field text, possibly empty; parsing it into a number is left to the caller.
        return inputEditText.getText().toString();
    }

    public void setInputText(String text) {
        inputEditText.setText(text);
    }

    public void setAsDecimal() {
        // The decimal flag is combined with the number class, so digits plus one decimal point are
        // accepted.
        inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }
}
