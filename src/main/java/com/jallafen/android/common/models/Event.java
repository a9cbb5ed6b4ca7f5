/*
 * Models one calendar entry parsed from a JSON object, with defaults kept for each field the JSON
 * leaves out, plus static calls that run calendar requests through the Api singleton. Each static
 * call creates a DeferredObject, hands Api a callback that rejects it with the error or resolves
 * it with the ApiResponse, and returns the promise; only index turns the JSON into Event objects
 * first. Extras such as plan workout ids, alternate workouts and entry type are read from the raw
 * data object on demand rather than in the constructor.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class Event implements Serializable {

    /**
     * Fields start with non-null defaults and the constructor replaces each one only when its key
     * holds a non-null value, so getters never return null for data the JSON lacks.
     */
    protected Boolean completed = false;

    protected Long ownerId = 0L;
    protected Long objectId = 0L;

    protected String objectType = "";
    protected String affinity = "";
    protected String text = "";
    protected String imageUrl = "";

    /**
     * Raw "data" object; the accessor methods below read from it on each call.
     */
    protected JSONObject data = new JSONObject();

    /**
     * The epoch instant stands in when the JSON gives no date.
     */
    protected LocalDate date = new LocalDate(0);

    protected Map<String, EventAction> actions = new HashMap<String, EventAction>();

    public Event(JSONObject jsonEvent) {

        if (jsonEvent.getBoolean("completed") != null) this.completed = jsonEvent.getBoolean("completed");

        if (jsonEvent.getLong("owner_id") != null) this.ownerId = jsonEvent.getLong("owner_id");
        if (jsonEvent.getLong("object_id") != null) this.objectId = jsonEvent.getLong("object_id");

        if (jsonEvent.getString("object_type") != null) this.objectType = jsonEvent.getString("object_type");
        if (jsonEvent.getString("affinity") != null) this.affinity = jsonEvent.getString("affinity");
        if (jsonEvent.getString("text") != null) this.text = jsonEvent.getString("text");
        if (jsonEvent.getString("image") != null) this.imageUrl = jsonEvent.getString("image");

        if (jsonEvent.getJSONObject("data") != null) this.data = jsonEvent.getJSONObject("data");

        // The JSON date is in seconds, so it is scaled to milliseconds before building the UTC
        // day; for example 86400 becomes 1970-01-02.
        if (jsonEvent.getLong("date") != null) {

            Long date = jsonEvent.getLong("date");

            if (date != null) this.date = new LocalDate(date * 1000L, DateTimeZone.UTC);
        }

        // Keys of the actions object become map keys, each paired with an EventAction built by
        // entitiesWithJson.
        if (jsonEvent.getJSONObject("actions") != null) this.actions = EventAction.entitiesWithJson(jsonEvent.getJSONObject("actions"));
    }

    public Boolean getCompleted() {
        return completed;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public Long getObjectId() {
        return objectId;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getAffinity() {
        return affinity;
    }

    public String getText() {
        return text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public LocalDate getDate() {
        return date;
    }

    public Map<String, EventAction> getActions() {
        return actions;
    }

    /**
     * copied_from_plan_workout_id takes priority over plan_workout_id; 0 means neither is present.
     */
    public Long planWorkoutId() {

        if (data.getLong("copied_from_plan_workout_id") != null) return data.getLong("copied_from_plan_workout_id");
        if (data.getLong("plan_workout_id") != null) return data.getLong("plan_workout_id");

        return 0L;
    }

    /**
     * Builds a fresh list on each call, empty when data has no alternate_workouts.
     */
    public ArrayList<PlanWorkout.AlternateWorkout> alternateWorkouts() {

        ArrayList<PlanWorkout.AlternateWorkout> altWorkouts = new ArrayList<PlanWorkout.AlternateWorkout>();

        if (data.get("alternate_workouts") != null) {

            JSONArray altWorkoutjson = data.getJSONArray("alternate_workouts");

            for (int i = 0; i < altWorkoutjson.size(); i++) {

                JSONObject jsonObject = altWorkoutjson.getJSONObject(i);
                altWorkouts.add(new PlanWorkout.AlternateWorkout(jsonObject));
            }
        }
        return altWorkouts;
    }

    /**
     * Falls back to "block" when data has no entry_type.
     */
    public String entryType() {

        if (data.getString("entry_type") != null) return data.getString("entry_type");

        return "block";
    }

    /**
     * Null when data has no url.
     */
    public String url() {

        return data.getString("url");
    }

    /**
     * Prints the event day with a Joda pattern, e.g. "yyyy-MM-dd" on the 86400 example gives
     * "1970-01-02".
     */
    public String formatEventDate(String format) {
        return DateTimeFormat.forPattern(format).withZoneUTC().print(date);
    }

    /**
     * Two events match when object id and object type match, whatever their date, text or actions.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if ((o instanceof Event) == false) return false;

        Event e = (Event) o;

        if (!e.objectId.equals(this.objectId) || !e.objectType.equals(this.objectType)) {
            return false;
        }
        return true;
    }

    /**
     * Sends GET to the calendar path; on success the JSON array is mapped to a List of Event,
     * stored as the response result, and the promise resolves with the whole response.
     */
    public static Promise index(final Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {

        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("calendar", null);

        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {

            public void onResolved(Throwable error, Api.ApiResponse response) {

                if (error != null) {
                    deferred.reject(error);
                } else {

                    List<Event> events = Api.jsonArrayToList((JSONArray) response.getJson(), Event.class);
                    response.setResult(events);
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }

    /**
     * POST to calendar/add; the promise resolves with the unparsed response or rejects with the
     * error.
     */
    public static Promise create(Map<String, Object> params) {

        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("calendar/add", null);

        Api.getInstance().post(url, params, new Api.ApiResolvedCallback() {

            public void onResolved(Throwable error, Api.ApiResponse response) {

                if (error != null) {
                    deferred.reject(error);
                    return;
                }

                deferred.resolve(response);
            }
        });

        return deferred.promise();
    }

    /**
     * Same pattern as create, but sent with DELETE to calendar/remove.
     */
    public static Promise delete(Map<String, Object> params) {

        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("calendar/remove", null);

        Api.getInstance().delete(url, params, new Api.ApiResolvedCallback() {

            public void onResolved(Throwable error, Api.ApiResponse response) {

                if (error != null) {
                    deferred.reject(error);
                    return;
                }

                deferred.resolve(response);
            }
        });

        return deferred.promise();
    }

    /**
     * Same pattern, sent with PUT to calendar/move.
     */
    public static Promise move(Map<String, Object> params) {

        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("calendar/move", null);

        Api.getInstance().put(url, params, new Api.ApiResolvedCallback() {

            public void onResolved(Throwable error, Api.ApiResponse response) {

                if (error != null) {
                    deferred.reject(error);
                    return;
                }

                deferred.resolve(response);
            }
        });

        return deferred.promise();
    }

    /**
     * Same pattern, sent with POST to calendar/schedule.
     */
    public static Promise schedule(Map<String, Object> params) {

        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("calendar/schedule", null);

        Api.getInstance().post(url, params, new Api.ApiResolvedCallback() {

            public void onResolved(Throwable error, Api.ApiResponse response) {

                if (error != null) {
                    deferred.reject(error);
                    return;
                }

                deferred.resolve(response);
            }
        });

        return deferred.promise();
    }
}
