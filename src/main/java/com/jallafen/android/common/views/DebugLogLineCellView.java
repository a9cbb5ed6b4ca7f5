/*
 * Fills two labels from the cell's data: timestamp, level and source joined on one line, and the
 * message on the other. The message's colour depends on the level.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

/**
 * One debug log line: time, level and source above the message; error lines are red.
 */
public class DebugLogLineCellView extends ItemView {

    @PIView private TextView detailsLabelView;
    @PIView private TextView messageLabelView;

    public DebugLogLineCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_debug_log_line_cell);
    }

    @Override
    public void updateMainUi() {
        // Two spaces separate the three parts; concatenation turns a null value into the text
        // "null", so a line without a source still shows three parts.
        detailsLabelView.setText(data.get("timestamp") + "  " + data.get("level") + "  " + data.get("source"));
        // String.valueOf makes a null message show as "null" instead of failing.
        messageLabelView.setText(String.valueOf(data.get("message")));
        // Only the exact lowercase text "error" turns red, so "ERROR" keeps the normal colour. The
        // colour is set again on every update, so a view updated later for a non-error line goes
        // back to the details label's colour.
        messageLabelView.setTextColor("error".equals(String.valueOf(data.get("level"))) ? Color.RED : detailsLabelView.getCurrentTextColor());
    }
}
