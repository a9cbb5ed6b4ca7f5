/*
 * Tests the dashboard calendar end to end and the routing of its events. The first test finds
 * today's plan workout and pages ten weeks each way. It then moves the event to tomorrow through a
 * date picker and deletes it through a bottom sheet, reading the visible text after each reload.
 * The second test sorts made-up events into a DashboardDay's lists, then sends each kind through
 * the event cell's showEvent message and checks which screen is pushed. views flattens the view
 * tree depth-first, and texts, withTag and chooseAction search that list.
 */
package com.jallafen.android.common.fragments.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.jallafen.android.common.AppTest;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.dashboard.views.DashboardEventSmallCellView;
import com.jallafen.android.common.fragments.groups.GroupsFragment;
import com.jallafen.android.common.fragments.workouts.AlternateWorkoutsFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.fragments.workouts.UserWorkoutFragmentLegacy;
import com.jallafen.android.common.models.Event;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class DashboardFragmentTest extends AppTest {

    @Test
    public void dayListsItsEventsWhichMoveAndDelete() {
        MainActivity activity = startMain();
        DashboardFragment dashboard = (DashboardFragment) currentFragment(activity);
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        waitUntil("today's plan workout", () -> texts(dashboard).contains("Conditioning"));
        assertTrue(texts(dashboard).contains("Scheduled"));

        // scrolled ten weeks ahead and back, the reloads below still cover the days shown
        for (int id : new int[]{R.id.nextButtonView, R.id.previousButtonView}) {
            for (int i = 0; i < 10; i++) {
                dashboard.wrapperView.findViewById(id).performClick();
                // Each page click waits for the data source to finish loading, so no click lands
                // during a load.
                waitUntil("the week's events", () -> !dashboard.getDataSource().isLoading());
            }
        }

        // Move opens a DatePickerDialog. DatePicker months count from 0, so the LocalDate month is
        // lowered by one.
        chooseAction(dashboard, "Move");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the move, the workout leaves today's list.
        waitUntil("the calendar reloaded without it", () -> !texts(dashboard).contains("Conditioning"));

        // Day cells are tagged with their LocalDate. When tomorrow falls outside the days shown,
        // one tap on next brings it in.
        if (withTag(dashboard.wrapperView, tomorrow) == null) dashboard.wrapperView.findViewById(R.id.nextButtonView).performClick();
        withTag(dashboard.wrapperView, tomorrow).performClick();
        // Tomorrow now lists the moved workout alongside its reminder.
        assertTrue(texts(dashboard).containsAll(List.of("Scheduled", "Conditioning", "Reminders", "Coach check-in")));

        chooseAction(dashboard, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete is confirmed in an alert; the reminder stays.
        waitUntil("the calendar reloaded without it", () -> !texts(dashboard).contains("Conditioning"));
        assertTrue(texts(dashboard).contains("Coach check-in"));
    }

    @Test
    public void eventsAreSortedAndOpenWhatTheirAffinitySays() {
        DashboardDay day = new DashboardDay(new DateTime());
        for (String affinity : new String[]{"webview", "logger", "summary", "other"}) day.addEvent(event(affinity, "{}"));
        day.addEvent(event("summary", "{\"plan_workout_id\": 101}"));
        // Only webview events are links. Logger events and summaries with a plan workout id are
        // plan workouts, and a summary with id 0 is an extra workout.
        assertEquals(List.of("webview 0"), kinds(day.linkEvents()));
        assertEquals(List.of("logger 0", "summary 101"), kinds(day.planWorkoutEvents()));
        assertEquals(List.of("summary 0"), kinds(day.extraWorkoutEvents()));
        // Both summaries count as logged; the "other" event appears in none of the four lists.
        assertEquals(List.of("summary 0", "summary 101"), kinds(day.loggedWorkoutEvents()));

        MainActivity activity = startMain();
        DashboardFragment dashboard = (DashboardFragment) currentFragment(activity);
        // A plain summary opens its user workout by object_id 302.
        assertEquals(302L, opens(activity, dashboard, "summary", "{}").getArguments().getLong("userWorkoutId"));
        // A summary of entry type video opens a web page under /video-workout/302/user/ instead.
        assertTrue(opens(activity, dashboard, "summary", "{\"entry_type\": \"video\"}").getArguments().getString("Url").endsWith("/video-workout/302/user/"));
        // A logger event passes its object_id as planWorkoutId.
        assertEquals(302L, opens(activity, dashboard, "logger", "{}").getArguments().getLong("planWorkoutId"));
        // A logger event that lists alternate workouts opens the screen offering them.
        assertTrue(opens(activity, dashboard, "logger", "{\"alternate_workouts\": [{\"id\": 103}]}") instanceof AlternateWorkoutsFragment);
        assertTrue(opens(activity, dashboard, "logger", "{\"entry_type\": \"video\"}").getArguments().getString("Url").contains("/video-workout/302/?date="));
        // A webview event with a server URL opens a WebFragment titled with the event's text; one
        // with an app route opens the matching screen.
        Fragment page = opens(activity, dashboard, "webview", "{\"url\": \"" + server.baseUrl() + "/pages/check-in\"}");
        assertEquals("Text", page.getArguments().getString("Title"));
        assertTrue(page instanceof WebFragment);
        assertTrue(opens(activity, dashboard, "webview", "{\"url\": \"wtcom://groups\"}") instanceof GroupsFragment);
    }

    private static Event event(String affinity, String data) {
        // Every event gets object_id 302 and text "Text". data is spliced in raw, so it must
        // itself be valid JSON such as "{}".
        return new Event(JSON.parseObject("{\"affinity\": \"" + affinity + "\", \"object_id\": 302, \"text\": \"Text\", \"data\": " + data + "}"));
    }

    /** Affinity and plan workout id of each event. */
    private static List<String> kinds(List<Event> events) {
        List<String> result = new ArrayList<>();
        // planWorkoutId() gives 0 when data has no plan_workout_id, as the "summary 0" entries
        // show.
        for (Event event : events) result.add(event.getAffinity() + " " + event.planWorkoutId());
        return result;
    }

    /** Sends the event cell's tap for a made-up event and returns the screen it pushed, then goes back. */
    private static Fragment opens(MainActivity activity, DashboardFragment dashboard, String affinity, String data) {
        dashboard.handleMessage(DashboardEventSmallCellView.Messages.showEvent.name(), event(affinity, data));
        // Idling the main looper lets the pushed fragment commit before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment opened = currentFragment(activity);
        assertFalse(opened instanceof DashboardFragment);
        // Popping and waiting for the dashboard's view returns to the same state, so each call
        // starts alike.
        activity.popFragment();
        waitUntil("the dashboard", () -> currentFragment(activity) == dashboard && dashboard.getView() != null);
        return opened;
    }

    /** Taps the first event's actions button, then the sheet's item of that name. */
    private static void chooseAction(DashboardFragment dashboard, String name) {
        for (View view : views(dashboard.wrapperView)) {
            // Only a shown actions button counts. The first one in depth-first order is tapped.
            if (view.getId() == R.id.actionsButtonView && view.isShown()) {
                view.performClick();
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet is a GridView in the latest dialog's window, and its items are MenuItems
        // matched by title.
        for (View view : views(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            if (!(view instanceof GridView)) continue;
            GridView sheet = (GridView) view;
            for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
                // Every item with that title is clicked, not only the first.
                if (name.equals(((MenuItem) sheet.getAdapter().getItem(i)).getTitle().toString())) sheet.performItemClick(null, i, sheet.getAdapter().getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View withTag(View root, Object tag) {
        // Returns the first view in depth-first order whose tag equals the given one, or null.
        for (View view : views(root)) if (tag.equals(view.getTag())) return view;
        return null;
    }

    private static List<String> texts(DashboardFragment dashboard) {
        List<String> texts = new ArrayList<>();
        // Only shown TextViews count, so text in hidden cells cannot satisfy the waits.
        for (View view : views(dashboard.wrapperView)) if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    private static List<View> views(View root) {
        // Builds a pre-order list of the root and all its descendants, recursing into each
        // ViewGroup child.
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return views;
    }
}
