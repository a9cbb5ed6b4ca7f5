/*
 * Draws the closing row of an exercise's sets, with the shared block strip, a "Total:" line from
 * exerciseTotalsSummary and a "Notes:" line. Each line is hidden separately when its text is
 * blank, so with neither the row shows only the strip.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.views.ItemView;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

import org.apache.commons.lang3.StringUtils;

/**
 * Closes the sets of a logged exercise ("userWorkoutBlockExercise") with its totals and notes.
 */
public class UserWorkoutBlockExerciseSummaryCellView extends ItemView {

    @PIView private View blockIndicatorView;
    @PIView private TextView summaryLabelView;
    @PIView private TextView notesLabelView;

    public UserWorkoutBlockExerciseSummaryCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_workout_block_exercise_summary_cell);
    }

    @Override
    public void updateMainUi() {
        UserWorkoutBlockExercise blockExercise = (UserWorkoutBlockExercise) data.get("userWorkoutBlockExercise");
        UserWorkoutBlockExerciseHeaderView.showBlockIndicator(blockIndicatorView, (UserWorkoutBlock) data.get("userWorkoutBlock"));

        String totals = blockExercise.exerciseTotalsSummary();
        // The prefix is set even for blank totals, giving "Total: " or "Total: null", but the next
        // line hides it.
        summaryLabelView.setText("Total: " + totals);
        summaryLabelView.setVisibility(StringUtils.isNotBlank(totals) ? VISIBLE : GONE);
        String notes = blockExercise.getNotes();
        // Same pattern: null notes produce "Notes: null", which stays hidden because
        // isNotBlank(null) is false.
        notesLabelView.setText("Notes: " + notes);
        notesLabelView.setVisibility(StringUtils.isNotBlank(notes) ? VISIBLE : GONE);
    }
}
