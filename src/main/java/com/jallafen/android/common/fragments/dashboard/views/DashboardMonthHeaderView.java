package com.jallafen.android.common.fragments.dashboard.views;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.dashboard.DashboardDay;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.views.ItemView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Month calendar over the dashboard: days with events are marked, the selected date is circled.
 * Row data: "events" (every loaded DashboardDay by UTC midnight in epoch seconds),
 * "selectedDate" and "visibleYearMonth" (the month the events were last loaded around). Picking a
 * day sends "calendarDidSelectDate" with its LocalDate; showing another month than that one, or
 * days not loaded yet, sends "calendarDidScrollToSegment" with the shown YearMonth, which is what
 * loads the events. The week header is the same calendar one week at a time.
 */
public class DashboardMonthHeaderView extends ItemView {

    /**
     * The select message is not here: day taps send DashboardWeekHeaderView's
     * calendarDidSelectDate, for both headers.
     */
    public enum Messages {
        showWeek,
        calendarDidScrollToSegment
    }

    /**
     * e.g. "March 2024"; for the week header it is the month of the week's Sunday.
     */
    private static final DateTimeFormatter TITLE_FORMAT = DateTimeFormatter.ofPattern("MMMM yyyy");

    protected TextView titleLabelView;
    private List<TextView> dayViews;

    /** First day of the shown segment (month or week); set from the first selected date. */
    private LocalDate anchor;
    private LocalDate lastSelectedDate;
    /**
     * The month already posted but not yet sent; stops a second post for it when the view updates
     * again before the first one runs.
     */
    private YearMonth pendingMonth;

    public DashboardMonthHeaderView(Context themedContext, MessageDelegate delegate) {
        super(themedContext, delegate);
    }

