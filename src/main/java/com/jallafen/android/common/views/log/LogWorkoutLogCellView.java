/*
 * Shows one button whose label comes from the row's "title" entry. setupUI wires a click that
 * reports a fixed selection, and updateMainUi only refreshes the label.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.views.ItemView;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

/**
 * The button under a workout being logged ("title": "Log" or "Update"); a tap sends
 * selected("logWorkoutSelected", "view", "").
 */
public class LogWorkoutLogCellView extends ItemView {

    @PIView private TextView logButtonView;

    public LogWorkoutLogCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_workout_log_cell);
        logButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three arguments are constants, so every instance sends the same event; the
                // value is an empty string, not null.
                notifySelectionDelegate("logWorkoutSelected", "view", "");
            }
        });
    }

    @Override
    public void updateMainUi() {
        // A missing "title" entry sets null, which a TextView shows as empty text.
        logButtonView.setText((String) data.get("title"));
    }
}
