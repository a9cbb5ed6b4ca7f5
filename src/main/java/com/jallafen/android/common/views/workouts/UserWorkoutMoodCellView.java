/*
 * Builds the buttons once in setupUI, one equal-width TextView per value of
 * UserWorkout.Mood.adapterValues. updateMainUi then colours them by comparing each child's index
 * with the stored mood number. A click sends the mood's ordinal, while highlighting compares child
 * positions. The two agree only when adapterValues lists moods in declaration order starting at
 * ordinal 0.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.views.ItemView;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

/**
 * The mood of a logged workout ("userWorkout"), one button per UserWorkout.Mood. Picking one sends
 * selected("select", "mood", number); the buttons are dimmed and inactive while
 * "moodSelectionDisabled" (the host saves the choice).
 */
public class UserWorkoutMoodCellView extends ItemView {

    @PIView private LinearLayout moodsView;

    public UserWorkoutMoodCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_workout_mood_cell);
        for (final UserWorkout.Mood mood : UserWorkout.Mood.adapterValues()) {
            TextView moodView = new TextView(context);
            moodView.setText(mood.description().trim());
            moodView.setGravity(Gravity.CENTER);
            moodView.setTextSize(12);
            // Six density-independent pixels in pixels, e.g. 18 at a density of 3.0.
            int padding = (int) (getResources().getDisplayMetrics().density * 6);
            moodView.setPadding(padding, padding, padding, padding);
            moodView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mood numbers follow the declaration order (REALLY_BAD is 0).
                    notifySelectionDelegate("select", "mood", String.valueOf(mood.ordinal()));
                }
            });
            // Zero width with weight 1 splits the row's width equally among the moods.
            moodsView.addView(moodView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    @Override
    public void updateMainUi() {
        UserWorkout workout = (UserWorkout) data.get("userWorkout");
        boolean disabled = Boolean.TRUE.equals(data.get("moodSelectionDisabled"));
        // A null mood becomes -1, which matches no child index, so nothing is highlighted.
        long selected = workout.getMood() == null ? -1 : workout.getMood();
        int mainColor = getResources().getColor(R.color.main_color);

        for (int i = 0; i < moodsView.getChildCount(); i++) {
            TextView moodView = (TextView) moodsView.getChildAt(i);
            // A disabled TextView runs no click listener, and the halved alpha shows that state.
            moodView.setEnabled(!disabled);
            moodView.setAlpha(disabled ? 0.5f : 1f);
            // The chosen mood gets the main colour behind opaque white text; the others get a
            // transparent background and main-colour text.
            moodView.setBackgroundColor(i == selected ? mainColor : 0);
            moodView.setTextColor(i == selected ? 0xFFFFFFFF : mainColor);
        }
    }
}
