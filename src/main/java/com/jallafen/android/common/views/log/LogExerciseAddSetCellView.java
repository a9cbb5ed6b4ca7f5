/*
 * Shows a single add button at the end of an exercise's logged rows. Its label depends on the
 * block type read from the row's data map, and a click reports a fixed selection to the selection
 * delegate without reading the data map.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.views.ItemView;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

/**
 * The last row of an exercise being logged: a button that sends selected("pressed", "button",
 * "add"). Circuits count rounds, other blocks sets ("blockForm").
 */
public class LogExerciseAddSetCellView extends ItemView {

    @PIView private TextView addButtonView;

    public LogExerciseAddSetCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_add_set_cell);
        addButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike rows that read a "tap" map, every instance sends these same three fixed
                // strings.
                notifySelectionDelegate("pressed", "button", "add");
            }
        });
    }

    @Override
    public void updateMainUi() {
        UserWorkoutBlockForm blockForm = (UserWorkoutBlockForm) data.get("blockForm");
        // A missing "blockForm" falls back to the set label: block type "circuit" gives "+ Add
        // Round", and any other type, null or no form gives "+ Add Set".
        boolean circuit = blockForm != null && "circuit".equals(blockForm.getBlockType());
        addButtonView.setText(circuit ? "+ Add Round" : "+ Add Set");
    }
}
