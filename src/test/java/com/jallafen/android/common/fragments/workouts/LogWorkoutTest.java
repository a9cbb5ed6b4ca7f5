package com.jallafen.android.common.fragments.workouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTest;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.formstrategies.PointCalculationStrategy;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.forms.MeasurementFieldForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.views.log.LogExerciseAddSetCellView;
import com.jallafen.android.common.views.log.LogExerciseAltExerciseCellView;
import com.jallafen.android.common.views.log.LogExerciseSetCellView;
import com.jallafen.android.common.views.log.LogExerciseSetTileRepsView;
import com.jallafen.android.common.views.log.LogExerciseSetTileTimeView;
import com.jallafen.android.common.views.log.LogExerciseSetTileWeightView;
import com.jallafen.android.common.views.log.LogExerciseToggleHeaderView;
import com.jallafen.android.common.views.log.LogExerciseView;
import com.jallafen.android.common.views.log.LogWorkoutExerciseCellView;
import com.jallafen.android.common.views.log.LogWorkoutLogCellView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A screen tall enough for every row and set to be laid out. */
@Config(qualifiers = "w400dp-h2000dp")
public class LogWorkoutTest extends AppTest {

    @Test
    public void logsPlanWorkoutWithEnteredRepsWeightAndTime() throws Exception {
        MainActivity activity = startMain();
        LogWorkoutFragment logger = openLogger(activity, 103);

        // Full Body B: Bench Press (4 sets of reps and weight), then Running (distance and time)
        LogExercisesFragment exercises = logExercise(activity, logger, 0);
        LogExerciseView page = exercises.getCurrentExerciseView();
        // In reps and weight tiles the value is the tile's first EditText (index 0).
        type(firstField(page, LogExerciseSetTileRepsView.class, 0), "8");
        type(firstField(page, LogExerciseSetTileWeightView.class, 0), "80");
        // minus steps from a weight typed into the still focused field
        EditText weight = firstField(page, LogExerciseSetTileWeightView.class, 0);
        // The weight box holds 85, typed but still focused. The minus button steps from that typed
        // value, 85 - 5 = 80, so the typed text must be taken into account before the step is
        // applied.
        weight.requestFocus();
        weight.setText("85");
        find(page, LogExerciseSetTileWeightView.class).get(0).findViewById(R.id.minusButtonView).performClick();
        assertEquals("80", weight.getText().toString());
        weight.clearFocus();
        settle();
        // Four taps go through the four Bench Press sets, onto Running.
        for (int set = 0; set < 4; set++) next(exercises);
        // a time field left empty shows the countdown's remaining time again
        EditText minutes = firstField(exercises.getCurrentExerciseView(), LogExerciseSetTileTimeView.class, 1);
        type(minutes, "");
        assertEquals("10", minutes.getText().toString());
        type(minutes, "9");
        next(exercises);

        // `settled()` always returns true but idles the looper on each poll, so the logger's rows
        // can appear while the wait runs.
        waitUntil("the logger", () -> settled() && currentFragment(activity) == logger && !find(logger.getView(), LogWorkoutLogCellView.class).isEmpty());
        String stats = texts(logger.getView().findViewById(R.id.statsView));
        // The stats text is passed as the assert message, so a failure prints what was actually
        // shown.
        assertTrue(stats, stats.contains("122\nCalories") && stats.contains("979\nPoints"));
        find(logger.getView(), LogWorkoutLogCellView.class).get(0).findViewById(R.id.logButtonView).performClick();
        waitUntil("the share screen", () -> currentFragment(activity) instanceof ShareWorkoutFragment);

        JSONObject workout = null;
        // If several logged workouts come from plan workout 103, the last one in the server's list
        // is kept.
        for (Object o : serverWorkouts()) if (((JSONObject) o).getLongValue("plan_workout_id") == 103) workout = (JSONObject) o;
        // In the first block, exercise 0 is Bench Press and exercise 1 is Running. Only each
        // exercise's first set is checked.
        JSONArray logged = workout.getJSONArray("blocks").getJSONObject(0).getJSONArray("exercises");
        JSONArray benchSet = logged.getJSONObject(0).getJSONArray("workout_exercise_sets").getJSONObject(0).getJSONArray("measurement_fields");
        JSONArray runSet = logged.getJSONObject(1).getJSONArray("workout_exercise_sets").getJSONObject(0).getJSONArray("measurement_fields");
        assertEquals(8, value(benchSet, "reps"), 0);
        assertEquals(80, value(benchSet, "weight"), 0);
        // Time is stored in seconds: 9 minutes is 9 × 60 = 540.
        assertEquals(9 * 60, value(runSet, "time"), 0);
    }

