/*
 * Parses one exercise inside a workout block from JSON. Numeric and boolean keys go through string
 * conversion, so missing or malformed values become 0 or false. The number of sets comes from the
 * measurement fields rather than from a JSON key. Alternate exercises take the exercise's own sort
 * order. exerciseDirections picks display text according to the current user's metric preference.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fuzz.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class PlanWorkoutBlockExercise implements Serializable {

    /**
     * Has no default and stays null when "id" is missing. PlanWorkout.exerciseWithId matches on
     * this value.
     */
    protected Long                         planExerciseId;
    protected Long                         exerciseId;
    protected Long                         planWorkoutId;
    protected Long                         repMaxExerciseId;
    protected Integer                      sortOrder;
    protected Integer                      sets;
    protected Integer                      rest;
    protected String                       name;
    protected String                       repMaxCount;
    protected String                       defaultDistanceUnitType;
    protected String                       summary;
    protected String                       summaryMetric;
    protected String                       instructions;
    protected ArrayList<AltExercise>       alternateExercises;
    /**
     * Has no default, so it is null unless "save_metric" is present.
     */
    protected Boolean                      saveMetric;
    protected Boolean                      eachSide;
    protected PlanMeasurementFields        measurementFields;

    public PlanWorkoutBlockExercise(JSONObject dict) {
        this.eachSide = false;
        this.exerciseId = 0L;
        this.planWorkoutId = 0L;
        this.repMaxExerciseId = 0L;
        this.sortOrder = 0;
        this.sets = 0;
        this.rest = 0;
        this.name = "";
        this.repMaxCount = "";
        this.defaultDistanceUnitType = "";
        this.summary = "";
        this.summaryMetric = "";
        this.instructions = "";
        this.alternateExercises = new ArrayList<>();

        // A missing key concatenates to the text "null", which BooleanUtils reads as false. Values
        // such as "true" or "yes" read as true.
        this.eachSide = new Boolean(BooleanUtils.toBoolean("" + dict.get("each_side")));
        this.exerciseId = new Double(NumberUtils.toDouble("" + dict.get("exercise_id"))).longValue();
        this.planWorkoutId = new Double(NumberUtils.toDouble("" + dict.get("plan_workout_id"))).longValue();
        this.repMaxExerciseId = new Double(NumberUtils.toDouble("" + dict.get("rep_max_exercise_id"))).longValue();
        this.sortOrder = new Double(NumberUtils.toDouble("" + dict.get("sort_order"))).intValue();
        this.rest = new Double(NumberUtils.toDouble("" + dict.get("rest"))).intValue();
        if (dict.getBoolean("save_metric") != null) { this.saveMetric = dict.getBoolean("save_metric"); }
        if (dict.getLong("id") != null) { this.planExerciseId = dict.getLong("id"); }
        if (dict.getString("name") != null) { this.name = dict.getString("name"); }
        if (dict.getString("rep_max_count") != null) { this.repMaxCount = dict.getString("rep_max_count"); }
        if (dict.getString("distance_measurement") != null) {
            this.defaultDistanceUnitType = dict.getString("distance_measurement");
        }
        if (dict.getString("summary") != null) { this.summary = dict.getString("summary"); }
        if (dict.getString("summary_metric") != null) { this.summaryMetric = dict.getString("summary_metric"); }
        if (dict.getString("instructions") != null) { this.instructions = dict.getString("instructions"); }

        if (dict.getJSONArray("alternate_exercises") != null) {
            this.alternateExercises = new ArrayList<>();
            JSONArray exercises = dict.getJSONArray("alternate_exercises");
            for (int i = 0; i < exercises.size(); i++) {
                JSONObject exercise = exercises.getJSONObject(i);
                AltExercise altExercise = new AltExercise(exercise);
                this.alternateExercises.add(altExercise);
            }
        }

        // Loop through the alternate exercises to set their sortOrder
        for (int j = 0; j < this.alternateExercises.size(); j++) {
            this.alternateExercises.get(j).setSortOrder(this.sortOrder);
        }
        // Measurement fields
        this.measurementFields = new PlanMeasurementFields(dict.getJSONArray("measurement_fields"));
        this.sets = this.measurementFields.getSets();
    }

    public Boolean getSaveMetric() {
        return this.saveMetric;
    }

    public Boolean getEachSide() {
        return this.eachSide;
    }

    public Long getPlanExerciseId() {
        return this.planExerciseId;
    }

    public Long getExerciseId() {
        return this.exerciseId;
    }

    public Long getPlanWorkoutId() {
        return this.planWorkoutId;
    }

    public Long getRepMaxExerciseId() {
        return this.repMaxExerciseId;
    }

    public Integer getSets() {
        return this.sets;
    }

    public Integer getRest() {
        return this.rest;
    }

    public String getName() {
        return this.name;
    }

    public String getRepMaxCount() {
        return this.repMaxCount;
    }

    public String getDefaultDistanceUnitType() {
        return this.defaultDistanceUnitType;
    }

    public String getInstructions() {
        return this.instructions;
    }

    public List<AltExercise> getAlternateExercises() {
        return this.alternateExercises;
    }

    public PlanMeasurementFields getMeasurementFields() {
        return this.measurementFields;
    }

    /**
     * Metric users get summaryMetric and others get summary, falling back to instructions and then
     * to "N/A". A metric user with an empty summaryMetric skips summary entirely, even when it is
     * filled, and goes straight to instructions.
     */
    public String exerciseDirections() {
        String directions = "N/A";
        if (User.currentUser().usesMetric && StringUtils.stringNotNullOrEmpty(summaryMetric)) {
            directions = summaryMetric;
        }
        else if (!User.currentUser().usesMetric && StringUtils.stringNotNullOrEmpty(summary)) {
            directions = summary;
        }
        else if (StringUtils.stringNotNullOrEmpty(instructions)) {
            directions = instructions;
        }
        return directions;
    }

    public void recalculateWeightNumbersForUser(User user) {
    }

    public enum BlockCellState {
        NONE, FIRST, MEMBER, LAST
    }

}
