/*
 * Binds one prescribed exercise of a plan workout block to a row. The plan entry supplies the name
 * and directions, the optional library exercise supplies a thumbnail and a fallback name, and the
 * block supplies the indicator colour.
 */
package com.jallafen.android.common.views.plans;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.exercises.ExerciseGroupExerciseCellView;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

import org.apache.commons.lang3.StringUtils;

/**
 * An exercise of a plan workout ("planWorkoutBlockExercise", its "exercise" when loaded) with its
 * prescribed sets; the block colour shows when the workout has special blocks. The list sends the
 * row's "tap".
 */
public class PlanWorkoutBlockExerciseCellView extends ItemView {

    @PIView private View blockIndicatorView;
    @PIView private ImageView exerciseImageView;
    @PIView private TextView nameLabelView;
    @PIView private TextView directionsLabelView;

    public PlanWorkoutBlockExerciseCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_workout_block_exercise_cell);
    }

    @Override
    public void updateMainUi() {
        PlanWorkoutBlock block = (PlanWorkoutBlock) data.get("planWorkoutBlock");
        PlanWorkoutBlockExercise planExercise = (PlanWorkoutBlockExercise) data.get("planWorkoutBlockExercise");
        Exercise exercise = (Exercise) data.get("exercise");

        String name = planExercise.getName();
        // The library name is used only when the plan's own name is blank and the exercise is
        // loaded; otherwise the plan name is shown, even if it is blank.
        nameLabelView.setText(StringUtils.isBlank(name) && exercise != null ? exercise.getName() : name);
        directionsLabelView.setText(planExercise.exerciseDirections());
        // With no library exercise the thumbnail gets a null URL, so the default image stays.
        ExerciseGroupExerciseCellView.showThumbnail(exerciseImageView, exercise == null ? null : exercise.getThumbnail());

        // INVISIBLE keeps the indicator's width, so the row layout does not shift whether or not
        // the indicator shows.
        blockIndicatorView.setVisibility(Boolean.TRUE.equals(data.get("planWorkoutHasSpecialBlocks")) ? VISIBLE : INVISIBLE);
        // Both "planWorkoutBlock" and "planWorkoutBlockExercise" must be present; unlike the
        // library exercise, neither is checked for null.
        blockIndicatorView.setBackgroundColor(PlanWorkoutBlockHeaderView.blockColor(getContext(), block.getBlockType()));
    }
}
