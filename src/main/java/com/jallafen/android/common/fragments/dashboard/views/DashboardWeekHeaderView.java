/*
 * Narrows the month calendar to a single Sunday-to-Saturday row by overriding its segment rules,
 * and adds a workout stats view below it. The month header's setupUI and updateMainUi run first,
 * building the day grid and showing the week. This class then appends the stats view and fills it
 * with the ids of the workouts logged on the selected day.
 */
package com.jallafen.android.common.fragments.dashboard.views;

import android.content.Context;
import android.widget.LinearLayout;

import com.jallafen.android.common.fragments.dashboard.DashboardDay;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * The dashboard calendar one week (Sunday to Saturday) at a time, with the stats of the workouts
 * logged on the selected date below it. Sends the month header's messages, plus "showMonth".
 */
public class DashboardWeekHeaderView extends DashboardMonthHeaderView {

    public enum Messages {
        showMonth,
        calendarDidSelectDate
    }

    private UserWorkoutStatsView statsView;

    public DashboardWeekHeaderView(Context themedContext, MessageDelegate delegate) {
        super(themedContext, delegate);
    }

    @Override
    protected void setupUI(Context themedContext) {
        super.setupUI(themedContext);
        // Built after the base setupUI has inflated the header layout. The stats view is appended
        // to the layout's first child, which the cast requires to be a LinearLayout.
        statsView = new UserWorkoutStatsView(themedContext);
        ((LinearLayout) getChildAt(0)).addView(statsView);
    }

    public UserWorkoutStatsView getStatsView() {
        return statsView;
    }

    @Override
    protected int weekRows() {
        return 1;
    }

    @Override
    protected LocalDate segmentStart(LocalDate date) {
        // getValue() runs from Monday as 1 to Sunday as 7, so % 7 counts the days since Sunday. A
        // Wednesday (3) goes back 3 days, and a Sunday (7 % 7 = 0) stays put.
        return date.minusDays(date.getDayOfWeek().getValue() % 7);
    }

    @Override
    protected LocalDate segmentEnd(LocalDate start) {
        return start.plusWeeks(1);
    }

    @Override
    protected String perspectiveTitle() {
        return "Month";
    }

    @Override
    protected String perspectiveMessage() {
        return Messages.showMonth.name();
    }

    @Override
    public void updateMainUi() {
        // The base update runs first, so the week is shown and any missing month is requested
        // before the stats are refreshed.
        super.updateMainUi();

        LocalDate selectedDate = (LocalDate) data.get("selectedDate");
        // With no selected date or no loaded events there is no day, and the stats view then
        // receives an empty id list.
        DashboardDay day = selectedDate == null || getEvents() == null ? null : getEvents().get(dayKey(selectedDate));
        List<Long> workoutIds = new ArrayList<>();
        if (day != null) {
            for (Event event : day.loggedWorkoutEvents()) workoutIds.add(event.getObjectId());
        }
        statsView.setWorkoutIds(workoutIds);
    }
}
