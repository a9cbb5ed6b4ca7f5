/*
 * Robolectric tests that drive MainActivity through four workout flows: logging a recent workout
 * on a later day, a trainer logging a client's workout, logging a workout after editing it, and
 * logging an alternate for a plan workout. Each test starts from the dashboard or a deep link. It
 * moves on by tapping rows, menu items and buttons through the PlansTest helpers, then checks
 * which fragment is shown and the arguments that fragment was given.
 */
package com.jallafen.android.common.fragments.workouts;

import static com.jallafen.android.common.fragments.plans.PlansTest.calendar;
import static com.jallafen.android.common.fragments.plans.PlansTest.shown;
import static com.jallafen.android.common.fragments.plans.PlansTest.tapMenu;
import static com.jallafen.android.common.fragments.plans.PlansTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTest;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.fragments.dashboard.DashboardFragment;
import com.jallafen.android.common.fragments.dashboard.views.DashboardEmptyCellView;
import com.jallafen.android.common.fragments.plans.PlanWorkoutFragmentLegacy;
import com.jallafen.android.common.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;

public class WorkoutsTest extends AppTest {

    @Test
    public void recentWorkoutScheduledForALaterDayIsOnTheCalendar() {
        MainActivity activity = startMain();
        DashboardFragment dashboard = shown(activity, DashboardFragment.class, "");
        // Three days ahead, so the calendar check below can only pass if the workout is filed
        // under the selected day rather than today.
        LocalDate day = LocalDate.now().plusDays(3);
        // The date is set before the logCustomWorkout message, so the log flow starts with this
        // day already selected.
        dashboard.getDataSource().setSelectedDate(day);
        dashboard.handleMessage(DashboardEmptyCellView.Messages.logCustomWorkout.name(), null);

        shown(activity, WorkoutSelectorFragment.class, "From Recent Workouts").getView().findViewById(R.id.recentButtonView).performClick();
        tapRow(activity, "Push Day");
        // Accepting the alert that the row tap raises is what logs the workout and returns to the
        // dashboard.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        shown(activity, DashboardFragment.class, "");
        // The calendar entry is the workout name, a space, then LocalDate's ISO text for the day.
        assertTrue(calendar().contains("Push Day " + day));
        // Back on the dashboard, the toolbar title must read the app name again.
        assertEquals(activity.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.main_toolbar_title_text_view)).getText().toString());
    }

    @Test
    public void trainerLogsAClientsRecentWorkoutForThem() {
        JSONObject credentials = new JSONObject();
        credentials.put("email", "coach@example.com");
        credentials.put("password", "coach123");
        // Signs in with the trainer account and waits for currentUser before building the
        // activity, so MainActivity starts with the trainer already known.
        User.login(credentials);
        waitUntil("sign-in", () -> User.currentUser() != null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DashboardFragment dashboard = shown(activity, DashboardFragment.class, "");
        dashboard.getDataSource().setSelectedDate(LocalDate.now());
        dashboard.handleMessage(DashboardEmptyCellView.Messages.logCustomWorkout.name(), null);

        // For a trainer, the client row comes before the workout selector.
        tapRow(activity, "Dana Demo");
        shown(activity, WorkoutSelectorFragment.class, "From Recent Workouts").getView().findViewById(R.id.recentButtonView).performClick();
        tapRow(activity, "Morning Run");
        // The logger opens for the chosen client, whose name appears on it.
        shown(activity, LogWorkoutFragment.class, "Dana Demo");
    }

    @Test
    public void loggedWorkoutEditedInTheLoggerIsUpdated() {
        MainActivity activity = startMain();
        // Opens logged workout 302 by its deep link.
        open(activity, "wtcom://workouts/302");
        shown(activity, UserWorkoutFragmentLegacy.class, "Easy pace along the river.");

        tapMenu(activity, R.id.edit);
        shown(activity, LogWorkoutFragment.class, "Running");
        tapMenu(activity, R.id.log);

        ShareWorkoutFragment share = shown(activity, ShareWorkoutFragment.class, "");
        // The id from the deep link, 302, carries through the edit and the log into the share
        // screen.
        assertEquals(302, share.getArguments().getLong("userWorkoutId"));
    }

    @Test
    public void alternatePickedForAPlanWorkoutOpensItsLogger() {
        MainActivity activity = startMain();
        open(activity, "wtcom://plan-workouts/103");
        shown(activity, PlanWorkoutFragmentLegacy.class, "Running");

        tapMenu(activity, R.id.log);
        shown(activity, AlternateWorkoutsFragment.class, "Full Body B");
        tapRow(activity, "Short on time");
        activity.findViewById(R.id.buttonView).performClick();

        LogWorkoutFragment logger = shown(activity, LogWorkoutFragment.class, "Jump Rope");
        // The logger gets 102, the id of the chosen alternate, not 103, the plan workout the flow
        // started from.
        assertEquals(102, logger.getArguments().getLong("planWorkoutId"));
    }
}
