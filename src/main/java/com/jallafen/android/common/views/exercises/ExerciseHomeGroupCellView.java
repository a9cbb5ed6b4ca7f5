/*
 * Renders one list row holding a single line of text from the row's data map under "text". setupUI
 * inflates the row layout into this view, and updateMainUi copies the text into the label each
 * time it runs.
 */
package com.jallafen.android.common.views.exercises;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.views.ItemView;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

/**
 * A group of exercises to open ("text"); the list sends the row's "tap".
 */
public class ExerciseHomeGroupCellView extends ItemView {

    @PIView private TextView textLabelView;

    public ExerciseHomeGroupCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_exercise_home_group_cell);
    }

    @Override
    public void updateMainUi() {
        // The cast expects the "text" entry to be a String or absent; any other type throws
        // ClassCastException when the row is bound.
        textLabelView.setText((String) data.get("text"));
    }
}
