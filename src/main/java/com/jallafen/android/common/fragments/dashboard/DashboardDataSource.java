/*
 * Builds the dashboard for one selected date as a list of sections, each a map with an optional
 * "header" map and a "rows" list of maps, and then turns those maps into ItemViews stacked in a
 * LinearLayout. Event data come from Event.index for a three-month window around the visible
 * month. processEventsResponse sorts them into DashboardDay objects keyed by the epoch seconds of
 * each day's UTC midnight, and generateViewModel and loggedWorkoutEvents look days up with that
 * same key. Changing the selected date, the perspective or the collection view rebuilds and
 * redraws at once, while setVisibleYearMonth only starts a fetch whose success path redraws. The
 * week and month header views are created once and reused on every redraw.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jallafen.android.common.adapters.ScreenDataSource;
import com.jallafen.android.common.fragments.dashboard.views.DashboardBannerCellView;
import com.jallafen.android.common.fragments.dashboard.views.DashboardCarouselCellView;
import com.jallafen.android.common.fragments.dashboard.views.DashboardEmptyCellView;
import com.jallafen.android.common.fragments.dashboard.views.DashboardEventLargeCellView;
import com.jallafen.android.common.fragments.dashboard.views.DashboardEventSmallCellView;
import com.jallafen.android.common.fragments.dashboard.views.DashboardMonthHeaderView;
import com.jallafen.android.common.fragments.dashboard.views.DashboardSavedWorkoutCellView;
import com.jallafen.android.common.fragments.dashboard.views.DashboardSectionHeaderView;
import com.jallafen.android.common.fragments.dashboard.views.DashboardWeekHeaderView;
import com.jallafen.android.common.fragments.workouts.LogWorkoutDataSource;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.interfaces.ScreenDataSourceDelegate;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Inbox;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.ItemView;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DashboardDataSource extends ScreenDataSource implements MessageDelegate {

    /**
     * Key passed to the inherited loading, loaded and failed flag methods so they refer to the
     * events request.
     */
    private static final int REQUEST_EVENTS = 1;

    // Dependencies

    protected LinearLayout collectionView;
    /**
     * Decides which header view the calendar section carries: month uses monthHeaderView, and week
     * uses weekHeaderView.
     */
    private CalendarPerspective calendarPerspective;
    /**
     * While this is null, generateViewModel returns early and leaves the previous sections in
     * place, which is an empty list at construction.
     */
    private LocalDate selectedDate;
    private DashboardWeekHeaderView weekHeaderView;
    private DashboardMonthHeaderView monthHeaderView;
    /**
     * requestEvents does nothing while this is null; once set, it anchors the fetch window.
     */
    private YearMonth visibleYearMonth;

    // Internal State

    private List<Map<String, Object>> sections = new ArrayList<>();
    /**
     * Keys are UTC-midnight epoch seconds, so a date whose epoch-day is 19000 is stored under
     * 19000 × 86400 = 1641600000. Days from earlier fetches stay here and are replaced only when a
     * later fetch covers them again.
     */
    private Map<Long, DashboardDay> events = new HashMap<>();

    public enum CalendarPerspective {
        month,
        week
    }

    /**
     * Both header views get the layout's context and this object as their message delegate. The
     * final synchronizeViewModel runs while selectedDate is still null, so it only clears the
     * layout.
     */
    public DashboardDataSource(LinearLayout collectionView,
                               ScreenDataSourceDelegate delegate,
                               MessageDelegate messageDelegate,
                               CalendarPerspective initialPerspective) {

        super(delegate, messageDelegate);

        this.collectionView = collectionView;
        this.weekHeaderView = new DashboardWeekHeaderView(collectionView.getContext(), this);
        this.monthHeaderView = new DashboardMonthHeaderView(collectionView.getContext(), this);
        this.calendarPerspective = initialPerspective;

        synchronizeViewModel();
    }

    public DashboardWeekHeaderView getWeekHeaderView() {

        return this.weekHeaderView;
    }

    /**
     * An Android view can have only one parent, and addView throws IllegalStateException for a
     * view that is already attached. The reused header views are therefore detached from the old
     * layout before the redraw adds one of them to the new layout.
     */
    public void setCollectionView(LinearLayout collectionView) {

        this.collectionView = collectionView;

        if (this.weekHeaderView.getParent() != null) {
            ((ViewGroup) this.weekHeaderView.getParent()).removeView(this.weekHeaderView);
        }

        if (this.monthHeaderView.getParent() != null) {
            ((ViewGroup) this.monthHeaderView.getParent()).removeView(this.monthHeaderView);
        }

        synchronizeViewModel();
    }

    /**
     * Only changes which header view is placed in the calendar section. The fetched events stay as
     * they are.
     */
    public void setCurrentPerspective(CalendarPerspective perspective) {

        this.calendarPerspective = perspective;
        this.synchronizeViewModel();
    }

    /**
     * Redraws only later, when the fetch succeeds. If an events request is already in flight, the
     * new month is stored but no second request starts.
     */
    public void setVisibleYearMonth(YearMonth yearMonth) {

        this.visibleYearMonth = yearMonth;

        this.requestData();
    }

    public LocalDate getSelectedDate() {

        return this.selectedDate;
    }

    public void setSelectedDate(LocalDate date) {

        this.selectedDate = date;

        this.synchronizeViewModel();
    }

    /**
     * Always true, so the first guard in generateViewModel never stops a rebuild.
     */
    @Override
    public Boolean canShowData() {

        return true;
    }

    @Override
    public void handleMessage(String event, Object data) {

        super.handleMessage(event, data);
    }

    // Rendering

    public void synchronizeViewModel() {

        // The sections are rebuilt before the layout is cleared. Each row or header map either
        // carries a ready "view" (the reused calendar headers) or a "type" class, which is created
        // through reflection. Any class used as a "type" must therefore declare a constructor
        // taking (Context, MessageDelegate).
        this.generateViewModel();

        this.collectionView.removeAllViews();

        for (Map<String, Object> section : this.sections) {

            // Header maps follow the same view-creation rule as rows and are added above their
            // section's rows.
            Map header = (Map) section.get("header");
            if (header != null) {

                ItemView view = (ItemView) header.get("view");
                if (view == null) {
                    try {
                        view = (ItemView) ((Class) header.get("type")).getConstructor(Context.class, MessageDelegate.class).newInstance(this.collectionView.getContext(), this);
                    } catch (Exception e) {
                        Log.e("ScreenDataSource", e.getMessage() + "");
                        Log.e("ScreenDataSource", Log.getStackTraceString(e) + "");
                    }
                }

                // setData receives the whole map, so each cell reads its own keys, such as "text"
                // and "separator" for section headers.
                view.setData(header);
                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                this.collectionView.addView(view);
            }

            // Every section needs a "rows" list because it is iterated without a null check, and
            // every section that generateViewModel builds puts one.
            List<Map> rows = (List<Map>) section.get("rows");
            for (Map row : rows) {

                ItemView view = (ItemView) row.get("view");

                if (view == null) {
                    try {
                        view = (ItemView) ((Class) row.get("type")).getConstructor(Context.class, MessageDelegate.class).newInstance(this.collectionView.getContext(), this);
                    } catch (Exception e) {
                        Log.e("ScreenDataSource", e.getMessage() + "");
                        Log.e("ScreenDataSource", Log.getStackTraceString(e) + "");
                    }
                }

                view.setData(row);
                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                this.collectionView.addView(view);
            }
        }
    }

    /**
     * Section order is banner, calendar header, saved workout, Scheduled, Additional Workouts,
     * Reminders, carousel. Once a date is selected, only the calendar header section is added on
     * every rebuild.
     */
    public void generateViewModel() {

        if (this.canShowData() == false) {
            return;
        }

        if (this.selectedDate == null) {
            return;
        }

        // A fresh list on each rebuild keeps sections from an earlier build from being drawn
        // twice.
        this.sections = new ArrayList<>();

        // Banner

        Inbox.BannerItem banner = Inbox.getInstance().getBanner();

        if (banner != null) {

            this.sections.add(new HashMap<String, Object>() {{
                this.put("rows", new ArrayList<Map<String, Object>>() {{
                        this.add(new HashMap<String, Object>() {{
                            this.put("type", DashboardBannerCellView.class);
                            this.put("banner", banner);
                        }});
                }});
            }});
        }

        // Calendar Header View

        View headerView = (calendarPerspective == CalendarPerspective.month) ? this.monthHeaderView : this.weekHeaderView;

        this.sections.add(new HashMap<String, Object> () {{
            this.put("rows", new ArrayList<Map<String, Object>>() {{
                this.add(new HashMap<String, Object>() {{
                    // A prebuilt view rather than a "type", so synchronizeViewModel reuses the
                    // same header instance instead of creating a new one.
                    this.put("view", headerView);
                    // Hands over the shared events map itself, together with the selected date and
                    // the visible month.
                    this.put("events", events);
                    this.put("selectedDate", selectedDate);
                    this.put("visibleYearMonth", visibleYearMonth);
                }});
            }});
        }});

        // Saved Workout

        UserWorkoutFormObject savedWorkout = this.loadSavedWorkout();
        if (savedWorkout != null) {
            this.sections.add(new HashMap<String, Object>() {{
                this.put("rows", new ArrayList<Map<String, Object>>() {{
                    this.add(new HashMap<String, Object>() {{
                        this.put("type", DashboardSavedWorkoutCellView.class);
                        this.put("savedWorkout", DashboardDataSource.this.loadSavedWorkout());
                    }});
                }});
            }});
        }

        // Scheduled Workouts

        final String eventCellViewTypeName;
        // Style 0 selects small event cells and any other value selects large ones. The chosen
        // class name is resolved with Class.forName for each event row.
        if (Settings.getInstance().getDashboard().getList().getStyle() == 0) {
            eventCellViewTypeName = DashboardEventSmallCellView.class.getName();
        } else {
            eventCellViewTypeName = DashboardEventLargeCellView.class.getName();
        }

        // Uses the same UTC-midnight key as processEventsResponse. A date outside every fetched
        // window finds no DashboardDay, and its event sections are skipped.
        Long selectedDateTimestamp = this.selectedDate.atStartOfDay().atZone(ZoneId.of("UTC")).toInstant().getEpochSecond();
        DashboardDay selectedDateEvents = this.events.get(selectedDateTimestamp);

        List<Map> scheduledRows = new ArrayList<>();

        // Plan workouts fill the Scheduled section. When there are none, one empty-state cell is
        // used instead, unless a setting hides it, in which case the section is left out.
        if (selectedDateEvents != null && selectedDateEvents.planWorkoutEvents().size() > 0) {
            for (final Event event : selectedDateEvents.planWorkoutEvents()) {
                try {
                    Map row = new HashMap<String, Object>() {{
                        this.put("type", Class.forName(eventCellViewTypeName));
                        this.put("event", event);
                    }};

                    scheduledRows.add(row);
                } catch (Exception e) { }
            }
        } else if (Settings.getInstance().getHideNoScheduledWorkoutsCTA() == false) {
            Map emptyRow = new HashMap() {{ this.put("type", DashboardEmptyCellView.class); }};
            scheduledRows.add(emptyRow);
        }

        // The header sets "separator" to true only for Scheduled, not for the two event sections
        // after it.
        if (scheduledRows.size() > 0) {
            this.sections.add(new HashMap<String, Object>() {{
                this.put("header", new HashMap<String, Object>() {{
                    this.put("type", DashboardSectionHeaderView.class);
                    this.put("text", "Scheduled");
                    this.put("separator", true);
                }});
                this.put("rows", scheduledRows);
            }});
        }

        // Additional Workouts

        if (selectedDateEvents != null && selectedDateEvents.extraWorkoutEvents().size() > 0) {
            List<Map> additionalWorkoutRows = new ArrayList<>();
            for (final Event event : selectedDateEvents.extraWorkoutEvents()) {
                try {
                    Map row = new HashMap<String, Object>() {{
                        this.put("type", Class.forName(eventCellViewTypeName));
                        this.put("event", event);
                    }};

                    additionalWorkoutRows.add(row);
                } catch (Exception e) { }
            }

            this.sections.add(new HashMap<String, Object>() {{
                this.put("header", new HashMap<String, Object>() {{
                    this.put("type", DashboardSectionHeaderView.class);
                    this.put("text", "Additional Workouts");
                }});
                this.put("rows", additionalWorkoutRows);
            }});
        }

        // Reminders

        if (selectedDateEvents != null && selectedDateEvents.linkEvents().size() > 0) {
            List<Map> linkEventRows = new ArrayList<>();
            for (final Event event : selectedDateEvents.linkEvents()) {
                try {
                    Map row = new HashMap<String, Object>() {{
                        this.put("type", Class.forName(eventCellViewTypeName));
                        this.put("event", event);
                    }};

                    linkEventRows.add(row);
                } catch (Exception e) { }
            }

            this.sections.add(new HashMap<String, Object>() {{
                this.put("header", new HashMap<String, Object>() {{
                    this.put("type", DashboardSectionHeaderView.class);
                    this.put("text", "Reminders");
                }});
                this.put("rows", linkEventRows);
            }});
        }

        // Carousel

        Settings.DashboardCarousel dashboardCarousel = null;
        Settings.Dashboard dashboard = Settings.getInstance().getDashboard();
        if (dashboard != null) {
            dashboardCarousel = dashboard.getCarousel();
        }
        // Added only when the dashboard settings have a carousel with at least one item.
        if (dashboardCarousel != null && dashboardCarousel.getItems().size() > 0) {
            final Settings.DashboardCarousel carousel = dashboardCarousel;
            this.sections.add(new HashMap<String, Object>() {{
                this.put("rows", new ArrayList<Map<String, Object>>() {{
                    this.add(new HashMap<String, Object>() {{
                        this.put("type", DashboardCarouselCellView.class);
                        this.put("carousel", carousel);
                    }});
                }});
            }});
        }
    }

    // Data Source

    @Override
    public void requestData() {

        // Refreshing this screen only means fetching events. Everything else is read from settings
        // or local storage on each rebuild.
        this.requestEvents();
    }

    private void requestEvents() {

        // At most one events request runs at a time, and nothing is sent without a current user or
        // a visible month.
        if (this.isLoading(REQUEST_EVENTS)) {
            return;
        }

        if (User.currentUser() == null) {
            return;
        }

        if (this.visibleYearMonth == null) {
            return;
        }

        // Before each attempt the loading flag is set and the loaded and failed flags are cleared,
        // so only the last attempt's outcome is recorded.
        this.setLoading(REQUEST_EVENTS);
        this.clearLoaded(REQUEST_EVENTS);
        this.clearFailed(REQUEST_EVENTS);

        this.notifyDelegateRequestStarted("events");

        // The window is computed from the first day of the visible month. See
        // apiParamsEventsForDate.
        final Map<String, Object> params = DashboardDataSource.apiParamsEventsForDate(this.visibleYearMonth.atDay(1));

        Event.index(params, Api.HTTPCachePolicy.PriorityFresh)
                .done(new DoneCallback<Api.ApiResponse>() {
                    public void onDone(Api.ApiResponse apiResponse) {

                        DashboardDataSource.this.clearLoading(REQUEST_EVENTS);
                        DashboardDataSource.this.setLoaded(REQUEST_EVENTS);

                        List<Event> eventsArray = (List<Event>) apiResponse.getResult();

                        // start and end are read back from the sent params, so the days filled in
                        // match exactly the window that was requested.
                        Long from = (Long) params.get("start");
                        Long to = (Long) params.get("end");

                        DashboardDataSource.this.processEventsResponse(eventsArray, from, to);

                        DashboardDataSource.this.notifyDelegateDataUpdated("events");
                    }
                }).fail(new FailCallback() {
                    public void onFail(Object rejection) {

                        // On failure nothing is redrawn, and days loaded by earlier fetches stay
                        // in events.
                        DashboardDataSource.this.clearLoading(REQUEST_EVENTS);
                        DashboardDataSource.this.setFailed(REQUEST_EVENTS);
                    }
                }).always(new AlwaysCallback() {
                    // Runs after either done or fail, so the delegate is told the request resolved
                    // on both paths.
                    @Override
                    public void onAlways(Promise.State state, Object resolved, Object rejected) {

                        DashboardDataSource.this.notifyDelegateRequestResolved("events");
                    }
                });
    }

    private void processEventsResponse(List<Event> eventsArray, Long start, Long end) {

        // Create a DashboardDay for every day in the requested range.

        Long startTime = start;
        // Puts a new, empty DashboardDay in place for each day in the half-open range [start,
        // end), replacing older entries so a refetched day does not collect duplicate events. A
        // window spanning months of 31, 28 and 31 days gives 90 entries.
        while (startTime < end) {

            final DashboardDay dashboardDay = new DashboardDay(new DateTime(startTime * 1000));
            // Step: converting in UTC adds exactly 86400 seconds per day, because UTC has no
            // daylight-saving shifts. Keys stay aligned with UTC midnight, e.g. 1641600000 then
            // 1641686400.
            this.events.put(startTime, dashboardDay);

            // Shift by one day
            startTime = LocalDateTime.ofEpochSecond(startTime, 0, ZoneOffset.UTC).plusDays(1).toInstant(ZoneOffset.UTC).toEpochMilli() / 1000;
        }

        // Process all Event's from the API
        for (Event event : eventsArray) {

            // Each event's date is turned into the same UTC-midnight key. Events that fall outside
            // the window find no day and are dropped.
            Long startOfDayTimestamp = event.getDate().toDateTimeAtStartOfDay(DateTimeZone.UTC).toInstant().getMillis() / 1000;

            DashboardDay day = this.events.get(startOfDayTimestamp);
            if (day != null) {
                day.addEvent(event);
            }
        }

        // Render View Model

        this.synchronizeViewModel();
    }

    // Local Events

    public List<Event> loggedWorkoutEvents(LocalDate date) {

        // Looks the date up with the UTC-midnight key. A day that has not been fetched returns a
        // new empty list rather than null.
        Long dateTimestamp = date.atStartOfDay().atZone(ZoneId.of("UTC")).toInstant().getEpochSecond();
        DashboardDay dashboardDay = this.events.get(dateTimestamp);
        if (dashboardDay != null) {
            return dashboardDay.loggedWorkoutEvents();

        } else {
            return new ArrayList<Event>();
        }
    }

    // Saved Workout

    public UserWorkoutFormObject loadSavedWorkout() {

        // Reads the saved in-progress workout form each time it is called. generateViewModel shows
        // the saved-workout cell only when this returns non-null.
        return LogWorkoutDataSource.loadSavedUserWorkoutForm();
    }

    public void removeSavedWorkout() {

        // The redraw after removal rebuilds the sections so the saved-workout cell is no longer
        // shown.
        LogWorkoutDataSource.removeSavedInProgressUserWorkoutForm();

        this.synchronizeViewModel();
    }

    // Utils

    public static Map<String, Object> apiParamsEventsForDate(LocalDate date) {

        // The window starts on the first day of the month before the date's month and ends,
        // exclusive, on the first day of the month two after it. For a date in month M, that
        // covers months M−1, M and M+1.
        final YearMonth yearMonth = YearMonth.of(date.getYear(), date.getMonth());

        final LocalDateTime startDate = yearMonth.minusMonths(1).atDay(1).atStartOfDay();
        final LocalDateTime endDate = yearMonth.plusMonths(2).atDay(1).atStartOfDay();

        // Event params
        Map<String, Object> params = new HashMap<String, Object>() {{
            // Both bounds are epoch seconds at UTC midnight, matching the keys in events, so
            // processEventsResponse can walk from start to end one day at a time.
            this.put("start", startDate.atZone(ZoneId.of("UTC")).toInstant().getEpochSecond());
            this.put("end", endDate.atZone(ZoneId.of("UTC")).toInstant().getEpochSecond());
            this.put("affinity", "summary,logger,webview");
        }};

        // Adds the platform filter only when trainer mode is on and the current user is a trainer.
        // Because User.currentUser() is used here without a null check, callers need a signed-in
        // user whenever trainer mode is on.
        if (Settings.getInstance().getTrainerMode() && User.currentUser().getIsTrainer()) {
            params.put("q[platform]", "true");
        }

        return params;
    }
}
