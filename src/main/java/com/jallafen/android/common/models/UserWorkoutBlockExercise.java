/*
 * Turns one workout exercise JSON object into a serializable model that keeps its totals, text
 * fields, timestamps and a list of set models built from the nested set array. Every field except
 * saveMetric and planExerciseId gets a default first and is overwritten only when its key is
 * present. The static index method fetches a user's exercises through the shared Api and exposes
 * the result as a jdeferred Promise. hasCachedData asks the shared Cache about a URL for the same
 * endpoint. The summary methods read each set's measurement fields and build display strings
 * through MetricConversionStrategy and DateUtils.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Cache;
import com.jallafen.android.common.utils.DateUtils;
import com.fuzz.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTime;

/**
 * Fields are boxed types so that an absent JSON key can be told apart from a zero value where no
 * default is set.
 */
public class UserWorkoutBlockExercise implements Serializable {

  /**
   * Unlike the numeric fields, this and planExerciseId have no default, so they stay null when the
   * key is missing.
   */
  protected Boolean saveMetric;
  protected Long planExerciseId, exerciseId, workoutId, totalCalories, totalPoints, totalReps,
      totalTime, rest;
  protected Double totalWeight, totalDistance;
  protected String name, notes, instructions;
  protected ArrayList<UserWorkoutBlockExerciseSet> sets;
  protected DateTime createdAt, updatedAt;

  /**
   * Each fastjson getter returns null for a missing key, which is why every assignment is guarded.
   */
  public UserWorkoutBlockExercise(final JSONObject json) {

    exerciseId = 0l;
    workoutId = 0l;
    totalCalories = 0l;
    totalPoints = 0l;
    totalReps = 0l;
    totalTime = 0l;
    totalDistance = totalWeight = 0.0;
    rest = 0l;

    name = "";
    notes = "";
    instructions = "";
    sets = new ArrayList<UserWorkoutBlockExerciseSet>();

    // The epoch instant stands in for a missing timestamp, so callers always get a non-null
    // DateTime.
    createdAt = new DateTime(0l);
    updatedAt = new DateTime(0l);

    if (json.getBoolean("save_metric") != null) {
      saveMetric = json.getBoolean("save_metric");
    }

    if (json.getLong("plan_exercise_id") != null) {
      planExerciseId = json.getLong("plan_exercise_id");
    }

    if (json.getLong("exercise_id") != null) {
      exerciseId = json.getLong("exercise_id");
    }

    if (json.getLong("workout_id") != null) {
      workoutId = json.getLong("workout_id");
    }

    if (json.getLong("total_calories") != null) {
      totalCalories = json.getLong("total_calories");
    }

    if (json.getLong("total_points") != null) {
      totalPoints = json.getLong("total_points");
    }

    if (json.getLong("total_reps") != null) {
      totalReps = json.getLong("total_reps");
    }

    if (json.getLong("total_time") != null) {
      totalTime = json.getLong("total_time");
    }

    if (json.getDouble("total_weight") != null) {
      totalWeight = json.getDouble("total_weight");
    }

    if (json.getDouble("total_distance") != null) {
      totalDistance = json.getDouble("total_distance");
    }

    if (json.getLong("rest") != null) {
      rest = json.getLong("rest");
    }

    if (json.getString("name") != null) {
      name = json.getString("name");
    }

    if (json.getString("notes") != null) {
      notes = json.getString("notes");
    }

    if (json.getString("instructions") != null) {
      instructions = json.getString("instructions");
    }

    // The null check uses get rather than getJSONArray, so a present key of any kind leads to
    // getJSONArray and one set model per element, in array order.
    if (json.get("workout_exercise_sets") != null) {

      final JSONArray jsonArray = json.getJSONArray("workout_exercise_sets");

      for (int i = 0; i < jsonArray.size(); i++) {
        final JSONObject jsonObject = jsonArray.getJSONObject(i);
        final UserWorkoutBlockExerciseSet set = new UserWorkoutBlockExerciseSet(jsonObject);
        sets.add(set);
      }
    }

    if (json.getLong("created_at") != null) {
      final Long timestamp = json.getLong("created_at");
      if (timestamp != null) {
        // The JSON stores seconds and DateTime takes milliseconds, so 1500 becomes 1,500,000 ms.
        createdAt = new DateTime(timestamp * 1000);
      }
    }

    if (json.getLong("updated_at") != null) {
      final Long timestamp = json.getLong("updated_at");
      if (timestamp != null) {
        updatedAt = new DateTime(timestamp * 1000);
      }
    }
  }

