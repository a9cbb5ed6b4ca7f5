/*
 * The button label follows "isFavorite" from the row data. A tap never changes the label itself.
 * It only notifies the delegate, and the new state appears on the next updateMainUi.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.views.ItemView;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

/**
 * Heart toggle of a logged workout ("isFavorite"); a tap sends selected("toggle", "favorite", "")
 * and the host redraws the row.
 */
public class UserWorkoutFavoriteCellView extends ItemView {

    @PIView private TextView favoriteButtonView;

    public UserWorkoutFavoriteCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_workout_favorite_cell);
        favoriteButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The third argument is an empty string; the label keeps its old text until the
                // row is bound again.
                notifySelectionDelegate("toggle", "favorite", "");
            }
        });
    }

    @Override
    public void updateMainUi() {
        // A missing or null key shows the "Add to Favorites" label.
        boolean favorite = Boolean.TRUE.equals(data.get("isFavorite"));
        favoriteButtonView.setText(favorite ? "\u2665 Favorite" : "\u2661 Add to Favorites");
    }
}
