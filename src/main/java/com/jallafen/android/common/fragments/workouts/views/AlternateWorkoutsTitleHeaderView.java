/*
 * Header row that shows one string from the item's data map: setupUI inflates the layout and finds
 * the label, and each updateMainUi call refills it.
 */
package com.jallafen.android.common.fragments.workouts.views;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.views.ItemView;

/**
 * Header above the alternate workouts: the title of the scheduled workout ("title").
 */
public class AlternateWorkoutsTitleHeaderView extends ItemView {

    protected TextView titleLabelView;

    public AlternateWorkoutsTitleHeaderView(Context context, MessageDelegate messageDelegate) {
        super(context, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        super.setupUI(context, R.layout.view_alternate_workouts_title_header);
        titleLabelView = findViewById(R.id.titleLabelView);
    }

    @Override
    public void updateMainUi() {
        // The "title" entry is cast to String, so a value of another type throws
        // ClassCastException.
        titleLabelView.setText((String) data.get("title"));
    }
}
