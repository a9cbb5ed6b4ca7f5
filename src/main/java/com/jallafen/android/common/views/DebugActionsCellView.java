/*
 * Cell for two buttons, inflated from its layout into itself. Each @PIMethod method sends the same
 * first two selection values, "pressed" and "button", and only the third differs. The receiver
 * tells the buttons apart by that last value.
 */
package com.jallafen.android.common.views;

import android.content.Context;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PowerInflater;

/**
 * Debug screen buttons: email the logs ("pressed", "button", "email") and clear them ("reset").
 */
public class DebugActionsCellView extends ItemView {

    public DebugActionsCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        // This view is passed as the root, so the layout's views become children of the cell.
        PowerInflater.inflate(this, context, R.layout.view_debug_actions_cell);
    }

    @PIMethod
    private void onClickEmailButtonView() {
        // "email" is the only value that separates this press from the reset button's.
        notifySelectionDelegate("pressed", "button", "email");
    }

    @PIMethod
    private void onClickResetButtonView() {
        // "reset" is the value the selection delegate matches against.
        notifySelectionDelegate("pressed", "button", "reset");
    }
}
