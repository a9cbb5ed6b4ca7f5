/*
 * Dashboard card that reminds the user about a workout that was saved but not logged. A tap
 * anywhere on the card sends logSavedWorkout to the message delegate, and the close button sends
 * deleteSavedWorkout through the ButterKnife binding. updateMainUi sets a fixed title and, when a
 * "savedWorkout" entry is present, a sub-label containing its date. The card-wide click listener
 * is attached in setupUI, right after the layout is inflated.
 */
package com.jallafen.android.common.fragments.dashboard.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.jallafen.android.common.R;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.views.ItemView;

import java.time.format.DateTimeFormatter;

public class DashboardSavedWorkoutCellView extends ItemView {

    private static final String TAG = "DashboardSavedWorkoutCellView";

    /**
     * The delegate receives these as name() strings with no payload, so the owner must know which
     * saved workout is meant.
     */
    public enum Messages {
        logSavedWorkout,
        deleteSavedWorkout
    }

    /*
     * UI properties
     */

    @BindView(R.id.savedWorkoutLabelView)
    protected TextView savedWorkoutLabelView;
    @BindView(R.id.savedWorkoutSubLabelView)
    protected TextView savedWorkoutSubLabelView;

    /*
     * Initialisation
     */

    public DashboardSavedWorkoutCellView(Context themedContext, MessageDelegate delegate) {
        super(themedContext, delegate);
    }

    @Override
    protected void setupUI(Context themedContext) {
        super.setupUI(themedContext, R.layout.view_dashboard_saved_workout_cell);

        // Set up an on click listener for the view
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the close button is handled by that button's own listener and does not
                // also reach this card-wide listener.
                notifyMessageDelegate(DashboardSavedWorkoutCellView.Messages.logSavedWorkout.name(), null);
            }
        });
    }

    /*
     * UI updates
     */

    @Override
    public void updateMainUi() {
        this.savedWorkoutLabelView.setText("Workout In Progress");

        UserWorkoutFormObject savedWorkout = (UserWorkoutFormObject)data.get("savedWorkout");
        // With no saved workout only the title is reset, and the sub-label keeps its previous
        // text.
        if (savedWorkout != null) {
            // The pattern gives a zero-padded month and day followed by a four-digit year. format
            // throws if getWorkoutDate returns a temporal without day, month and year fields.
            DateTimeFormatter customFormatter = DateTimeFormatter.ofPattern("MM/dd/yyyy");
            String dateString = customFormatter.format(savedWorkout.getWorkoutDate());
            this.savedWorkoutSubLabelView.setText("Your workout from " + dateString + " hasn't been logged. Tap here to resume it.");
        }
    }

    /*
     * User actions
     */

    @OnClick(R.id.closeButtonView)
    protected void handleCloseButtonViewTap() {
        notifyMessageDelegate(Messages.deleteSavedWorkout.name(), null);
    }
}