    @Test
    public void valuesCarryForwardAndSetsAreAddedAndRemoved() {
        MainActivity activity = startMain();
        LogWorkoutFragment logger = openLogger(activity, 101);

        // Barbell Squat, which has an alternate: its time field is switched on while editing
        LogExercisesFragment exercises = logExercise(activity, logger, 0);
        LogExerciseView page = exercises.getCurrentExerciseView();
        // The first tap enters edit mode, where tapping the time tile's overlay switches that
        // field on. The second tap leaves edit mode.
        editButton(exercises).performClick();
        settle();
        find(page, LogExerciseSetTileTimeView.class).get(0).findViewById(R.id.overlayView).performClick();
        editButton(exercises).performClick();
        settle();
        List<LogExerciseSetCellView> sets = find(page, LogExerciseSetCellView.class);
        sets.get(2).findViewById(R.id.headerView).performClick();
        // The value goes into the first set's time tile, at EditText index 2.
        type(firstField(sets.get(0), LogExerciseSetTileTimeView.class, 2), "5");
        next(exercises);
        // the time (not prescribed) goes on to the later sets, the prescribed reps stay
        assertEquals("05", firstField(sets.get(2), LogExerciseSetTileTimeView.class, 2).getText().toString());
        assertEquals("6", firstField(sets.get(2), LogExerciseSetTileRepsView.class, 0).getText().toString());

        // a stopwatch (no prescribed time) arms no alarm
        View stopwatch = find(sets.get(1), LogExerciseSetTileTimeView.class).get(0).findViewById(R.id.startButtonView);
        // Starts the stopwatch, lets 10 seconds of looper time pass, and stops it. No alert dialog
        // may have been shown.
        stopwatch.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        stopwatch.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // the alternate takes the exercise's place
        find(page, LogExerciseToggleHeaderView.class).get(0).findViewById(R.id.contentView).performClick();
        LogExerciseAltExerciseCellView alternate = find(page, LogExerciseAltExerciseCellView.class).get(0);
        assertEquals("3 sets: 15, 15, 15", ((TextView) alternate.findViewById(R.id.summaryLabelView)).getText().toString());
        alternate.findViewById(R.id.contentView).performClick();
        // The swap must push a different `LogExercisesFragment` that has a current page.
        waitUntil("the alternate", () -> settled() && currentFragment(activity) != exercises && currentFragment(activity) instanceof LogExercisesFragment
                && ((LogExercisesFragment) currentFragment(activity)).getCurrentExerciseView() != null);
        // an edit of the last set is carried forward once, not again after a set is removed
        LogExercisesFragment swapped = (LogExercisesFragment) currentFragment(activity);
        List<LogExerciseSetCellView> swappedSets = find(swapped.getCurrentExerciseView(), LogExerciseSetCellView.class);
        swappedSets.get(2).findViewById(R.id.headerView).performClick();
        settle();
        type(firstField(swappedSets.get(2), LogExerciseSetTileRepsView.class, 0), "12");
        next(swapped);
        editButton(swapped).performClick();
        settle();
        swappedSets.get(2).findViewById(R.id.deleteView).performClick();
        settle();
        editButton(swapped).performClick();
        settle();
        next(swapped);
        activity.onBackPressed();
        // `texts` joins labels with '|', so "Bodyweight Squat|" matches a label that ends exactly
        // there.
        waitUntil("the logger", () -> settled() && currentFragment(activity) == logger && find(logger.getView(), LogWorkoutExerciseCellView.class).size() == 3);
        assertTrue(texts(logger.getView()).contains("Bodyweight Squat|"));

        // the superset (3 rounds of Bench Press and Dumbbell Row) pages once per round
        LogExercisesFragment superset = logExercise(activity, logger, 1);
        ViewPager pager = superset.getView().findViewById(R.id.viewPager);
        // The page count is 1 + rounds × exercises: 1 + 3 × 2 = 7. Adding a fourth round makes it
        // 1 + 4 × 2 = 9.
        assertEquals(1 + 3 * 2, pager.getAdapter().getCount());
        editButton(superset).performClick();
        settle();
        find(superset.getCurrentExerciseView(), LogExerciseAddSetCellView.class).get(0).findViewById(R.id.addButtonView).performClick();
        settle();
        assertEquals(1 + 4 * 2, pager.getAdapter().getCount());
        // the page stays in edit mode: a set is deleted straight away
        assertTrue(superset.getCurrentExerciseView().getAdapter().isEditing());
        List<LogExerciseSetCellView> supersetSets = find(superset.getCurrentExerciseView(), LogExerciseSetCellView.class);
        assertEquals(4, supersetSets.size());
        // an edit of the removed set is not carried forward at the next step
        supersetSets.get(3).findViewById(R.id.headerView).performClick();
        settle();
        type(firstField(supersetSets.get(3), LogExerciseSetTileRepsView.class, 0), "12");
        supersetSets.get(3).findViewById(R.id.deleteView).performClick();
        settle();
        // Deleting the fourth set brings the count back to 7 pages and three sets.
        assertEquals(1 + 3 * 2, pager.getAdapter().getCount());
        assertEquals(3, find(superset.getCurrentExerciseView(), LogExerciseSetCellView.class).size());
        next(superset);
        // nor is an edit of the next exercise's last set, once a removal on this one trims it away
        int row = pager.getCurrentItem();
        List<LogExerciseSetCellView> rowSets = find(superset.getCurrentExerciseView(), LogExerciseSetCellView.class);
        rowSets.get(2).findViewById(R.id.headerView).performClick();
        settle();
        type(firstField(rowSets.get(2), LogExerciseSetTileRepsView.class, 0), "12");
        // The previous page's third set is deleted in edit mode. The later `next` checks that the
        // edit typed here is not carried forward.
        pager.setCurrentItem(row - 1);
        settle();
        editButton(superset).performClick();
        settle();
        find(superset.getCurrentExerciseView(), LogExerciseSetCellView.class).get(2).findViewById(R.id.deleteView).performClick();
        settle();
        pager.setCurrentItem(row);
        settle();
        next(superset);

        // the screen recreated from its saved state shows its pages again
        LogExercisesFragment restored = new LogExercisesFragment();
        restored.setArguments(superset.getArguments());
        restored.setInitialSavedState(activity.getSupportFragmentManager().saveFragmentInstanceState(superset));
        activity.pushFragment(restored);
        waitUntil("the restored page", () -> settled() && restored.getCurrentExerciseView() != null);
    }

