/*
 * Binds one exercise of a workout being logged to a row built from four data map entries: the
 * block and exercise logging forms, plus an optional planned exercise and library exercise. The
 * summary, progress text and its colour all branch on how many sets the exercise form holds.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.exercises.ExerciseGroupExerciseCellView;
import com.jallafen.android.common.views.plans.PlanWorkoutBlockHeaderView;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

/**
 * An exercise of the workout being logged ("exerciseForm"): name, sets and progress. The list
 * sends the row's "tap" (log it) and, on a sideways swipe, its "swipe" (delete it).
 */
public class LogWorkoutExerciseCellView extends ItemView {

    @PIView private View blockIndicatorView;
    @PIView private ImageView exerciseImageView;
    @PIView private TextView nameLabelView;
    @PIView private TextView summaryLabelView;
    @PIView private TextView progressLabelView;

    public LogWorkoutExerciseCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_workout_exercise_cell);
    }

    @Override
    public void updateMainUi() {
        UserWorkoutBlockForm blockForm = (UserWorkoutBlockForm) data.get("blockForm");
        UserWorkoutBlockExerciseForm exerciseForm = (UserWorkoutBlockExerciseForm) data.get("exerciseForm");
        PlanWorkoutBlockExercise planExercise = (PlanWorkoutBlockExercise) data.get("planExercise");
        Exercise exercise = (Exercise) data.get("exercise");

        nameLabelView.setText(exerciseForm.getName());
        int setCount = exerciseForm.getSetForms().size();
        // With no sets yet, the summary falls back to the plan's directions when a plan exercise
        // is present, otherwise to the form's own instructions.
        summaryLabelView.setText(setCount > 0 ? exerciseForm.exerciseSummary()
                : planExercise != null ? planExercise.exerciseDirections() : exerciseForm.getInstructions());

        // An exercise with zero sets never counts as complete, whatever isComplete returns, so an
        // empty form always shows the "of 0 sets" text in the detail colour.
        boolean complete = setCount > 0 && exerciseForm.isComplete();
        progressLabelView.setText(complete ? "\u2713 Completed" : exerciseForm.getExerciseViewCount() + " of " + setCount + " sets");
        progressLabelView.setTextColor(getResources().getColor(complete ? R.color.status_green : R.color.cell_detail_text));

        // The library exercise's thumbnail is used when that entry is present; otherwise the
        // form's stored image URL is used.
        ExerciseGroupExerciseCellView.showThumbnail(exerciseImageView, exercise != null ? exercise.getThumbnail() : exerciseForm.getExerciseImageUrl());
        // INVISIBLE, unlike GONE, keeps the indicator's space, so the row layout does not shift
        // whether or not the workout has special blocks.
        blockIndicatorView.setVisibility(Boolean.TRUE.equals(data.get("workoutHasSpecialBlocks")) ? VISIBLE : INVISIBLE);
        // The colour is set even while hidden; blockForm must be present here, unlike in the
        // add-set row, which checks it for null.
        blockIndicatorView.setBackgroundColor(PlanWorkoutBlockHeaderView.blockColor(getContext(), blockForm.getBlockType()));
    }
}