  public Boolean getSaveMetric() {
    return saveMetric;
  }

  public Long getPlanExerciseId() {
    return planExerciseId;
  }

  public Long getExerciseId() {
    return exerciseId;
  }

  public Long getWorkoutId() {
    return workoutId;
  }

  public Long getTotalCalories() {
    return totalCalories;
  }

  public Long getTotalPoints() {
    return totalPoints;
  }

  public Long getTotalReps() {
    return totalReps;
  }

  public Long getTotalTime() {
    return totalTime;
  }

  public Double getTotalWeight() {
    return totalWeight;
  }

  public Double getTotalDistance() {
    return totalDistance;
  }

  public Long getRest() {
    return rest;
  }

  public String getName() {
    return name;
  }

  public String getNotes() {
    return notes;
  }

  public String getInstructions() {
    return instructions;
  }

  public ArrayList<UserWorkoutBlockExerciseSet> getSets() {
    return sets;
  }

  public DateTime getCreatedAt() {
    return createdAt;
  }

  public DateTime getUpdatedAt() {
    return updatedAt;
  }

  /**
   * Resolves with the Api response whose result has been replaced by a list of exercise models, or
   * rejects with the transport error. Callers attach handlers to the returned promise, since the
   * callback runs later.
   */
  public static Promise index(Long userId, Map<String, Object> params, final Api.HTTPCachePolicy cachePolicy) {

    final Deferred deferred = new DeferredObject();

    String endpoint = "users/" + userId + "/workout_exercises";
    // Params are passed to the get call here instead of being built into the URL.
    String url = Api.getInstance().urlWithPath(endpoint, null);

    Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {

      @Override
      public void onResolved(Throwable error, Api.ApiResponse response) {

        if (error != null) {
          deferred.reject(error);
        } else {
          // The response JSON is cast straight to a JSONArray, so this endpoint is expected to
          // return a top-level array.
          response.setResult(Api.jsonArrayToList((JSONArray) response.getJson(), UserWorkoutBlockExercise.class));
          deferred.resolve(response);
        }
      }
    });

