/*
 * updateMainUi reads the block, the block exercise and the catalog exercise from the row data. It
 * finds the exercise's position in the block's list, and that position decides whether the
 * separator and block title appear. The exercise supplies a fallback name and the thumbnail.
 * showBlockIndicator is static and package-visible. The set and summary cells use it too, so all
 * rows of one block draw the same coloured strip.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.exercises.ExerciseGroupExerciseCellView;
import com.jallafen.android.common.views.plans.PlanWorkoutBlockHeaderView;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

import org.apache.commons.lang3.StringUtils;

/**
 * Section header for one exercise of a logged workout ("userWorkoutBlockExercise"). The first
 * exercise of a block carries the block's summary (when the workout has special blocks) and,
 * after the first block, a separator. The list sends the header's "tap" (toggling its sets);
 * the chevron follows "expanded".
 */
public class UserWorkoutBlockExerciseHeaderView extends ItemView {

    @PIView private View separatorView;
    @PIView private TextView blockTitleLabelView;
    @PIView private View blockIndicatorView;
    @PIView private ImageView exerciseImageView;
    @PIView private TextView nameLabelView;
    @PIView private TextView chevronLabelView;

    public UserWorkoutBlockExerciseHeaderView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_workout_block_exercise_header);
    }

    @Override
    public void updateMainUi() {
        UserWorkoutBlock block = (UserWorkoutBlock) data.get("userWorkoutBlock");
        UserWorkoutBlockExercise blockExercise = (UserWorkoutBlockExercise) data.get("userWorkoutBlockExercise");
        Exercise exercise = (Exercise) data.get("exercise");

        // indexOf uses equals and returns the first match, so any entry equal to the first counts
        // as first, and one not in the list gives -1 and counts as not first.
        boolean firstInBlock = block.getExercises().indexOf(blockExercise) == 0;
        // Needs both conditions: the first exercise of the second block gets a separator, the
        // second exercise of any block never does.
        separatorView.setVisibility(firstInBlock && !Boolean.TRUE.equals(data.get("isFirstBlock")) ? VISIBLE : GONE);
        String blockTitle = block.blockSummary();
        blockTitleLabelView.setText(blockTitle);
        // Shown only for the first exercise, only when "workoutHasSpecialBlocks" is true, and only
        // when the summary is not blank.
        blockTitleLabelView.setVisibility(firstInBlock && Boolean.TRUE.equals(data.get("workoutHasSpecialBlocks")) && StringUtils.isNotBlank(blockTitle) ? VISIBLE : GONE);
        showBlockIndicator(blockIndicatorView, block);

        String name = blockExercise.getName();
        // The block exercise's own name wins; the catalog name is used only when that is blank and
        // an exercise exists, otherwise the blank name is shown as is.
        nameLabelView.setText(StringUtils.isBlank(name) && exercise != null ? exercise.getName() : name);
        // With no exercise a null thumbnail is passed.
        ExerciseGroupExerciseCellView.showThumbnail(exerciseImageView, exercise == null ? null : exercise.getThumbnail());
        // Only an explicit false shows the collapsed chevron; a missing or null "expanded" shows
        // it open.
        chevronLabelView.setText(Boolean.FALSE.equals(data.get("expanded")) ? "\u25b8" : "\u25be");
    }

    /**
     * Colours the indicator by block type; blocks without a type or summary show none.
     */
    static void showBlockIndicator(View indicator, UserWorkoutBlock block) {
        // isNotEmpty, not isNotBlank, so a whitespace-only summary still counts; INVISIBLE rather
        // than GONE keeps the strip's space so rows line up, and a null type gets the shared
        // "other" colour.
        boolean special = StringUtils.isNotEmpty(block.getBlockType()) || StringUtils.isNotEmpty(block.blockSummary());
        indicator.setVisibility(special ? VISIBLE : INVISIBLE);
        indicator.setBackgroundColor(PlanWorkoutBlockHeaderView.blockColor(indicator.getContext(), block.getBlockType()));
    }
}
