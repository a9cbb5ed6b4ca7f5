/*
 * Inflates the empty-day cell and turns a tap on its log button into a logCustomWorkout message to
 * the delegate; the cell reads no row data.
 */
package com.jallafen.android.common.fragments.dashboard.views;

import android.content.Context;
import android.view.View;

import com.jallafen.android.common.R;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.views.ItemView;

/**
 * Placeholder for a day without scheduled workouts; its button asks to log a custom workout.
 */
public class DashboardEmptyCellView extends ItemView {

    public enum Messages {
        logCustomWorkout
    }

    public DashboardEmptyCellView(Context themedContext, MessageDelegate delegate) {
        super(themedContext, delegate);
    }

    @Override
    protected void setupUI(Context themedContext) {
        super.setupUI(themedContext, R.layout.view_dashboard_empty_cell);
        findViewById(R.id.logButtonView).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message carries no payload, and the receiver matches it only by the enum
                // constant's name string, so renaming the constant changes the message.
                notifyMessageDelegate(Messages.logCustomWorkout.name(), null);
            }
        });
    }
}
