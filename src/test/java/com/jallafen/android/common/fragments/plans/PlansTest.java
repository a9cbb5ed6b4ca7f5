/*
 * UI tests for the plans screens, plus a model test of how a plan workout is parsed and whether it
 * is scored. Scheduling is checked by reading the user's calendar back from the server through
 * `Event.index`. The public static helpers are shared with the workouts tests. `shown` and
 * `tapRow` poll through `waitUntil` and call `currentFragment(activity)` again on each poll, so
 * they follow screen changes made by taps. `texts` flattens the visible text under a view,
 * including rows and headers built by a `StickyListHeadersListView` adapter. `row` uses the same
 * text matching to find a cell to tap.
 */
package com.jallafen.android.common.fragments.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.jallafen.android.common.AppTest;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.fragments.dashboard.DashboardFragment;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.plans.PlanWorkoutScoringCellView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PlansTest extends AppTest {

    @Test
    public void startingAPlanPutsItsWorkoutsOnTheCalendar() {
        MainActivity activity = startMain();
        open(activity, "wtcom://plans");
        tapRow(activity, "Cardio Kickoff");
        PlanFragmentLegacy plan = shown(activity, PlanFragmentLegacy.class, "Video Cardio Blast");
        assertTrue(texts(plan.getView()).contains("Week 1 · Day 2"));

        plan.getView().findViewById(R.id.startButtonView).performClick();
        // Passing an empty text always matches, since `contains("")` is true, so this waits only
        // for the fragment type and its view.
        PlanStartFragmentLegacy start = shown(activity, PlanStartFragmentLegacy.class, "");
        // The plan starts a week from today. `DatePicker` months are zero-based, hence the `- 1`.
        LocalDate day = LocalDate.now().plusDays(7);
        ((DatePicker) start.getView().findViewById(R.id.datePickerView)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        start.getView().findViewById(R.id.startButtonView).performClick();

        shown(activity, DashboardFragment.class, "");
        List<String> calendar = calendar();
        // `LocalDate` prints as yyyy-mm-dd, matching the calendar lines. Interval Run is expected
        // one day after the start date, and Video Cardio Blast five days after.
        assertTrue(calendar.contains("Interval Run " + day.plusDays(1)));
        assertTrue(calendar.contains("Video Cardio Blast " + day.plusDays(5)));
    }

    @Test
    public void planWorkoutScheduledForLaterIsOnTheCalendar() {
        MainActivity activity = startMain();
        open(activity, "wtcom://plans/strength-starter");
        tapRow(activity, "Conditioning");
        PlanWorkoutFragmentLegacy workout = shown(activity, PlanWorkoutFragmentLegacy.class, "Push-Up");
        assertTrue(texts(workout.getView()).contains("Score: Time  ·  Time cap 00:15:00"));

        tapMenu(activity, R.id.add);
        // The add menu item opens a date picker dialog. Robolectric's latest dialog is that
        // picker, and its positive button confirms the date two days ahead.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate day = LocalDate.now().plusDays(2);
        dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        shown(activity, DashboardFragment.class, "");
        assertTrue(calendar().contains("Conditioning " + day));
    }

    @Test
    public void onlyBlocksWithExercisesShowAndOnlyScoredWorkoutsShowScoring() {
        // The first block has no exercises and the second has one. Parsing keeps only the second,
        // giving one block. With no rounds and no score type there are no special blocks and no
        // scoring cell.
        PlanWorkout plain = new PlanWorkout(JSON.parseObject("{id:1, blocks:[{name:'Cool down', exercises:[]}, {exercises:[{id:5, exercise_id:2, measurement_fields:[]}]}]}"));
        assertEquals(1, plain.getBlocks().size());
        assertFalse(plain.getHasSpecialBlocks());
        assertFalse(PlanWorkoutScoringCellView.shouldShow(plain));

        // A block with `rounds:3` and a `score_type` make this workout special and scored. The
        // snake-case type `rounds_and_reps` is shown as "Rounds And Reps".
        PlanWorkout scored = new PlanWorkout(JSON.parseObject("{id:2, score_type:'rounds_and_reps', blocks:[{rounds:3, exercises:[{id:6, exercise_id:2, measurement_fields:[]}]}]}"));
        assertTrue(scored.getHasSpecialBlocks());
        assertTrue(PlanWorkoutScoringCellView.shouldShow(scored));
        assertEquals("Rounds And Reps", PlanWorkoutScoringCellView.scoreTitle(scored.getScoreType()));
    }

    /* === Helpers, shared with the workouts tests */



    /** Waits until the current screen is of that type and its view shows that text. */
    public static <T extends Fragment> T shown(MainActivity activity, Class<T> type, String text) {
        // All three parts are checked on every poll, so a screen that is replaced before its view
        // exists or shows the text does not satisfy the wait.
        waitUntil(type.getSimpleName() + " showing " + text, () -> type.isInstance(currentFragment(activity))
                && currentFragment(activity).getView() != null && texts(currentFragment(activity).getView()).contains(text));
        return type.cast(currentFragment(activity));
    }

    /** Taps the row showing that text in the current screen's list (its first list of either kind). */
    public static void tapRow(MainActivity activity, String text) {
        waitUntil("a row showing " + text, () -> row(currentFragment(activity).getView(), text) != null);
        // The wait only yields a boolean, so the row is looked up again to get the view to click.
        row(currentFragment(activity).getView(), text).performClick();
    }

    /**
     * Searches depth-first through plain view groups in child order and returns the first cell
     * whose text contains the given text, across every list met. Returns null when nothing
     * matches.
     */
    private static View row(View root, String text) {
        if (root instanceof StickyListHeadersListView) {
            ListAdapter adapter = ((StickyListHeadersListView) root).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Sticky-list cells are built fresh by the adapter with no view to reuse, so the
                // returned cell is a new view, not the one on screen.
                View cell = adapter.getView(i, null, (ViewGroup) root);
                if (texts(cell).contains(text)) return cell;
            }
        } else if (root instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) root;
            // Forces a measure and layout at 1080 by 4000 px, so the RecyclerView attaches rows
            // down to that height even if no layout pass has run yet.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View row = row(((ViewGroup) root).getChildAt(i), text);
                if (row != null) return row;
            }
        }
        return null;
    }

    /** The visible texts under a view (list rows included), one a line. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        // A sticky list is read through its adapter before any visibility check, so its rows are
        // read even when the list view itself is hidden.
        if (view instanceof StickyListHeadersListView) {
            StickyListHeadersAdapter adapter = ((StickyListHeadersListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // A header's text is added once, before the first row of each run of equal header
                // ids, as the headers appear on screen.
                if (i == 0 || adapter.getHeaderId(i) != adapter.getHeaderId(i - 1)) texts.append(texts(adapter.getHeaderView(i, null, (ViewGroup) view)));
                texts.append(texts(adapter.getView(i, null, (ViewGroup) view)));
            }
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** Taps the toolbar item (its action view when it has one) once the current screen has put it there. */
    public static void tapMenu(MainActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        waitUntil("menu item", () -> toolbar.getMenu().findItem(id) != null);
        View actionView = toolbar.getMenu().findItem(id).getActionView();
        // Items with an action view are clicked through that view. The others are triggered
        // through the menu by id.
        if (actionView != null) actionView.performClick();
        else toolbar.getMenu().performIdentifierAction(id, 0);
    }

    /** The signed-in user's calendar on the server, as "text yyyy-mm-dd" lines. */
    public static List<String> calendar() {
        AtomicReference<List<String>> calendar = new AtomicReference<>();
        // The result arrives in the `done` callback. The `AtomicReference` lets the lambda hand
        // the lines back, and `waitUntil` below polls until they are set.
        Event.index(new HashMap<String, Object>(), Api.HTTPCachePolicy.PriorityFresh).done(result -> {
            List<String> lines = new ArrayList<>();
            for (Object event : (List<?>) ((Api.ApiResponse) result).getResult()) {
                lines.add(((Event) event).getText() + " " + ((Event) event).getDate());
            }
            calendar.set(lines);
        });
        waitUntil("the calendar", () -> calendar.get() != null);
        return calendar.get();
    }
}
