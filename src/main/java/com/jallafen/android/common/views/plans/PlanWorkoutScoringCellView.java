/*
 * Draws the scoring row of a plan workout. updateMainUi reads "planWorkout" from the row data and
 * builds one detail line from its score type and optional time limit. It hands that line to
 * showScore, which subclasses also call with their own title and detail. shouldShow lets a host
 * decide, before binding, whether the row is needed.
 */
package com.jallafen.android.common.views.plans;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.ItemView;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

/**
 * How a plan workout ("planWorkout") is scored, with its time cap when it has one.
 */
public class PlanWorkoutScoringCellView extends ItemView {

    @PIView private TextView titleLabelView;
    @PIView private TextView detailLabelView;

    public PlanWorkoutScoringCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    /**
     * Only workouts with a score type are scored.
     */
    public static boolean shouldShow(PlanWorkout planWorkout) {
        // A null workout and a null, empty or whitespace-only score type all give false.
        return planWorkout != null && StringUtils.isNotBlank(planWorkout.getScoreType());
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_workout_scoring_cell);
    }

    @Override
    public void updateMainUi() {
        PlanWorkout planWorkout = (PlanWorkout) data.get("planWorkout");
        // A null, zero or negative limit adds no time cap; a positive one is taken as seconds and
        // multiplied by 1000 before formatting, e.g. 600 is passed as 600000.
        Long timeLimit = planWorkout.getTimeLimit();
        String detail = "Score: " + scoreTitle(planWorkout.getScoreType());
        if (timeLimit != null && timeLimit > 0) detail += "  \u00b7  Time cap " + DateUtils.getTimerTime(timeLimit * 1000);
        showScore("Scoring", detail);
    }

    /**
     * Shared with subclasses, which pass their own title and detail instead of the plan's.
     */
    protected void showScore(String title, String detail) {
        titleLabelView.setText(title);
        detailLabelView.setText(detail);
    }

    /**
     * A score type as a title, e.g. "rounds_and_reps" gives "Rounds And Reps".
     */
    public static String scoreTitle(String scoreType) {
        // Underscores become spaces first, then capitalizeFully lower-cases the rest of each word,
        // so "AMRAP" gives "Amrap"; a null scoreType throws here.
        return WordUtils.capitalizeFully(scoreType.replace('_', ' '));
    }
}
