// Stand-in for the com.fuzz dialogs library: shows a simple alert.
package com.fuzz.android.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogModule {

    /** Shows an alert with the message, title and one button; the listener may be null. */
    public static AlertDialog makeDialog(Context context, String message, String title, String buttonText, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, listener)
                .show();
    }
}
