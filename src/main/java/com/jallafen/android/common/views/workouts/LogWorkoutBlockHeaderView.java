/*
 * Reads a UserWorkoutBlockForm from "workoutBlockForm" in place of a plan block and hands its
 * summary, instructions and type to the inherited showBlock, so separator, colour, collapsing and
 * links behave exactly as for a plan block.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;

import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.views.plans.PlanWorkoutBlockHeaderView;

/**
 * Header of a block being logged ("workoutBlockForm"); drawn and toggled like a plan block header.
 */
public class LogWorkoutBlockHeaderView extends PlanWorkoutBlockHeaderView {

    public LogWorkoutBlockHeaderView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    public void updateMainUi() {
        // A row without this key, or with another type under it, throws here.
        UserWorkoutBlockForm block = (UserWorkoutBlockForm) data.get("workoutBlockForm");
        showBlock(block.blockSummary(), block.getInstructions(), block.getBlockType());
    }
}