    return deferred.promise();
  }

  /**
   * Builds the URL with params included and reports whether the shared Cache holds an entry under
   * that exact string.
   */
  public static Boolean hasCachedData(Long userId, Map<String, Object> params) {

    String endpoint = "users/" + userId + "/workout_exercises";
    String url = Api.getInstance().urlWithPath(endpoint, params);
    Cache cache = Cache.getInstance();
    return cache.contains(url);
  }

  public Integer totalNumberOfSets() {
    return sets.size();
  }

  /**
   * Adds the integer part of each set's reps value; sets without a reps field add nothing, so no
   * sets gives 0.
   */
  public Integer totalNumberOfReps() {
    Integer totalReps = 0;
    for (UserWorkoutBlockExerciseSet set : sets) {
      if (set.measurementFields.field("reps") != null) {
        totalReps += set.measurementFields.field("reps").getValue().intValue();
      }
    }
    return totalReps;
  }

  /**
   * For two sets this gives "2 sets: " followed by each set's own summary joined with ", "; one
   * set uses the singular "set", and a null or empty list gives "".
   */
  public String exerciseSummary() {

    if (sets == null) return "";
    if (sets.size() < 1) return "";

    String summary = "";
    String units = "sets";

    if (sets.size() == 1) {
      units = "set";
    }

    summary = sets.size() + " " + units + ": ";

    List<String> details = new ArrayList<>();
    for (UserWorkoutBlockExerciseSet set : sets) {
      details.add(set.setSummary());
    }

    summary = summary + StringUtils.join(details, ", ");

    return summary;
  }

  /**
   * Builds a " | "-joined line of totals across all sets, skipping any total that is zero or less.
   */
  public String exerciseTotalsSummary() {

    if (sets == null) return "";

    Integer repsTotal = 0;
    Double weightTotal = 0.0;
    Double timeTotal = 0.0;
    Double distanceTotal = 0.0;
    String distanceMeasurement = "";

    Map<String, Double> additionalFieldsTotal = new HashMap();
    Map<String, String> additionalFieldsNames = new HashMap();

    for (UserWorkoutBlockExerciseSet set : sets) {

      // Overwritten on each pass, so the unit of the last set is used for the whole distance
      // total.
      distanceMeasurement = set.getDistanceMeasurement();

      UserMeasurementField reps = set.measurementFields.field("reps");
      UserMeasurementField time = set.measurementFields.field("time");
      UserMeasurementField weight = set.measurementFields.field("weight");
      UserMeasurementField distance = set.measurementFields.field("distance");

      // A missing core field counts as zero for that set.
      Integer r = (reps == null) ? 0 : reps.getValue().intValue();
      Double w = (weight == null) ? 0.0 : weight.getValue().doubleValue();
      Double t = (time == null) ? 0.0 : time.getValue().doubleValue();
      Double d = (distance == null) ? 0.0 : distance.getValue().doubleValue();

      // A set without reps still counts its weight, time and distance once
      Integer times = (r > 0) ? r : 1;

      // Weight, time and distance are scaled by the reps, e.g. 10 reps at 20 weight add 200 to
      // weightTotal, while a set with no reps and 30 time adds 30 once.
      repsTotal += r;
      weightTotal += times * w;
      timeTotal += times * t;
      distanceTotal += times * d;

      for (UserMeasurementField measurementField : set.measurementFields.allFields()) {

        // Core fields are already totalled above; only the other fields are summed here, keyed by
        // field id, and the last name seen for an id is kept.
        if (UserMeasurementFields.coreFieldIds().contains(measurementField.getFieldId()))
          continue;

        Double currentTotal = (additionalFieldsTotal.get(measurementField.getFieldId()) == null) ? 0.0 : additionalFieldsTotal.get(measurementField.getFieldId());
        additionalFieldsTotal.put(measurementField.getFieldId(), currentTotal + measurementField.getValue());
        additionalFieldsNames.put(measurementField.getFieldId(), measurementField.getName());
      }
    }

    List<String> details = new ArrayList<>();

    if (repsTotal > 0) {
      String repsString = "" + repsTotal;
      String units = "reps";

      // Reached only when repsTotal is positive, so the singular form applies exactly at 1.
      if (repsTotal <= 1) {
        units = "rep";
      }

      details.add(repsString + " " + units);
    }

    if (weightTotal > 0) {
      details.add(MetricConversionStrategy.displayWeightValue(weightTotal) +
          " " +
          MetricConversionStrategy.displayWeightUnit(weightTotal));
    }

    if (timeTotal > 0) {
      details.add(DateUtils.getTimeString(timeTotal));
    }

    if (distanceTotal > 0) {
      details.add(MetricConversionStrategy.displayDistanceValue(distanceTotal, distanceMeasurement) +
          " " +
          MetricConversionStrategy.displayDistanceUnit(distanceMeasurement));
    }

    // Extra field totals follow HashMap key order, not the order of sets or fields.
    for (String k : additionalFieldsNames.keySet()) {
      String fieldName = additionalFieldsNames.get(k);
      Double fieldTotal = additionalFieldsTotal.get(k);
      details.add(fieldTotal + " " + fieldName);
    }

    return StringUtils.join(details, " | ");
  }
}
