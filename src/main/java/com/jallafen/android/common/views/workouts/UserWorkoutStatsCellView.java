/*
 * Puts a UserWorkoutStatsView, built in code, inside an item cell. On each bind it feeds that view
 * a logged workout's totals through showTotals, so the row matches the standalone stats layout and
 * units.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;

import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;

/**
 * The totals of a logged workout ("userWorkout") in a stats row.
 */
public class UserWorkoutStatsCellView extends ItemView {

    private UserWorkoutStatsView statsView;

    public UserWorkoutStatsCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        // One stats view per cell, kept and reused across binds.
        statsView = new UserWorkoutStatsView(context);
        addView(statsView);
    }

    @Override
    public void updateMainUi() {
        UserWorkout workout = (UserWorkout) data.get("userWorkout");
        // Totals are passed directly rather than through setWorkoutIds, so nothing is fetched;
        // showTotals stores them, so a user data change redraws this workout.
        statsView.showTotals(workout.getTotalTime(), workout.getTotalCalories(), workout.getTotalPoints(), workout.getTotalWeight(), workout.getTotalDistance());
    }
}
