package com.jallafen.android.common.views.log;

import android.content.Context;

import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.views.plans.PlanWorkoutInstructionsCellView;

import org.apache.commons.lang3.StringUtils;

/**
 * The instructions of the exercise being logged ("exerciseForm"), collapsible like the workout
 * instructions: a tap sends selected("toggle", "instructions", indexPath), links ("open", "url").
 * Hidden when there are none.
 */
public class LogExerciseAboutCellView extends PlanWorkoutInstructionsCellView {

    public LogExerciseAboutCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    public void updateMainUi() {
        String instructions = ((UserWorkoutBlockExerciseForm) data.get("exerciseForm")).getInstructions();
        // Blank instructions pass an empty title, which the hidden state depends on. The row needs
        // "exerciseForm"; a missing one throws here.
        showInstructions(StringUtils.isNotBlank(instructions) ? "Instructions" : "", instructions);
    }
}
