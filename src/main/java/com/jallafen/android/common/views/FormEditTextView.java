package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;

import com.jallafen.android.common.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Labelled form field (the label is android:hint). Its input is the TextInputEditText with id
 * editText, taken from the layout or added when the layout gives none.
 */
public class FormEditTextView extends TextInputLayout {

    public FormEditTextView(Context context) {
        super(context);
    }

    public FormEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This runs after inflation, so an editText given by the layout is kept. A new one is
        // added only when it is missing, so R.id.editText can always be found.
        if (findViewById(R.id.editText) == null) {
            TextInputEditText editText = new TextInputEditText(getContext());
            editText.setId(R.id.editText);
            addView(editText);
        }
    }
}
