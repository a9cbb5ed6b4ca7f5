/*
 * Shows the plan's share picture when a URL was given, then the workout's name and summary once it
 * is fetched by id. Its share button sends the workout's name and link through the system chooser.
 * The fetched workout is kept in a field, so a recreated view reuses it instead of fetching again.
 * The button stays disabled until the workout is present, because the share handler reads it.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.services.Api;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;

/**
 * Shown once a workout is logged or updated: the workout's summary and a button that shares its
 * link.
 */
public class ShareWorkoutFragment extends AppFragment
{
    private static final String TAG = "ShareWorkoutFragment";

    @PIView private ImageView shareImageView;
    @PIView private TextView nameTextView;
    @PIView private TextView summaryTextView;
    @PIView private View shareButtonView;

    @PIArg private Long userWorkoutId;
    /**
     * The plan's share picture, when the workout belongs to a plan.
     */
    @PIArg private String shareImageUrl;

    private UserWorkout userWorkout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.workout_logged);
        mLayout = R.layout.fragment_share_workout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (StringUtils.isNotBlank(shareImageUrl)) {
            Picasso.get().load(shareImageUrl).into(shareImageView);
        } else {
            // GONE frees the space instead of leaving an empty image.
            shareImageView.setVisibility(View.GONE);
        }

        if (userWorkout != null) {
            updateMainUi();
            return;
        }
        // Disabled until the fetch succeeds; if the fetch fails, only the loading indicator stops
        // and the button stays off.
        shareButtonView.setEnabled(false);
        setShowLoad(true);
        UserWorkout.show(userWorkoutId, UserWorkoutDataSourceLegacy.apiParamsWorkout(), Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                userWorkout = (UserWorkout) ((Api.ApiResponse) result).getResult();
                // The response may land after the view is gone. The field is still set, so the
                // next onViewCreated shows it without a new request.
                if (getView() != null) updateMainUi();
            }
        }).always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                // Runs on success or failure.
                setShowLoad(false);
            }
        });
    }

    private void updateMainUi() {
        nameTextView.setText(userWorkout.getName());
        summaryTextView.setText(userWorkout.workoutSummary());
        shareButtonView.setEnabled(true);
    }

    @PIMethod
    private void onClickShareButtonView() {
        // Plain text with the name as subject and the link as body; createChooser makes the system
        // show its app picker.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, userWorkout.getName());
        intent.putExtra(Intent.EXTRA_TEXT, userWorkout.getLink());
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }
}
