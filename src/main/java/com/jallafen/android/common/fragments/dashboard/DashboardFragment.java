/*
 * Runs the dashboard screen: a calendar list whose cells are built and kept up to date by a
 * DashboardDataSource placed in wrapperView. Cell and header views send named messages to
 * handleMessage, which opens other screens or URLs, switches between week and month views, logs or
 * drops a saved workout, and passes the selected date and visible month back to the data source.
 * An event's action sheet can move or delete it. Each of those steps shows a loading dialog, calls
 * the Event API and reloads the data source when the call succeeds. The data source is built from
 * the stored perspective preference, or reused when it can still show data.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.alibaba.fastjson.JSONObject;
import com.cocosw.bottomsheet.BottomSheet;
import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.ScreenFragment;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.dashboard.views.DashboardBannerCellView;
import com.jallafen.android.common.fragments.dashboard.views.DashboardCarouselCellView;
import com.jallafen.android.common.fragments.dashboard.views.DashboardEmptyCellView;
import com.jallafen.android.common.fragments.dashboard.views.DashboardEventSmallCellView;
import com.jallafen.android.common.fragments.dashboard.views.DashboardMonthHeaderView;
import com.jallafen.android.common.fragments.dashboard.views.DashboardSavedWorkoutCellView;
import com.jallafen.android.common.fragments.dashboard.views.DashboardWeekHeaderView;
import com.jallafen.android.common.fragments.workouts.AlternateWorkoutsFragment;
import com.jallafen.android.common.fragments.workouts.ClientSelectorFragmentLegacy;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.fragments.workouts.UserWorkoutFragmentLegacy;
import com.jallafen.android.common.fragments.workouts.WorkoutSelectorFragment;
import com.jallafen.android.common.interfaces.BannerInterface;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.EventAction;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Inbox;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.services.Tracker;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.FuzzyCookieMonster;
import com.jallafen.android.common.utils.NavigationMediator;
import com.jallafen.android.common.utils.StaticPrefs;
import com.jallafen.android.common.views.LoadingDialog;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.TimeZone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class DashboardFragment extends ScreenFragment implements BannerInterface {
    private static final String TAG = "DashboardFragment";

    /**
     * Container for the calendar cells, bound again on each view creation and handed to the data
     * source every time, because the old view is gone once the fragment's view is rebuilt.
     */
    @BindView(R.id.wrapperView)
    protected LinearLayout wrapperView;

    public DashboardFragment() {
        // Layout resource the base screen uses for this fragment's view.
        this.fragmentLayout = R.layout.fragment_dashboard;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A data source that outlived the previous view is kept and pointed at the new
        // wrapperView, then asked for fresh data. Otherwise a new one is built from the stored
        // perspective.
        if (this.getDataSource() != null && getDataSource().canShowData()) {
            this.getDataSource().setCollectionView(wrapperView);
            this.getDataSource().requestData();
        } else {
            this.initDataSource();
        }
        // Runs on both paths so the content panel shows and a selected date is set as soon as data
        // can be shown.
        this.updateMainUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs after the base pause work. On resume the reverse call runs before super, so its
        // result is in place before the base resume work.
        FuzzyCookieMonster.webviewToAsync();
    }

    @Override
    public void onResume() {
        FuzzyCookieMonster.asyncToWebview();
        super.onResume();
    }

    @Override
    public void handleMessage(String message, Object object) {
        // Each branch compares the message with the name of an enum constant from the view that
        // sends it. Any message not matched here goes to the base screen.
        if (message.equals(DashboardEventSmallCellView.Messages.showEvent.name())) {
            showEvent((Event) object);
        } else if (message.equals(DashboardBannerCellView.Messages.openBanner.name())) {
            // The banner comes from Inbox at click time and not from the cell, so a null banner or
            // a blank action URL does nothing.
            final Inbox.BannerItem banner = Inbox.getInstance().getBanner();
            final String actionUrl = banner == null ? null : banner.getActionUrl();

            // is link url set?
            if (actionUrl != null && !StringUtils.isBlank(actionUrl)) {
                // The tracking payload nests the banner id and URL under a "data" key.
                HashMap<String, Object> params = new HashMap<String, Object>() {{
                    put("data", new HashMap<String, Object>() {{
                        put("id", banner.getId());
                        put("url", actionUrl);
                    }});
                }};

                Tracker.getInstance().track("banner_click", params, null);
                this.showUrl(actionUrl, null);
            }
        } else if (message.equals(DashboardEmptyCellView.Messages.logCustomWorkout.name())) {
            Fragment fragment;

            // check if is a trainer or not
            if (Settings.getInstance().getTrainerMode() && User.currentUser().getIsTrainer()) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("date", getDataSource().getSelectedDate());
                fragment = new ClientSelectorFragmentLegacy();
                fragment.setArguments(bundle);
            } else {
                Bundle bundle = new Bundle();
                bundle.putSerializable("date", getDataSource().getSelectedDate());
                bundle.putSerializable("userId", User.currentUser().getUserId());
                fragment = new WorkoutSelectorFragment();
                fragment.setArguments(bundle);
            }
            getMainActivity().pushFragment(fragment, true);

        } else if (message.equals(DashboardWeekHeaderView.Messages.showMonth.name())) {
            // The choice is saved under "CalendarPerspective" so that initDataSource opens the
            // same view next time, then applied to the live data source.
            StaticPrefs.putString("CalendarPerspective", DashboardDataSource.CalendarPerspective.month.name());
            getDataSource().setCurrentPerspective(DashboardDataSource.CalendarPerspective.month);
        } else if (message.equals(DashboardMonthHeaderView.Messages.showWeek.name())) {
            StaticPrefs.putString("CalendarPerspective", DashboardDataSource.CalendarPerspective.week.name());
            getDataSource().setCurrentPerspective(DashboardDataSource.CalendarPerspective.week);
        } else if (message.equals(DashboardSavedWorkoutCellView.Messages.logSavedWorkout.name())) {
            UserWorkoutFormObject userWorkoutForm = getDataSource().loadSavedWorkout();
            // A null form means there is no saved workout to load, and nothing opens.
            if (userWorkoutForm != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("workoutForm", userWorkoutForm);
                LogWorkoutFragment fragment = new LogWorkoutFragment();
                fragment.setArguments(bundle);
                getMainActivity().pushFragment(fragment, true);
            }
        } else if (message.equals(DashboardWeekHeaderView.Messages.calendarDidSelectDate.name())) {
            // set selected date
            LocalDate date = (LocalDate) object;
            getDataSource().setSelectedDate(date);

            // tell the stats screen to load workouts for selected date
            DashboardWeekHeaderView weekHeaderView = getDataSource().getWeekHeaderView();
            // The ids of the workouts logged on the chosen date go to the week header's stats
            // view, so its figures match that day.
            List<Event> workouts = getDataSource().loggedWorkoutEvents(date);
            List<Long> workoutIds = new ArrayList<>();
            for (Event w : workouts) {
                workoutIds.add(w.getObjectId());
            }
            weekHeaderView.getStatsView().setWorkoutIds(workoutIds);
        } else if (message.equals(DashboardMonthHeaderView.Messages.calendarDidScrollToSegment.name())) {
            // Tracks which month the month calendar has scrolled to.
            getDataSource().setVisibleYearMonth((YearMonth) object);
        } else if (message.equals(DashboardSavedWorkoutCellView.Messages.deleteSavedWorkout.name())) {
            getDataSource().removeSavedWorkout();
        } else if (message.equals(DashboardEventSmallCellView.Messages.showActions.name())) {
            // display options menu to user
            this.showActions((Event) object);
        } else if (message.equals(DashboardCarouselCellView.Messages.showCarouselItem.name())) {
            // open url provided
            this.showUrl(((Settings.DashboardCarouselItem) object).getTargetUrl(), null);
        } else {
            super.handleMessage(message, object);
        }
    }

    @Override
    public void updateMainUi() {
        // Loading, empty and error panels are always hidden here, so the dashboard shows its
        // content panel whatever state the data source is in.
        this.loadingPanelView.setVisibility(View.GONE);
        this.emptyPanelView.setVisibility(View.GONE);
        this.errorPanelView.setVisibility(View.GONE);
        this.contentPanelView.setVisibility(View.VISIBLE);

        // Today becomes the selected date only when a data source exists, can show data and has no
        // date yet, so a date the user picked is kept across view rebuilds.
        if (this.getDataSource() != null && getDataSource().canShowData() && getDataSource().getSelectedDate() == null) {
            this.getDataSource().setSelectedDate(LocalDate.now());
        }
    }

    @Override
    public void updateBannerUi(Inbox.BannerItem item) {
        // The item passed in is not used. The view model is rebuilt so the banner cell shows
        // whatever Inbox holds now, and this does nothing before a data source exists.
        if (this.getDataSource() == null) return;

        this.getDataSource().synchronizeViewModel();
    }

    private void showEvent(Event event) {
        // The event's affinity picks the screen: "summary" and "logger" open app screens,
        // "webview" opens its URL, and any other value does nothing.
        if (event.getAffinity().equals("summary")) {
            // video workouts open in a web view
            if (event.entryType().equals("video")) {
                // Video workouts use a web page built from the web base URL and the event's object
                // id. Other summaries open the workout screen with an edit button.
                String url = Settings.webBaseUrl() + "/a/app-webviews/workout-plans/video-workout/" + event.getObjectId() + "/user/";
                Bundle bundle = new Bundle();
                bundle.putString("Url", url);
                WebFragment fragment = new WebFragment();
                fragment.setArguments(bundle);
                this.getMainActivity().pushFragment(fragment, true);
            } else {
                Bundle bundle = new Bundle();
                bundle.putLong("userWorkoutId", event.getObjectId());
                bundle.putBoolean("showsEditButton", true);

                UserWorkoutFragmentLegacy frag = new UserWorkoutFragmentLegacy();
                frag.setArguments(bundle);
                getMainActivity().pushFragment(frag, true);
            }
        } else if (event.getAffinity().equals("logger")) {
            final LocalDate date = DateUtils.toLocalDate(event.getDate());

            // When the event offers alternate workouts, the user first picks among them. The
            // owner, date and title go along so the chosen one can be logged. Otherwise
            // NavigationMediator supplies the logger screen directly.
            if (event.alternateWorkouts().size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putLong("userId", event.getOwnerId());
                bundle.putSerializable("date", date);
                bundle.putSerializable("workoutTitle", event.getText());
                bundle.putParcelableArrayList("alternateWorkouts", event.alternateWorkouts());

                AlternateWorkoutsFragment fragment = new AlternateWorkoutsFragment();
                fragment.setArguments(bundle);
                getMainActivity().pushFragment(fragment, true);
            } else {
                Fragment fragment = NavigationMediator.getLogger(event, event.getOwnerId(), date);
                getMainActivity().pushFragment(fragment, true);
            }
        } else if (event.getAffinity().equals("webview")) {
            this.showUrl(event.url(), event.getText());
        }
    }

    private void showActions(final Event event) {
        // Actions are copied out of the event's map into a list, because the sheet ids are list
        // positions and the click handler looks the action up by that position.
        List<EventAction> eventActions = new ArrayList<>(event.getActions().values());
        // Ranks other actions ahead of "move" and "move" ahead of "delete", so delete sits at the
        // bottom of the sheet.
        class EventActionOrder implements Comparator<EventAction> {
            public int compare(EventAction s1, EventAction s2) {
                if (s1.getActionId().equals("move")) {
                    return s2.getActionId().equals("delete") ? -1 : 1;
                } else if (s1.getActionId().equals("delete")) {
                    return 1;
                }
                return -1;
            }
        }
        Collections.sort(eventActions, new EventActionOrder());

        // construct bottom sheet menu
        BottomSheet.Builder builder = new BottomSheet.Builder(getActivity())
                .title(event.getText())
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // perform corresponding action
                        EventAction eventAction = eventActions.get(which);
                        // Only "move", "delete" and "show" act. For "show", the action's data is
                        // used as the URL. Any other action id closes the sheet and does nothing.
                        if (eventAction.getActionId().equals("move")) {
                            moveEvent(event);
                        } else if (eventAction.getActionId().equals("delete")) {
                            showDeleteConfirmation(event);
                        } else if (eventAction.getActionId().equals("show")) {
                            showUrl(eventAction.getData(), null);
                        }
                    }
                });

        // add menu buttons
        for (int i = 0; i < eventActions.size(); i++) {
            EventAction eventAction = eventActions.get(i);
            builder.sheet(i, eventAction.getName());
        }

        // show menu to user
        builder.show();
    }

    private void showUrl(final String url, final String title) {
        // Prefers an in-app screen for the URL. The title is added to that fragment's arguments, when
        // it has any.
        Fragment fragment = NavigationMediator.fragmentForUrl(url, true);
        if (fragment != null) {
            // Arguments are null when the fragment has none, and then the title is dropped.
            if (fragment.getArguments() != null) fragment.getArguments().putString("Title", title);
            this.getMainActivity().pushFragment(fragment);
        } else {
            // Any failure to start the intent is swallowed, for example when no app can open the
            // URL, so the tap just does nothing.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            } catch (Exception ignored) {

            }
        }
    }

    private void showDeleteConfirmation(final Event event) {
        // Only the Delete button calls the API. Cancel, back or tapping outside closes the dialog
        // without deleting.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setTitle("Delete Workout?")
                .setMessage("Are you sure you want to delete this workout?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteEvent(event);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
        dialog.show();
    }

    private void moveEvent(final Event event) {
        // The event date's month counts from 1 while the picker counts from 0. An event in the
        // fourth month opens the picker at 3.
        Integer year = event.getDate().getYear();
        Integer month = event.getDate().getMonthOfYear() - 1; // the date picker counts months from zero
        Integer day = event.getDate().getDayOfMonth();
        // The null listener is intended: the positive button set below replaces the dialog's own
        // and reads the picker fields itself.
        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), null, year, month, day);
        dialog.setTitle("Select a Date");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // set scheduled date
                Calendar scheduledDate = GregorianCalendar.getInstance();
                // The calendar is switched to UTC before its fields are set, and the result is
                // printed in UTC. The picked day then stays the same day in the string whatever
                // the device's zone is.
                scheduledDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                scheduledDate.set(Calendar.YEAR, dialog.getDatePicker().getYear());
                // Calendar.MONTH also counts from 0, so the picker month goes in unchanged. A
                // picker month of 3 with day 9 prints as 04/09 in the MM/dd/yyyy string.
                scheduledDate.set(Calendar.MONTH, dialog.getDatePicker().getMonth());
                scheduledDate.set(Calendar.DAY_OF_MONTH, dialog.getDatePicker().getDayOfMonth());
                DateTime dt = new DateTime(scheduledDate).withMillisOfDay(0);
                final String scheduledDateString = DateTimeFormat.forPattern("MM/dd/yyyy").withZoneUTC().print(dt);

                // call move api
                JSONObject params = new JSONObject();
                // The API is told which object to move by its id and type, and the new day as the
                // formatted string.
                params.put("id", event.getObjectId());
                params.put("type", event.getObjectType());
                params.put("date", scheduledDateString);

                final LoadingDialog loadingDialog = new LoadingDialog(getActivity())
                        .setMessage("Moving...")
                        .setTimeOut(AppRequest.LONGEST_TIMEOUT);
                loadingDialog.show();

                Event.move(params).done(new DoneCallback<Api.ApiResponse>() {
                    @Override
                    public void onDone(Api.ApiResponse response) {
                        // The final message shows the same date string that was sent to the API.
                        loadingDialog.setFinalMessage("You successfully moved this to " + scheduledDateString + "!");
                        loadingDialog.dismiss();

                        // reload calendar
                        getDataSource().requestData();
                    }
                }).fail(new FailCallback() {
                    @Override
                    public void onFail(Object rejection) {
                        // A failed move only reports the error. The data is not reloaded and the
                        // move is not retried.
                        loadingDialog.setFinalMessage("Failed to move. Please try again later.");
                        loadingDialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    private void deleteEvent(final Event event) {
        // call delete api
        JSONObject params = new JSONObject();
        // Deletion names the object by id and type only. Unlike a move, no date is sent.
        params.put("id", event.getObjectId());
        params.put("type", event.getObjectType());

        // The loading dialog uses the longest request timeout, as the move does.
        final LoadingDialog loadingDialog = new LoadingDialog(getActivity())
                .setMessage("Deleting workout...")
                .setTimeOut(AppRequest.LONGEST_TIMEOUT);
        loadingDialog.show();

        Event.delete(params).done(new DoneCallback<Api.ApiResponse>() {
            @Override
            public void onDone(Api.ApiResponse response) {
                loadingDialog.setFinalMessage("This workout was successfully deleted.");
                loadingDialog.dismiss();

                // reload calendar
                getDataSource().requestData();
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object rejection) {
                // A failed delete only reports the error, and the calendar keeps its rows.
                loadingDialog.setFinalMessage("Failed to delete workout. Please try again later.");
                loadingDialog.dismiss();
            }
        });
    }

    protected void initDataSource() {
        // read perspective pref or default to week view
        DashboardDataSource.CalendarPerspective perspective = StaticPrefs.getString("CalendarPerspective", DashboardDataSource.CalendarPerspective.week.name()).equals("week") ? DashboardDataSource.CalendarPerspective.week : DashboardDataSource.CalendarPerspective.month;
        // This fragment is handed to the new data source twice, along with the container it fills.
        this.setDataSource(new DashboardDataSource(wrapperView, this, this, perspective));
    }

    @Override
    public DashboardDataSource getDataSource() {
        // The cast holds because this class only ever sets a DashboardDataSource.
        return (DashboardDataSource) super.getDataSource();
    }
}
