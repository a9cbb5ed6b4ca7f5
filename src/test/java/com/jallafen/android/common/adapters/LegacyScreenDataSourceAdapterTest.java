/*
 * Drives a legacy plan workout screen through its sticky-header list adapter. It checks three
 * things: that each row's map names the view class the adapter builds for it, that cells and whole
 * rows each handle their own taps, and that a message passed to popFragment reaches the screen
 * underneath. Rows are read in adapter order, and later steps use fixed row positions from that
 * order.
 */
package com.jallafen.android.common.adapters;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.jallafen.android.common.AppTest;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.plans.PlanWorkoutFragmentLegacy;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.views.HollowButtonView;
import com.jallafen.android.common.views.plans.PlanWorkoutBlockExerciseCellView;
import com.jallafen.android.common.views.plans.PlanWorkoutBlockHeaderView;
import com.jallafen.android.common.views.plans.PlanWorkoutInstructionsCellView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class LegacyScreenDataSourceAdapterTest extends AppTest {

    @Test
    public void rowsBecomeCellsOfTheirTypeWhoseTapsAndMessagesReachTheScreen() {
        MainActivity main = startMain();
        PlanWorkoutFragmentLegacy workout = open(main, "wtcom://plan-workouts/101");
        StickyListHeadersListView list = workout.getView().findViewById(R.id.listView);
        // The adapter is set once the rows load, so the test waits for a non-null adapter with at
        // least one row before reading it.
        waitUntil("the rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        StickyListHeadersAdapter adapter = list.getAdapter();
        List<Class<?>> types = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            types.add(adapter.getView(i, null, list).getClass());
            // Each row item is a map whose "type" entry is the class of the cell the adapter
            // builds for that row. Passing a null convert view asks for a fresh cell each time.
            assertEquals(((Map<?, ?>) adapter.getItem(i)).get("type"), types.get(i));
        }
        // In order: the instructions, then a header for each block followed by its exercises. The
        // first block has one exercise and the second has two.
        assertEquals(List.of(PlanWorkoutInstructionsCellView.class, PlanWorkoutBlockHeaderView.class, PlanWorkoutBlockExerciseCellView.class,
                PlanWorkoutBlockHeaderView.class, PlanWorkoutBlockExerciseCellView.class, PlanWorkoutBlockExerciseCellView.class), types);

        // A cell's own tap: the second block's instructions expand.
        adapter.getView(3, null, list).findViewById(R.id.contentView).performClick();
        // The cell is requested again, so the label is read from what the adapter returns now
        // rather than from the view that was clicked.
        View header = adapter.getView(3, null, list);
        assertEquals("Show less", ((TextView) header.findViewById(R.id.toggleLabelView)).getText().toString());

        // The row's "tap": the second block's first exercise opens.
        adapter.getView(4, null, list).performClick();
        waitUntil("the exercise", () -> currentFragment(main) instanceof ExerciseFragment);
        // The row at position 4 opens exercise 3, passed as a long under the "exerciseIdOrSlug"
        // argument.
        assertEquals(3L, currentFragment(main).getArguments().getLong("exerciseIdOrSlug"));

        // A message popped back reaches the screen below: its Log button's message opens the logger.
        main.popFragment(HollowButtonView.Messages.hollowButtonPressed.name(), null);
        waitUntil("the logger", () -> currentFragment(main) instanceof LogWorkoutFragment);
    }
}
