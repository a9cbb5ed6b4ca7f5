/*
 * Draws one set row from row data alone, keeping no state between binds. It shows the block's
 * coloured strip via the header's shared helper, the set's summary text, a PR marker and an
 * optional separator.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.views.ItemView;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

/**
 * One logged set ("userWorkoutBlockExerciseSet"): its summary and a PR badge, with a separator
 * below when "shouldShowSeparator".
 */
public class UserWorkoutBlockExerciseSetCellView extends ItemView {

    @PIView private View blockIndicatorView;
    @PIView private TextView summaryLabelView;
    @PIView private View prLabelView;
    @PIView private View separatorView;

    public UserWorkoutBlockExerciseSetCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_workout_block_exercise_set_cell);
    }

    @Override
    public void updateMainUi() {
        UserWorkoutBlockExerciseSet set = (UserWorkoutBlockExerciseSet) data.get("userWorkoutBlockExerciseSet");
        // The block comes from the row's "userWorkoutBlock", not from the set; a null block throws
        // inside showBlockIndicator.
        UserWorkoutBlockExerciseHeaderView.showBlockIndicator(blockIndicatorView, (UserWorkoutBlock) data.get("userWorkoutBlock"));
        summaryLabelView.setText(set.setSummary());
        // getPr is a Boolean, so null and false both hide the badge.
        prLabelView.setVisibility(Boolean.TRUE.equals(set.getPr()) ? VISIBLE : GONE);
        // A missing key hides the separator; the host must set it to true explicitly.
        separatorView.setVisibility(Boolean.TRUE.equals(data.get("shouldShowSeparator")) ? VISIBLE : GONE);
    }
}