    @Override
    protected void setupUI(Context themedContext) {
        super.setupUI(themedContext, R.layout.view_dashboard_month_header);
        titleLabelView = findViewById(R.id.titleLabelView);
        findViewById(R.id.previousButtonView).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The day before the anchor lies in the previous segment, so its start is that
                // segment's first day.
                showSegment(segmentStart(anchor.minusDays(1)));
            }
        });
        findViewById(R.id.nextButtonView).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The segment end is exclusive, so it is already the next segment's first day.
                showSegment(segmentEnd(anchor));
            }
        });
        TextView perspectiveButtonView = findViewById(R.id.perspectiveButtonView);
        perspectiveButtonView.setText(perspectiveTitle());
        perspectiveButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyMessageDelegate(perspectiveMessage(), null);
            }
        });

        // Weekday initials, then one row of seven days per week (weeks start on Sunday).
        LinearLayout daysView = findViewById(R.id.daysView);
        dayViews = new ArrayList<>();
        // Row -1 holds the weekday initials and is kept out of dayViews, so dayViews has
        // weekRows() * 7 cells, 42 for the month.
        for (int row = -1; row < weekRows(); row++) {
            LinearLayout rowView = new LinearLayout(themedContext);
            daysView.addView(rowView);
            for (int column = 0; column < 7; column++) {
                TextView dayView = new TextView(themedContext);
                dayView.setGravity(Gravity.CENTER);
                // 36dp tall in pixels, e.g. 108 at a density of 3.
                int size = (int) (getResources().getDisplayMetrics().density * 36);
                rowView.addView(dayView, new LinearLayout.LayoutParams(0, size, 1));
                if (row < 0) {
                    dayView.setText("SMTWTFS".substring(column, column + 1));
                    dayView.setTextColor(getResources().getColor(R.color.cell_detail_text));
                    continue;
                }
                dayView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag holds the cell's LocalDate, set in showSegment, and it goes out
                        // as the payload.
                        notifyMessageDelegate(DashboardWeekHeaderView.Messages.calendarDidSelectDate.name(), v.getTag());
                    }
                });
                dayViews.add(dayView);
            }
        }
    }

    /* === Segment rules (the week header overrides these) === */

    protected int weekRows() {
        // Six weeks fit any month: up to six leading days plus 31 days is 37 cells out of 42.
        return 6;
    }

    protected LocalDate segmentStart(LocalDate date) {
        return date.withDayOfMonth(1);
    }

    protected LocalDate segmentEnd(LocalDate start) {
        return start.plusMonths(1);
    }

    protected String perspectiveTitle() {
        return "Week";
    }

    protected String perspectiveMessage() {
        return Messages.showWeek.name();
    }

    /* === UI updates === */

    @Override
    public void updateMainUi() {
        // Nothing is drawn until a date is selected, so anchor stays null until then and the
        // arrows need one first.
        LocalDate selectedDate = (LocalDate) data.get("selectedDate");
        if (selectedDate == null) return;

        // A newly selected date outside the shown segment brings its segment into view; scrolling
        // with the arrows keeps the selection where it is.
        if (anchor == null || (!selectedDate.equals(lastSelectedDate) && !isShown(selectedDate))) {
            anchor = segmentStart(selectedDate);
        }
        lastSelectedDate = selectedDate;
        showSegment(anchor);
    }

    private boolean isShown(LocalDate date) {
        // Half-open: from the anchor up to, but not including, the segment end.
        return !date.isBefore(anchor) && date.isBefore(segmentEnd(anchor));
    }

    protected Map<Long, DashboardDay> getEvents() {
        return (Map<Long, DashboardDay>) data.get("events");
    }

    /** Same key as the data source's map: the day's UTC midnight in epoch seconds. */
    protected static Long dayKey(LocalDate date) {
        // A key for each day, 86400 apart, e.g. 0 for 1970-01-01; the data source's map must use
        // the same key.
        return date.atStartOfDay(ZoneOffset.UTC).toEpochSecond();
    }

    private void showSegment(LocalDate start) {
        anchor = start;
        titleLabelView.setText(TITLE_FORMAT.format(anchor));

        Map<Long, DashboardDay> events = getEvents();
        int mainColor = getResources().getColor(R.color.main_color);
        int dimColor = getResources().getColor(R.color.cell_detail_text);
        // getValue is 1 for Monday to 7 for Sunday, so % 7 counts back to Sunday: a month starting
        // on a Wednesday shows three days of the month before first.
        LocalDate day = anchor.minusDays(anchor.getDayOfWeek().getValue() % 7);
        for (TextView dayView : dayViews) {
            DashboardDay dashboardDay = events == null ? null : events.get(dayKey(day));
            boolean selected = day.equals(lastSelectedDate);
            boolean marked = dashboardDay != null && dashboardDay.hasEvents();

            dayView.setTag(day);
            dayView.setText(String.valueOf(day.getDayOfMonth()));
            // 0 removes the circle from a reused cell.
            dayView.setBackgroundResource(selected ? R.drawable.calendar_day_selected : 0);
            dayView.setTypeface(null, marked ? Typeface.BOLD : Typeface.NORMAL);
            // Order of colours: selected, then days with events, then days in the segment, and
            // last the dimmed days of the months on either side.
            dayView.setTextColor(selected ? 0xFFFFFFFF : marked ? mainColor : isShown(day) ? 0xFF212121 : dimColor);
            day = day.plusDays(1);
        }

        // Runs on every redraw, including the arrows, which is what gets the events of a newly
        // shown month loaded.
        requestShownMonth();
    }

    /**
     * Asks for the shown month when the events were loaded around another one, or when a shown
     * day has not been loaded. Posted, because the data source may be rendering this view while
     * the message would reload it.
     */
    private void requestShownMonth() {
        Map<Long, DashboardDay> events = getEvents();
        final YearMonth month = YearMonth.from(anchor);
        // If another month was loaded, the loop is skipped and a request follows.
        boolean loaded = month.equals(data.get("visibleYearMonth"));
        // Stops at the first day of the segment that has no entry in the map.
        for (LocalDate day = anchor; loaded && day.isBefore(segmentEnd(anchor)); day = day.plusDays(1)) {
            loaded = events != null && events.containsKey(dayKey(day));
        }
        if (!loaded && !month.equals(pendingMonth)) {
            pendingMonth = month;
            // pendingMonth is cleared before the message goes out, so a later redraw may ask again
            // if the load leaves days missing.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    pendingMonth = null;
                    notifyMessageDelegate(Messages.calendarDidScrollToSegment.name(), month);
                }
            });
        }
    }
}
