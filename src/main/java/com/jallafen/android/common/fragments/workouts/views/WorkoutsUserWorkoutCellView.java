/*
 * List cell for a logged workout: setupUI inflates the layout, finds three views and wires the
 * preview button, and updateMainUi fills them from the "userWorkout" entry of the data map each
 * time the row is bound. A preview tap reaches the list through the MessageDelegate as the message
 * "previewWorkout" with the UserWorkout as payload.
 */
package com.jallafen.android.common.fragments.workouts.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.views.ItemView;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

/**
 * A logged workout ("userWorkout") in the favourite and recent lists: name, date and size. The
 * row tap is the list's (log or schedule it again); the preview button asks to open the workout.
 */
public class WorkoutsUserWorkoutCellView extends ItemView {

    public enum Messages {
        previewWorkout
    }

    protected ImageView workoutImageView;
    protected TextView nameLabelView;
    protected TextView summaryLabelView;

    public WorkoutsUserWorkoutCellView(Context context, MessageDelegate messageDelegate) {
        super(context, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        super.setupUI(context, R.layout.view_workouts_user_workout_cell);
        workoutImageView = findViewById(R.id.workoutImageView);
        nameLabelView = findViewById(R.id.nameLabelView);
        summaryLabelView = findViewById(R.id.summaryLabelView);
        findViewById(R.id.previewButtonView).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // data is read when the button is tapped, not at setup, so the payload is
                // whichever workout the cell holds at that moment.
                notifyMessageDelegate(Messages.previewWorkout.name(), data.get("userWorkout"));
            }
        });
    }

    @Override
    public void updateMainUi() {
        UserWorkout workout = (UserWorkout) data.get("userWorkout");
        nameLabelView.setText(workout.getName());
        summaryLabelView.setText(workout.workoutSummary());

        // The placeholder is set first so a reused cell does not keep the previous workout's
        // picture when the image URL is blank.
        workoutImageView.setImageResource(R.drawable.placeholder_clipboard);
        if (StringUtils.isNotBlank(workout.getImageUrl()))
            Picasso.get().load(workout.getImageUrl()).placeholder(R.drawable.placeholder_clipboard).error(R.drawable.placeholder_clipboard).into(workoutImageView);
    }
}
