/*
 * Shows the notes of "userWorkout" as they are, with no blank check and no label. A workout
 * without notes leaves an empty label, because the cell itself never hides.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.views.ItemView;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

/**
 * The notes of a logged workout ("userWorkout").
 */
public class UserWorkoutNotesCellView extends ItemView {

    @PIView private TextView notesLabelView;

    public UserWorkoutNotesCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_workout_notes_cell);
    }

    @Override
    public void updateMainUi() {
        // A null notes value shows as empty text; a missing row value throws.
        notesLabelView.setText(((UserWorkout) data.get("userWorkout")).getNotes());
    }
}
