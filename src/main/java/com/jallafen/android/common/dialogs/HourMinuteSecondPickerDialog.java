package com.jallafen.android.common.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jallafen.android.common.views.dialogviews.HourMinuteSecondView;

/**
 * Asks for a duration in hours, minutes and seconds; OK hands the picker to the listener.
 */
public class HourMinuteSecondPickerDialog extends AlertDialog {

    public interface OnTimeSetListener {
        void onTimeSet(HourMinuteSecondView view);
    }

    private final HourMinuteSecondView pickerView;

    public HourMinuteSecondPickerDialog(Context context, final OnTimeSetListener listener) {
        super(context);
        pickerView = new HourMinuteSecondView(context);
        setView(pickerView);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing focus commits a value still being typed into a picker.
                pickerView.clearFocus();
                if (listener != null) {
                    listener.onTimeSet(pickerView);
                }
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    /** Pre-sets the pickers. */
    public void setTotalTimeMillis(long millis) {
        pickerView.setTotalTimeMillis(millis);
    }
}
