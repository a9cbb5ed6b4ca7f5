// Stand-in for the com.fuzz views library: an alert dialog builder with one text field whose
// input is checked when the positive button is pressed.
package com.fuzz.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

public class EditTextDialogBuilder extends AlertDialog.Builder {

    public interface ValidityChecker {
        boolean isValid(String text);
    }

    public interface InputCheckListener {
        void onFailure(String text);

        void onSuccess(String text);
    }

    private final EditText editText;
    private ValidityChecker validityChecker;
    private InputCheckListener inputCheckListener;

    /** A bare variation (e.g. TYPE_TEXT_VARIATION_EMAIL_ADDRESS) is taken as a text variation. */
    public EditTextDialogBuilder(Context context, int inputType, String hint) {
        super(context);
        editText = new EditText(context);
        editText.setInputType((inputType & InputType.TYPE_MASK_CLASS) == 0 ? inputType | InputType.TYPE_CLASS_TEXT : inputType);
        editText.setHint(hint);
        setView(editText);
    }

    public EditTextDialogBuilder setValidityChecker(ValidityChecker validityChecker) {
        this.validityChecker = validityChecker;
        return this;
    }

    public EditTextDialogBuilder setInputCheckListener(InputCheckListener inputCheckListener) {
        this.inputCheckListener = inputCheckListener;
        return this;
    }

    /** On press the text goes to onSuccess when valid (or no checker is set), else to onFailure. */
    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return super.setPositiveButton(text, (dialog, which) -> {
            String input = editText.getText().toString();
            if (inputCheckListener != null) {
                if (validityChecker == null || validityChecker.isValid(input)) {
                    inputCheckListener.onSuccess(input);
                } else {
                    inputCheckListener.onFailure(input);
                }
            }
            if (listener != null) {
                listener.onClick(dialog, which);
            }
        });
    }
}
