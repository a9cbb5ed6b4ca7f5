/*
 * Keeps the five totals it last drew in fields, and showTotals is the one place that writes both
 * those fields and the labels. setStatsObject draws a form's values at once. setWorkoutIds resets
 * everything to zero and adds each fetched workout as its response comes in. Registering for
 * User.MESSAGE_DATA_CHANGED makes handleMessage redraw the stored sums, so
 * MetricConversionStrategy formats them again with the current settings.
 */
package com.jallafen.android.common.views.user;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Messenger;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.IBView;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;

/**
 * Workout totals in a row: time, calories, points, weight and distance. Shows either a workout
 * being logged (setStatsObject) or the sum of logged workouts fetched by id (setWorkoutIds).
 * Times are in seconds, distances in feet. The totals shown are shown again in the user's units
 * when the user's data (such as the metric setting) changes.
 */
public class UserWorkoutStatsView extends IBView implements Messenger.Observer {

    @PIView private TextView timeLabelView;
    @PIView private TextView caloriesLabelView;
    @PIView private TextView pointsLabelView;
    @PIView private TextView weightLabelView;
    @PIView private TextView distanceLabelView;

    /**
     * The list from the latest setWorkoutIds call, also used as an identity token by pending
     * callbacks; null after setStatsObject.
     */
    private List<Long> workoutIds;
    /** The totals shown. */
    private long sumTime, sumCalories, sumPoints;
    private double sumWeight, sumDistance;

    public UserWorkoutStatsView(Context context) {
        super(context);
    }

    public UserWorkoutStatsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_workout_stats);
        Messenger.getInstance().register(User.MESSAGE_DATA_CHANGED, this);
    }

    @Override
    public void handleMessage(String key, Map<String, ?> payload) {
        // The payload is ignored; only the stored sums are redrawn.
        showTotals(sumTime, sumCalories, sumPoints, sumWeight, sumDistance);
    }

    public void setStatsObject(UserWorkoutFormObject workoutForm) {
        // Clearing the ids makes pending responses fail their identity check, so they cannot add
        // into the form's totals, and lets a later call with the same ids fetch again.
        workoutIds = null;
        showTotals(workoutForm.getTotalTime(), workoutForm.getCalories(), workoutForm.getPoints(), workoutForm.getWeight(), workoutForm.getDistance());
    }

    /**
     * Sums the totals of the given logged workouts as they arrive. A response for an earlier list
     * of ids is ignored; the same list again changes nothing.
     */
    public void setWorkoutIds(List<Long> ids) {
        // equals compares contents, so the same ids in the same order are a no-op while a
        // reordered list fetches again; a null ids throws.
        if (ids.equals(workoutIds)) return;
        // A private copy, so later changes to the caller's list have no effect, and a fresh object
        // whose identity marks this request.
        final List<Long> requestedIds = new ArrayList<>(ids);
        workoutIds = requestedIds;
        // Zeroes both the labels and the fields the callbacks add into.
        showTotals(0, 0, 0, 0, 0);

        for (Long id : requestedIds) {
            UserWorkout.show(id, null, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    // Reference comparison: only callbacks of the most recent request pass, even
                    // if an older request had equal ids.
                    if (workoutIds != requestedIds) return;
                    UserWorkout workout = (UserWorkout) ((Api.ApiResponse) result).getResult();
                    // Each response adds and redraws, so workouts of 300 and 450 seconds show 300
                    // and then 750, whatever order they arrive in.
                    sumTime += workout.getTotalTime();
                    sumCalories += workout.getTotalCalories();
                    sumPoints += workout.getTotalPoints();
                    sumWeight += workout.getTotalWeight();
                    sumDistance += workout.getTotalDistance();
                    showTotals(sumTime, sumCalories, sumPoints, sumWeight, sumDistance);
                }
            });
        }
    }

    public void showTotals(long seconds, long calories, long points, double weight, double distanceFeet) {
        // Stored before drawing so handleMessage can redraw exactly these values.
        sumTime = seconds;
        sumCalories = calories;
        sumPoints = points;
        sumWeight = weight;
        sumDistance = distanceFeet;
        show(timeLabelView, DateUtils.getTimerTime(seconds * 1000), "Time");
        show(caloriesLabelView, String.valueOf(calories), "Calories");
        show(pointsLabelView, String.valueOf(points), "Points");
        show(weightLabelView, MetricConversionStrategy.displayWeightValue(weight) + " " + MetricConversionStrategy.displayWeightUnit(weight), "Weight");
        // Both value and unit are asked of MetricConversionStrategy with "miles" as the unit name.
        show(distanceLabelView, MetricConversionStrategy.displayDistanceValue(distanceFeet, "miles") + " " + MetricConversionStrategy.displayDistanceUnit("miles"), "Distance");
    }

    private static void show(TextView view, String value, String label) {
        SpannableString text = new SpannableString(value + "\n" + label);
        // The span starts after the newline, so for "42\nCalories" indices 3 to 11 shrink the
        // label to 70% while the value keeps full size.
        text.setSpan(new RelativeSizeSpan(0.7f), value.length() + 1, text.length(), 0);
        view.setText(text);
    }
}
