/*
 * Holds one alternate exercise option, built either from a JSON object or by copying a
 * PlanWorkoutBlockExercise, with its per-set values kept in a PlanMeasurementFields. Both
 * constructors take the set count from those measurement fields, so sets and measurementFields
 * always come from the same source. exerciseSummary walks that set count and reads each set's
 * reps, weight, time and distance back out of the fields to build a one-line text.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.utils.DateUtils;
import com.google.common.base.Joiner;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

public class AltExercise implements Serializable {

    private Boolean eachSide;
    private Long exerciseId;
    private Integer sets;
    private Integer rest;
    private Integer sortOrder;
    private String name;
    private String label;
    private String notes;
    private String defaultDistanceUnitType;
    private String thumbnail;

    /**
     * Per-set values; exerciseSummary reads them by field id and set index, and each constructor
     * derives the set count from them.
     */
    protected PlanMeasurementFields measurementFields;

    public AltExercise(JSONObject jsonExercise) {
        // A missing "each" key means false; a present value is cast straight to Boolean.
        this.eachSide = jsonExercise.containsKey("each") ? ((Boolean) jsonExercise.get("each")).booleanValue() : false;
        // Concatenating with "" turns a missing key into the text "null", which NumberUtils cannot
        // parse, so a missing or unparsable id becomes 0; rest and sortOrder below follow the same
        // rule.
        this.exerciseId = NumberUtils.toLong("" + jsonExercise.get("id"), 0);
        this.rest = NumberUtils.toInt(jsonExercise.get("rest") + "", 0);
        this.sortOrder = NumberUtils.toInt(jsonExercise.get("sortOrder") + "", 0);

        if (jsonExercise.containsKey("name"))
            this.name = (String) jsonExercise.get("name");
        if (jsonExercise.containsKey("label"))
            this.label = (String) jsonExercise.get("label");
        if (jsonExercise.containsKey("instructions"))
            this.notes = (String) jsonExercise.get("instructions");
        if (jsonExercise.containsKey("distanceMeasurement"))
            this.defaultDistanceUnitType = (String) jsonExercise.get("distanceMeasurement");
        if (jsonExercise.containsKey("thumbnail"))
            this.thumbnail = jsonExercise.get("thumbnail") + "";

        // sets is read only after the fields exist, since getSets comes from them.
        measurementFields = new PlanMeasurementFields(jsonExercise.getJSONArray("measurement_fields"));

        this.sets = measurementFields.getSets();
    }

    public AltExercise(PlanWorkoutBlockExercise planExercise) {
        this.eachSide = planExercise.eachSide;
        this.exerciseId = planExercise.exerciseId;
        this.rest = planExercise.rest;
        this.sortOrder = planExercise.sortOrder;
        this.name = planExercise.name;
        // A copied plan exercise gets the fixed label "Default" and no thumbnail, which stays
        // null.
        this.label = "Default";
        this.notes = planExercise.instructions;
        this.defaultDistanceUnitType = planExercise.defaultDistanceUnitType;

        measurementFields = planExercise.getMeasurementFields();

        this.sets = measurementFields.getSets();
    }

    public Boolean getEachSide() {
        return eachSide;
    }

    public Long getExerciseId() {
        return exerciseId;
    }

    public Integer getSets() {
        return sets;
    }

    public Integer getRest() {
        return rest;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getNotes() {
        return notes;
    }

    public String getDefaultDistanceUnitType() {
        return defaultDistanceUnitType;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public PlanMeasurementFields getMeasurementFields() {
        return measurementFields;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    private List<Double> generateWeightNumbers(String weight, Integer numberOfSets){

        List<Double> weightNumbers = new ArrayList<>();

        for(int i = 0; i < numberOfSets; i++) {

            weightNumbers.add(new Double(NumberUtils.toDouble(weight)));
        }

        return weightNumbers;
    }

    /**
     * Example: sets 2, reps 10 and 10, weight 50 and 0 gives "2 sets: 10 x 50, 10". Only a count
     * above 1 takes the plural, so 0 sets gives "0 set: ".
     */
    public String exerciseSummary(){

        String exerciseSummary = sets + " ";
        exerciseSummary += sets > 1 ? "sets" : "set";
        exerciseSummary += ": ";

        List<String> setStrings = new ArrayList<>();
        List<String> setNumbers;

        for(int i = 0; i < sets; i++) {

            setNumbers = new ArrayList<>();

            // Values are appended in the fixed order reps, weight, time, distance, and only when
            // above zero; "0.##" drops trailing zeros, so 10.0 prints as 10 and 12.5 as 12.5.
            if (measurementFields.valueForFieldId("reps", i) > 0) setNumbers.add(new DecimalFormat("0.##").format(measurementFields.valueForFieldId("reps", i)));
            if (measurementFields.valueForFieldId("weight", i) > 0) setNumbers.add(new DecimalFormat("0.##").format(measurementFields.valueForFieldId("weight", i)));
            if (measurementFields.valueForFieldId("time", i) > 0) setNumbers.add(DateUtils.getTimeString(measurementFields.valueForFieldId("time", i)));
            // Distance is converted and labelled using this exercise's default distance unit type.
            if (measurementFields.valueForFieldId("distance", i) > 0)
                setNumbers.add(MetricConversionStrategy.displayDistanceValue(measurementFields.valueForFieldId("distance", i), defaultDistanceUnitType) +
                    " " + MetricConversionStrategy.displayDistanceUnit(defaultDistanceUnitType));

            // A set with no positive value adds nothing, so no empty entry or stray separator
            // appears.
            if (setNumbers.size() > 0) {

                setStrings.add(Joiner.on(" x ").join(setNumbers));
            }
        }

        exerciseSummary += Joiner.on(", ").join(setStrings);

        return exerciseSummary;
    }
}