    @Test
    public void workoutInProgressIsResumedAndOfflineLogIsQueuedThenReplayed() throws Exception {
        MainActivity first = startMain();
        // Starting the logger here is enough to leave a workout in progress for the next activity
        // to offer.
        openLogger(first, 201);

        // the next start offers the workout in progress again
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("the resumed logger", () -> settled() && currentFragment(activity) instanceof LogWorkoutFragment
                && !find(currentFragment(activity).getView(), LogWorkoutLogCellView.class).isEmpty());
        LogWorkoutFragment logger = (LogWorkoutFragment) currentFragment(activity);

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadowed connectivity manager reports a disconnected Wi-Fi network. Logging then
        // shows the offline alert and queues one saved form.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        find(logger.getView(), LogWorkoutLogCellView.class).get(0).findViewById(R.id.logButtonView).performClick();
        settle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_offline_message), shadowOf(alert).getMessage().toString());
        assertEquals(1, UserWorkoutFormObject.saved().size());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Reporting a connected network and broadcasting `CONNECTIVITY_ACTION` must replay the
        // queue. The test waits for the queue to empty, then finds the workout on the server.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil("the queue to empty", () -> settled() && UserWorkoutFormObject.saved().isEmpty());
        boolean logged = false;
        // `|=` keeps `logged` true once any workout from plan workout 201 is found.
        for (Object o : serverWorkouts()) logged |= ((JSONObject) o).getLongValue("plan_workout_id") == 201;
        assertTrue(logged);
    }

    @Test
    public void pointsAndCaloriesFollowTheFieldsOfEachSet() {
        // 45 reps × 3 + 20 = 155.
        assertEquals(45 * 3 + 20, points(set(45d, null, null, null), 2));        // reps only, bonus per 20 reps
        // 80 × 0.3 + 3.6 + 5 = 32.6 per rep, and 8 × 32.6 = 260.8, rounded to 261.
        assertEquals(261, points(set(8d, 80d, null, null), 2));                   // (80 * 0.3 + 3.6 + 5) per rep
        assertEquals(120, points(set(null, null, null, 5280d), 1));               // distance only
        assertEquals(121, points(set(null, null, 600d, 5280d), 1));               // distance at speed
        assertEquals(13, points(set(null, null, 60d, null), 1));                  // time
        // Difficulty 9 gives the same 100 points as difficulty 4 would for 10 reps.
        assertEquals(100, points(set(10d, null, null, null), 9));                 // difficulty capped at 4

        // `average_rep_time` 3 is the 3 seconds per rep used in the set durations below.
        Exercise exercise = new Exercise(JSON.parseObject("{\"id\":1,\"name\":\"Mixed\",\"difficulty_level_id\":1,\"average_rep_time\":3}"));
        UserWorkoutBlockExerciseForm form = new UserWorkoutBlockExerciseForm(exercise, null);
        // Clears the sets the constructor created, so only the four below are counted.
        form.getSetForms().clear();
        form.getSetForms().add(set(5d, null, 90d, 5280d));   // time first: 90 s
        form.getSetForms().add(set(null, null, null, 5280d)); // a mile: 600 s
        form.getSetForms().add(set(8d, 80d, null, null));     // 60 + 8 reps x 3 s
        form.getSetForms().add(set(10d, null, null, null));   // 30 + 10 reps x 3 s
        form.calculateTotals();
        assertEquals(0, form.getTotalCalories());             // not started yet
        form.setDidStartExercise(true);
        form.calculateTotals();
        // (90 + 600 + 84 + 60) / 60 × 8 = 13.9 × 8 = 111.2, rounded to 111 calories.
        assertEquals(Math.round((90 + 600 + 84 + 60) / 60.0 * 8), form.getTotalCalories());
    }

    // === Helpers

    private static UserWorkoutBlockExerciseSetForm set(Double reps, Double weight, Double time, Double distance) {
        UserWorkoutBlockExerciseSetForm set = new UserWorkoutBlockExerciseSetForm();
        String[] ids = {"reps", "weight", "time", "distance"};
        Double[] values = {reps, weight, time, distance};
        for (int i = 0; i < ids.length; i++) {
            MeasurementFieldForm field = set.getMeasurementFields().field(ids[i]);
            field.setActive(values[i] != null);
            field.setValue(values[i] == null ? 0d : values[i]);
        }
        return set;
    }

    private static long points(UserWorkoutBlockExerciseSetForm set, long difficulty) {
        return PointCalculationStrategy.getTotalPointsForExerciseSetForm(set, difficulty);
    }

    private LogWorkoutFragment openLogger(MainActivity activity, long planWorkoutId) {
        LogWorkoutFragment logger = open(activity, "wtcom://plan-workouts/" + planWorkoutId + "/log");
        // The logger is ready once at least one log cell is visible.
        waitUntil("the workout", () -> settled() && !find(logger.getView(), LogWorkoutLogCellView.class).isEmpty());
        return logger;
    }

    /** Taps the logger's exercise row and returns the pager it opens. */
    private LogExercisesFragment logExercise(MainActivity activity, LogWorkoutFragment logger, int row) {
        find(logger.getView(), LogWorkoutExerciseCellView.class).get(row).performClick();
        waitUntil("the exercise", () -> settled() && currentFragment(activity) instanceof LogExercisesFragment
                && ((LogExercisesFragment) currentFragment(activity)).getCurrentExerciseView() != null);
        return (LogExercisesFragment) currentFragment(activity);
    }

    private static void next(LogExercisesFragment exercises) {
        exercises.getView().findViewById(R.id.nextButtonView).performClick();
        settle();
    }

    /** The screen's own Edit button (the time tiles have one too). */
    private static View editButton(LogExercisesFragment exercises) {
        // The page's Edit button is found through the parent of the history button. A plain
        // `findViewById` from the root could return a time tile's Edit button first.
        return ((View) exercises.getView().findViewById(R.id.historyButtonView).getParent()).findViewById(R.id.editButtonView);
    }

    /**
     * Returns the EditText at the given index inside the first visible tile of the given type
     * under the view.
     */
    private static EditText firstField(View view, Class<? extends View> tile, int field) {
        return find(find(view, tile).get(0), EditText.class).get(field);
    }

    /** Types into a field the way a user does: focus, text, focus elsewhere. */
    private static void type(EditText field, String text) {
        field.requestFocus();
        settle();
        field.setText(text);
        field.clearFocus();
        settle();
    }

    /**
     * Returns NaN when no field has the id, so an assert against it fails.
     */
    private static double value(JSONArray fields, String id) {
        for (Object field : fields) if (id.equals(((JSONObject) field).getString("id"))) return ((JSONObject) field).getDoubleValue("value");
        return Double.NaN;
    }

    private JSONArray serverWorkouts() throws Exception {
        // Fetches every workout on the test server, sending the signed-in user's token in the
        // `API-TOKEN` header, and parses the UTF-8 body as a JSON array.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/api/workouts").openConnection();
        connection.setRequestProperty("API-TOKEN", User.currentUser().getAuthToken());
        try (InputStream in = connection.getInputStream()) {
            return JSON.parseArray(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** Lets posted work and layout run (the looper is paused). */
    private static void settle() {
        // Each call advances the paused main looper by 300 ms of time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Always returns true. It exists so wait conditions advance the looper each time they are
     * polled.
     */
    private static boolean settled() {
        settle();
        return true;
    }

    /**
     * Joins the text of every visible TextView with '|', so a caller can match one whole label by
     * adding the separator.
     */
    private static String texts(View view) {
        StringBuilder text = new StringBuilder();
        for (TextView t : find(view, TextView.class)) text.append(t.getText()).append('|');
        return text.toString();
    }

    /** The visible views of a type under root, in layout order. */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A hidden root hides its whole subtree, so collapsed or hidden sets and tiles are never
        // counted. A parent is listed before its children.
        if (root == null || root.getVisibility() != View.VISIBLE) return found;
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }
}
