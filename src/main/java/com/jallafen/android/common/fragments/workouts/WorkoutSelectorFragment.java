package com.jallafen.android.common.fragments.workouts;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.view.PIMethod;

import java.time.LocalDate;

/**
 * The ways to log a workout that is not on the plan for a user and date: again from a favourite
 * or a recent workout, or a new empty one.
 */
public class WorkoutSelectorFragment extends AppFragment
{
    private static final String TAG = "WorkoutSelectorFragment";

    @PIArg private LocalDate date;
    @PIArg private Long userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already on while the base class creates the
        // fragment.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.log_workout);
        mLayout = R.layout.fragment_workout_selector;
    }

    @PIMethod
    private void onClickFavoritesButtonView() {
        pushList(new FavoriteWorkoutsFragment());
    }

    @PIMethod
    private void onClickRecentButtonView() {
        pushList(new RecentWorkoutsFragment());
    }

    @PIMethod
    private void onClickNewWorkoutButtonView() {
        // A form with no plan workout and no server id is logged as a new custom workout.
        Bundle args = new Bundle();
        // The form goes in under "workoutForm". Its title starts as the localized custom workout
        // name.
        args.putSerializable("workoutForm", new UserWorkoutFormObject(userId, date, getString(R.string.custom_workout)));

        LogWorkoutFragment fragment = new LogWorkoutFragment();
        fragment.setArguments(args);
        getMainActivity().pushFragment(fragment, true);
    }

    private void pushList(Fragment fragment) {
        // The favourite and recent lists get the same user and date, under the keys "userId" and
        // "date".
        Bundle args = new Bundle();
        // putLong unboxes userId, so a null userId throws NullPointerException here.
        args.putLong("userId", userId);
        args.putSerializable("date", date);
        fragment.setArguments(args);
        getMainActivity().pushFragment(fragment);
    }
}
