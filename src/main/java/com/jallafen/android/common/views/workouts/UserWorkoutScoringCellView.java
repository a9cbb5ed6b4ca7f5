/*
 * Reuses the parent's layout and showScore but builds the detail from recorded values. A missing
 * first value shows as an em dash, a second value follows " + ", and " (Rx)" is added when getRx
 * is true.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;

import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.views.plans.PlanWorkoutScoringCellView;

import org.apache.commons.lang3.StringUtils;

import java.text.DecimalFormat;

/**
 * The score of a logged workout ("userWorkout"): its value(s) and whether it was done Rx.
 */
public class UserWorkoutScoringCellView extends PlanWorkoutScoringCellView {

    public UserWorkoutScoringCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    /**
     * Needs a score type; where stats are not shown, only a recorded score is shown.
     */
    public static boolean shouldShow(UserWorkout userWorkout, Boolean showStats) {
        // With showStats true an unrecorded score still appears, as the dash; with null or false a
        // first value is required.
        return userWorkout != null && StringUtils.isNotBlank(userWorkout.getScoreType())
                && (Boolean.TRUE.equals(showStats) || userWorkout.getScoreValueOne() != null);
    }

    @Override
    public void updateMainUi() {
        UserWorkout workout = (UserWorkout) data.get("userWorkout");
        // "0.##" rounds to at most two decimals and drops trailing zeros, so 12.0 gives "12" and
        // 3.456 gives "3.46"; values 5 and 12.5 with Rx give "5 + 12.5 (Rx)".
        DecimalFormat format = new DecimalFormat("0.##");
        String score = workout.getScoreValueOne() == null ? "\u2014" : format.format(workout.getScoreValueOne());
        // Added even when the first value is missing, giving the dash followed by " + " and the
        // second value.
        if (workout.getScoreValueTwo() != null) score += " + " + format.format(workout.getScoreValueTwo());
        if (Boolean.TRUE.equals(workout.getRx())) score += " (Rx)";
        showScore("Score", scoreTitle(workout.getScoreType()) + ": " + score);
    }
}
