/*
 * Drives the legacy exercise library through the main activity: browsing by muscle group,
 * searching, and opening an exercise with its history, recent and favorites lists. It also uses
 * the library as a picker that sends chosen exercises to the workout logger. Screens are located
 * by text rather than by id. find searches shown TextViews depth-first, tap climbs to the nearest
 * clickable parent, waitFor waits for a screen class showing a text, and search types into
 * whichever toolbar item holds a SearchView. back and toolbarMenu idle the main looper, so the
 * next read sees committed fragments and menus.
 */
package com.jallafen.android.common.fragments.exercises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTest;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.fragments.workouts.LogExercisesFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutDataSource;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.views.exercises.ExerciseGroupExerciseCellView;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.StandInServer;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExerciseLibraryTest extends AppTest {

    @Test
    public void browseSearchAndOpenAnExercise() {
        MainActivity activity = startMain();
        open(activity, "wtcom://exercises");
        tap(activity, "Chest");
        // The Chest group lists Bench Press and leaves Barbell Squat out.
        waitFor(activity, ExerciseGroupFragmentLegacy.class, "Bench Press");
        assertNull(find(currentFragment(activity).getView(), "Barbell Squat"));
        tap(activity, "Bench Press");
        ExerciseFragment exercise = waitFor(activity, ExerciseFragment.class, "Bench Press");
        exercise.getView().findViewById(R.id.historyButtonView).performClick();
        waitFor(activity, ExerciseHistoryFragmentLegacy.class, "x 60 lbs");
        // Three backs return from history through the exercise and the group to the library home,
        // where Recent is tapped.
        back(activity);
        back(activity);
        back(activity);
        tap(activity, getString(R.string.recent));
        waitFor(activity, ExerciseRecentFragmentLegacy.class, "Bench Press");

        back(activity);
        waitFor(activity, ExerciseHomeFragmentLegacy.class, "Chest");
        // Search ignores case: "SQUAT" finds both squats, and the muscle group rows leave the
        // list.
        search(activity, "SQUAT");
        waitFor(activity, ExerciseHomeFragmentLegacy.class, "Barbell Squat");
        assertNotNull(find(currentFragment(activity).getView(), "Bodyweight Squat"));
        assertNull(find(currentFragment(activity).getView(), "Chest"));

        // The route's String id or slug opens the same screen; the mute button shows an icon,
        // does nothing without a video and swaps its icon with one.
        open(activity, "wtcom://exercises/push-up");
        TextView mute = waitFor(activity, ExerciseFragment.class, "Push-Up").getView().findViewById(R.id.muteButtonView);
        // The button's text must not contain "{". Clicking it on Push-Up, which has no video, is
        // only checked not to fail.
        assertFalse(mute.getText().toString(), mute.getText().toString().contains("{"));
        mute.performClick();
        open(activity, "wtcom://exercises/dumbbell-row");
        mute = waitFor(activity, ExerciseFragment.class, "Dumbbell Row").getView().findViewById(R.id.muteButtonView);
        String icon = mute.getText().toString();
        mute.performClick();
        // With a video, a click changes the text to a different value, still without "{".
        assertFalse(mute.getText().toString(), mute.getText().toString().contains("{") || mute.getText().toString().equals(icon));
    }

    @Test
    public void picksTwoExercisesForTheLogger() {
        MainActivity activity = startMain();
        // The toolbar holds its title aside while a search is open.
        TextView title = activity.findViewById(R.id.main_toolbar_title_text_view);
        open(activity, "wtcom://plan-workouts/101/log");
        waitFor(activity, LogWorkoutFragment.class, "Barbell Squat");
        // The logger's exercise button opens the library as a picker.
        currentFragment(activity).getView().findViewById(R.id.exerciseButtonView).performClick();
        waitFor(activity, ExerciseHomeFragmentLegacy.class, "Chest");
        search(activity, "row");
        waitFor(activity, ExerciseHomeFragmentLegacy.class, "Dumbbell Row");
        toggle(activity, "Dumbbell Row");
        // Viewing an exercise keeps the picks (a toggle closes the search).
        search(activity, "row");
        tap(activity, "Dumbbell Row");
        waitFor(activity, ExerciseFragment.class, "Dumbbell Row");
        back(activity);
        search(activity, "push");
        waitFor(activity, ExerciseHomeFragmentLegacy.class, "Push-Up");
        toggle(activity, "Push-Up");
        // The title counts picks made across two searches and a visit to the exercise screen.
        assertEquals("2 Selected", title.getText().toString());
        // Done adds the picks to the logger's saved form. They must be its last two exercises in
        // the order picked: Dumbbell Row (8), then Push-Up (1).
        toolbarMenu(activity).performIdentifierAction(R.id.done, 0);
        waitUntil("the logger's form ending in the picks", () -> currentFragment(activity) instanceof LogWorkoutFragment
                && lastExerciseIds(2).equals(Arrays.asList(8L, 1L)));
    }

    @Test
    public void favoritingShowsInTheFavoritesList() {
        MainActivity activity = startMain();
        open(activity, "wtcom://plan-workouts/101/log");
        // Tapping an exercise in the logger opens LogExercisesFragment, which holds the favorite
        // button.
        tap(activity, "Barbell Squat");
        waitUntil("the exercise logger", () -> currentFragment(activity) instanceof LogExercisesFragment && currentFragment(activity).getView() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // its first page's set-up
        currentFragment(activity).getView().findViewById(R.id.favoriteButtonView).performClick();
        open(activity, "wtcom://exercises");
        tap(activity, getString(R.string.favorites));
        waitFor(activity, ExerciseFavoritesFragmentLegacy.class, "Barbell Squat");
    }

    @Test
    public void searchAndSelectionRules() throws ReflectiveOperationException {
        // Without muscle groups the home lists every exercise after the three shortcut rows.
        Field db = StandInServer.class.getDeclaredField("db");
        db.setAccessible(true);
        ((JSONObject) db.get(server)).put("muscle_groups", new JSONArray());
        MainActivity activity = startMain();
        TextView title = activity.findViewById(R.id.main_toolbar_title_text_view);
        Bundle args = new Bundle();
        // browsing false opens the home as a picker with selection check boxes.
        args.putBoolean("browsing", false);
        Fragment picker = new ExerciseHomeFragmentLegacy();
        picker.setArguments(args);
        activity.pushFragment(picker);

        // A toggle marks its own row; toggling back clears it and the Add item.
        waitFor(activity, ExerciseHomeFragmentLegacy.class, "Push-Up");
        toggle(activity, "Push-Up");
        assertTrue(checkBox(activity, "Push-Up").isChecked());
        assertEquals("1 Selected", title.getText().toString());
        toggle(activity, "Push-Up");
        assertFalse(checkBox(activity, "Push-Up").isChecked());
        // Clearing the last pick also removes the Done item from the toolbar.
        assertNull(toolbarMenu(activity).findItem(R.id.done));

        // The selection goes along to another list and comes back with its changes.
        toggle(activity, "Push-Up");
        tap(activity, getString(R.string.all_exercises));
        waitFor(activity, ExerciseAllFragmentLegacy.class, "Bench Press");
        // The all-exercises list opens with Push-Up already checked. Its Bench Press pick carries
        // back to the home, making two.
        assertTrue(checkBox(activity, "Push-Up").isChecked());
        toggle(activity, "Bench Press");
        back(activity);
        waitFor(activity, ExerciseHomeFragmentLegacy.class, "Push-Up");
        assertEquals("2 Selected", title.getText().toString());

        // A search matches the name or the other names in any case, shortest name first (equal
        // lengths in server order); no match shows the empty text.
        search(activity, "R");
        // Plank has no r in its name, so it matches through another name. The order follows name
        // length: Plank 5, Push-Up 7, Running 7, Jump Rope 9, Bench Press 11, Dumbbell Row 12,
        // Barbell Squat 13, Bodyweight Squat 16.
        assertEquals(Arrays.asList("Plank", "Push-Up", "Running", "Jump Rope", "Bench Press", "Dumbbell Row",
                "Barbell Squat", "Bodyweight Squat"), names(activity));
        search(activity, "zzz");
        assertTrue(currentFragment(activity).getView().findViewById(R.id.emptyTextView).isShown());
    }

    static String getString(int id) {
        // Labels come from the application's resources, so they match what the screens display.
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    /** Names of the exercise rows of the screen's list. */
    static List<String> names(MainActivity activity) {
        // Only map rows with an exercise entry count, so headers and shortcut rows are skipped.
        ListAdapter adapter = ((StickyListHeadersListView) currentFragment(activity).getView().findViewById(R.id.listView)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            if (row instanceof Map && ((Map<?, ?>) row).get("exercise") != null) names.add(((Exercise) ((Map<?, ?>) row).get("exercise")).getName());
        }
        return names;
    }

    /** Ids of the last exercises of the logger's saved form. */
    static List<Long> lastExerciseIds(int count) {
        // A null saved form yields an empty list.
        UserWorkoutFormObject form = LogWorkoutDataSource.loadSavedUserWorkoutForm();
        List<Long> ids = new ArrayList<>();
        for (UserWorkoutBlockForm block : form == null ? new ArrayList<UserWorkoutBlockForm>() : form.getBlocks()) {
            for (UserWorkoutBlockExerciseForm exercise : block.getExercises()) ids.add(exercise.getExerciseId());
        }
        // Keeps the last count ids, or all of them when there are fewer; Math.max keeps the start
        // at 0.
        return ids.subList(Math.max(0, ids.size() - count), ids.size());
    }

    static void back(MainActivity activity) {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Menu toolbarMenu(MainActivity activity) {
        // Idles first so that a menu rebuilt by the last action is in place.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu();
    }

    /** Types into the screen's search field. */
    static void search(MainActivity activity, String query) {
        Menu menu = toolbarMenu(activity);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getActionView() instanceof SearchView) {
                // The item is expanded before setQuery, and false leaves the query unsubmitted, so
                // the results come from the text change alone.
                item.expandActionView();
                ((SearchView) item.getActionView()).setQuery(query, false);
                return;
            }
        }
        // Fails the test when no toolbar item holds a SearchView.
        throw new AssertionError("no search field");
    }

    static CheckBox checkBox(MainActivity activity, String name) {
        View view = find(currentFragment(activity).getView(), name);
        while (!(view instanceof ExerciseGroupExerciseCellView)) view = (View) view.getParent();
        return view.findViewById(R.id.selectionCheckBoxView);
    }

    /** Ticks the check box of the exercise row showing the name. */
    static void toggle(MainActivity activity, String name) {
        checkBox(activity, name).performClick();
    }


    /** Waits until a screen of this class shows the text. */
    static <T extends Fragment> T waitFor(MainActivity activity, Class<T> type, String text) {
        // Three conditions must hold together: the class is on top, its view exists, and the text
        // is shown.
        waitUntil(type.getSimpleName() + " showing " + text, () -> type.isInstance(currentFragment(activity))
                && currentFragment(activity).getView() != null && find(currentFragment(activity).getView(), text) != null);
        return type.cast(currentFragment(activity));
    }

    /** Taps the row (the nearest clickable parent) that shows the text. */
    static void tap(MainActivity activity, String text) {
        waitUntil(text, () -> currentFragment(activity).getView() != null && find(currentFragment(activity).getView(), text) != null);
        View view = find(currentFragment(activity).getView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** The first shown text view whose text contains the text. */
    static TextView find(View view, String text) {
        // Matches by containment, not equality, and only shown views count; each child's subtree
        // is searched before its later siblings.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
