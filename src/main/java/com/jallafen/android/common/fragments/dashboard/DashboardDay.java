package com.jallafen.android.common.fragments.dashboard;

import com.jallafen.android.common.models.Event;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The events of one calendar day, sorted into the dashboard's lists by affinity: "webview" events
 * are reminders; "logger" events, and logged workouts of a plan workout, are the scheduled plan
 * workouts; other logged workouts are extra workouts. Every logged ("summary") workout also counts
 * for the day's stats.
 */
public class DashboardDay {

    private final List<Event> planWorkoutEvents = new ArrayList<>();
    private final List<Event> extraWorkoutEvents = new ArrayList<>();
    private final List<Event> linkEvents = new ArrayList<>();
    private final List<Event> loggedWorkoutEvents = new ArrayList<>();

    /**
     * The day is known by its key in the data source's map, so its start is not kept.
     */
    public DashboardDay(DateTime dayStartUtc) {
    }

    /**
     * Events of an unknown affinity fit no list and are dropped.
     */
    public void addEvent(Event event) {
        // Every event must carry an affinity. A null one throws here.
        String affinity = event.getAffinity();
        if (affinity.equals("webview")) {
            linkEvents.add(event);
        } else if (affinity.equals("logger")) {
            planWorkoutEvents.add(event);
        } else if (affinity.equals("summary")) {
            // A logged workout lands in two lists: the stats list, and either the plan or the
            // extra list.
            loggedWorkoutEvents.add(event);
            // A planWorkoutId of 0 means the workout is tied to no plan workout.
            if (event.planWorkoutId() != 0) {
                planWorkoutEvents.add(event);
            } else {
                extraWorkoutEvents.add(event);
            }
        }
    }

    public List<Event> planWorkoutEvents() {
        // The lists are returned as they are, so changes by callers change the day.
        return planWorkoutEvents;
    }

    public List<Event> extraWorkoutEvents() {
        return extraWorkoutEvents;
    }

    public List<Event> linkEvents() {
        return linkEvents;
    }

    public List<Event> loggedWorkoutEvents() {
        return loggedWorkoutEvents;
    }

    /**
     * True when the day has anything to show; the calendar headers mark such days.
     */
    public boolean hasEvents() {
        // Logged workouts are not checked, since each one is also in the plan or extra list.
        return !planWorkoutEvents.isEmpty() || !extraWorkoutEvents.isEmpty() || !linkEvents.isEmpty();
    }
}
