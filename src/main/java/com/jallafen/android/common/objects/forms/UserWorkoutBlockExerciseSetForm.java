/*
 * Holds the editable state of one logged set: rest time, points, an each-side flag, the distance
 * unit the user is currently viewing, and a MeasurementFieldsForm holding the per-field values.
 * Each constructor seeds the set from a different source: an alternate exercise, a library
 * exercise, a plan exercise, or a previously saved set. The parent exercise form always supplies
 * the rest time. The distance helpers and the display and parse methods all read the shared
 * currentDistanceUnitType, so switching the unit changes how later input is parsed back into
 * stored values. setSummary and toJSON read the measurement fields for display and upload.
 */
package com.jallafen.android.common.objects.forms;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.formstrategies.PointCalculationStrategy;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserMeasurementFields;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.utils.DateUtils;
import com.fuzz.android.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Ignore
public class UserWorkoutBlockExerciseSetForm implements Serializable {
    /**
     * Rest in whatever unit the parent form's getRest() uses; hasPrescribedRestTime is derived
     * from it once at construction and is not recomputed by the setter below.
     */
    private Long exerciseSetRestTime;
    /**
     * Filled by calculateTotals; each constructor and makeCopy start it at zero.
     */
    private long points;

    private boolean eachSide = false;
    private boolean hasPrescribedRestTime = false;

    /**
     * Every distance parse and display switches on this string, and only "miles", "yards" and
     * "feet" are branched on.
     */
    private String currentDistanceUnitType = "miles";
    private MeasurementFieldsForm measurementFields;

    public UserWorkoutBlockExerciseSetForm() {
        // Only this no-arg path builds measurement fields with the boolean constructor; the other
        // constructors call Object's super() rather than this(), so they build their own fields
        // from their source.
        this.measurementFields = new MeasurementFieldsForm(true);
    }

    public UserWorkoutBlockExerciseSetForm(Integer setOrder, UserWorkoutBlockExerciseForm forExercise, AltExercise forAltExercise) {
        super();
        this.eachSide = forAltExercise.getEachSide();
        this.exerciseSetRestTime = forExercise.getRest();
        this.currentDistanceUnitType = forAltExercise.getDefaultDistanceUnitType();
        this.points = 0L;
        // Unboxes the rest value, so getRest() must be non-null; any positive rest marks the set
        // as having a prescribed rest.
        this.hasPrescribedRestTime = exerciseSetRestTime > 0;
        this.measurementFields = new MeasurementFieldsForm(setOrder, forAltExercise);
        // The alt exercise may have no default unit, and every unit comparison below calls equals
        // on this field, so it falls back to miles.
        if (currentDistanceUnitType == null) {
            currentDistanceUnitType = "miles";
        }
    }

    public UserWorkoutBlockExerciseSetForm(Integer setOrder, UserWorkoutBlockExerciseForm forExercise, Exercise exercise) {
        super();
        this.eachSide = false;
        this.exerciseSetRestTime = forExercise.getRest();
        this.currentDistanceUnitType = forExercise.getDefaultDistanceUnitType();
        this.points = 0L;
        this.measurementFields = new MeasurementFieldsForm(setOrder, exercise);
        this.hasPrescribedRestTime = exerciseSetRestTime > 0;
    }

    public UserWorkoutBlockExerciseSetForm(Integer setOrder, UserWorkoutBlockExerciseForm forExercise, PlanWorkoutBlockExercise forPlanWorkoutBlockExercise) {
        super();
        this.eachSide = forPlanWorkoutBlockExercise.getEachSide();
        this.exerciseSetRestTime = forExercise.getRest();
        this.currentDistanceUnitType = forPlanWorkoutBlockExercise.getDefaultDistanceUnitType();
        this.points = 0L;
        this.measurementFields = new MeasurementFieldsForm(setOrder, forPlanWorkoutBlockExercise);
        this.hasPrescribedRestTime = exerciseSetRestTime > 0;
        if (currentDistanceUnitType == null) {
            currentDistanceUnitType = "miles";
        }
    }

    public UserWorkoutBlockExerciseSetForm(Integer setOrder, UserWorkoutBlockExerciseForm forExercise, UserWorkoutBlockExerciseSet forExerciseSet) {
        super();
        this.eachSide = false;
        this.exerciseSetRestTime = forExercise.getRest();
        // A saved set restores the unit it was logged in rather than the exercise default.
        this.currentDistanceUnitType = forExerciseSet.getDistanceMeasurement();
        this.points = 0L;
        this.measurementFields = new MeasurementFieldsForm(setOrder, forExerciseSet);
        this.hasPrescribedRestTime = exerciseSetRestTime > 0;
        if (currentDistanceUnitType == null) {
            currentDistanceUnitType = "miles";
        }
    }

    /**
     * Deep-copies through Java serialization, so every object reachable from this form must be
     * Serializable. The copy then drops the each-side flag and points, so a duplicated set starts
     * unscored. Stream failures are rethrown as Error, not returned as null.
     */
    public UserWorkoutBlockExerciseSetForm makeCopy() {
        UserWorkoutBlockExerciseSetForm copy = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
            oos.close();
            ByteArrayInputStream bais = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            copy = (UserWorkoutBlockExerciseSetForm) (ois.readObject());
            copy.eachSide = false;
            copy.points = 0L;
            return copy;
        } catch (IOException ioException) {
            throw new Error(ioException);
        } catch (ClassNotFoundException e) {
            throw new Error(e);
        }
    }

    public long getPoints() {
        return points;
    }

    public boolean getEachSide() {
        return eachSide;
    }

    public boolean getHasPrescribedRestTime() {
        return hasPrescribedRestTime;
    }

    public Long getExerciseSetRestTime() {
        return exerciseSetRestTime;
    }

    public void setExerciseSetRestTime(Long exerciseSetRestTime) {
        this.exerciseSetRestTime = exerciseSetRestTime;
    }

    public void setCurrentDistanceUnitType(String currentDistanceUnitType) {
        if (currentDistanceUnitType != null) {
            this.currentDistanceUnitType = currentDistanceUnitType;
        }
    }

    public String getCurrentDistanceUnitType() {
        return currentDistanceUnitType;
    }

    public void setEachSide(boolean eachSide) {
        this.eachSide = eachSide;
    }

    public void setPoints(long points) {
        this.points = points;
    }

    public MeasurementFieldsForm getMeasurementFields() {
        return measurementFields;
    }

    public void setMeasurementFields(MeasurementFieldsForm measurementFields) {
        this.measurementFields = measurementFields;
    }

    /**
     * Unknown field ids read as 0 rather than null, so callers can do arithmetic on the result
     * without a check.
     */
    public Double valueForFieldId(String fieldId) {
        MeasurementFieldForm field = measurementFields.field(fieldId);
        if (field == null) {
            return 0D;
        }
        return field.getValue();
    }

    /**
     * Writes to an unknown field id are silently ignored.
     */
    public void setValueForFieldId(Double value, String fieldId) {
        MeasurementFieldForm field = measurementFields.field(fieldId);
        if (field == null) {
            return;
        }
        field.setValue(value);
    }

    public Boolean hasPrescribedValueForFieldId(String fieldId) {
        MeasurementFieldForm field = measurementFields.field(fieldId);
        if (field == null) {
            return false;
        }
        return field.hasPrescribedValue();
    }

    /**
     * Builds a line such as "10.0 x <weight> x <time>" from the active core fields, then appends
     * every non-core field as "value name", joining all segments with " x ". The reps, weight,
     * time and distance fields must exist, because each is dereferenced before its active flag is
     * checked.
     */
    public String setSummary() {
        List<String> segments = new ArrayList();

        // reps
        if (measurementFields.field("reps").getActive()) {
            // The value is a Double, so 10 reps shows as "10.0".
            segments.add(measurementFields.field("reps").getValue() + "");
        }

        // weight
        if (measurementFields.field("weight").getActive()) {
            Double weightValue = measurementFields.field("weight").getValue();
            segments.add(MetricConversionStrategy.displayWeightValue(weightValue) + " " + MetricConversionStrategy.displayWeightUnit(weightValue));

        }

        // time
        if (measurementFields.field("time").getActive()) {
            Double setTime = measurementFields.field("time").getValue();
            // When the user has not entered a time yet (current value 0) but the field had a
            // positive original value, the summary shows that original time instead of zero.
            if (setTime.intValue() == 0 && measurementFields.field("time").getOriginalValue().intValue() > 0) {
                setTime = measurementFields.field("time").getOriginalValue();
            }
            String summaryTime = DateUtils.getTimeString(setTime);
            segments.add(summaryTime);
        }

        // distance
        if (measurementFields.field("distance").getActive()) {
            segments.add(MetricConversionStrategy.displayDistanceValue(measurementFields.field("distance").getValue(), currentDistanceUnitType) + " " + MetricConversionStrategy.displayDistanceUnit(currentDistanceUnitType));
        }

        // other
        for (MeasurementFieldForm form : measurementFields.allFields()) {
            // Non-core fields are listed whether or not they are active.
            if (!UserMeasurementFields.coreFieldIds().contains(form.getFieldId())) {
                segments.add(form.getValue() + " " + form.getName());
            }
        }

        return StringUtils.join(segments, " x ");
    }

    /**
     * Chooses the parser by the current user's metric preference. The result is in the stored
     * distance unit, not the display unit.
     */
    public Double extractFromDisplayDistance(String displayDistance) {
        if (User.currentUser().getUsesMetric()) {
            return extractFromDisplayDistanceMetric(displayDistance);
        } else {
            return extractFromDisplayDistanceImperial(displayDistance);
        }
    }

    public Double extractFromDisplayDistanceMetric(String displayDistance) {
        Double distance = 0.0;
        try {
            // Strips thousands separators first, so "1,200" parses as 1200. Unparsable or null
            // input leaves the distance at 0 instead of throwing.
            distance = Double.valueOf(displayDistance.replaceAll(",", ""));
        } catch (Exception e) {
        }
        // metric display: km for miles, m for yards and feet; stored value is in feet
        if (currentDistanceUnitType.equals("miles")) {
            return distance * MetricConversionStrategy.ConversionStrategy_FtInKm;
        } else if (currentDistanceUnitType.equals("yards")) {
            // Yards and feet both display as meters in metric mode, so both share the same factor.
            return distance * MetricConversionStrategy.ConversionStrategy_FtInM;
        } else if (currentDistanceUnitType.equals("feet")) {
            return distance * MetricConversionStrategy.ConversionStrategy_FtInM;
        }
        // Any unit string other than the three handled ones is returned unscaled.
        return distance;
    }

    public Double extractFromDisplayDistanceImperial(String displayDistance) {
        Double distance = 0.0;
        try {
            distance = Double.valueOf(displayDistance.replaceAll(",", ""));
        } catch (Exception e) {
        }
        if (currentDistanceUnitType.equals("miles")) { // imperial is based on feet
            return distance * MetricConversionStrategy.ConversionStrategy_FtInMi;
        } else if (currentDistanceUnitType.equals("yards")) {
            return distance * MetricConversionStrategy.ConversionStrategy_FtInYd;
        } else if (currentDistanceUnitType.equals("feet")) {
        }
        return distance; // ft -> ft
    }

    public void switchCurrentDistanceUnitType() {
        if (User.currentUser().getUsesMetric()) {
            switchCurrentDistanceUnitTypeMetric();
        } else {
            switchCurrentDistanceUnitTypeImperial();
        }
    }

    /**
     * In metric mode the toggle alternates between two states only: miles goes to feet, and either
     * yards or feet goes to miles. Yards is never entered from here.
     */
    public void switchCurrentDistanceUnitTypeMetric() {
        if (currentDistanceUnitType.equals("miles")) {
            currentDistanceUnitType = "feet";
        } else if (currentDistanceUnitType.equals("yards")) {
            currentDistanceUnitType = "miles";
        } else if (currentDistanceUnitType.equals("feet")) {
            currentDistanceUnitType = "miles";
        }
    }

    /**
     * The imperial toggle cycles miles to yards to feet and back to miles. Any other unit string
     * is left as it is.
     */
    public void switchCurrentDistanceUnitTypeImperial() {
        if (currentDistanceUnitType.equals("miles")) {
            currentDistanceUnitType = "yards";
        } else if (currentDistanceUnitType.equals("yards")) {
            currentDistanceUnitType = "feet";
        } else if (currentDistanceUnitType.equals("feet")) {
            currentDistanceUnitType = "miles";
        }
    }

    public String displayDistanceValue() {
        Double displayValue = measurementFields.field("distance").getValue();
        return MetricConversionStrategy.displayDistanceValue(displayValue, currentDistanceUnitType);
    }

    public String displayDistanceUnit() {
        return MetricConversionStrategy.displayDistanceUnit(currentDistanceUnitType);
    }

    /**
     * Delegates scoring to PointCalculationStrategy with this whole form and stores the result, so
     * points only change when this is called after values are edited.
     */
    public void calculateTotals(Long diffLevelId) {
        points = PointCalculationStrategy.getTotalPointsForExerciseSetForm(this, diffLevelId);
    }

    /**
     * Uploads only the unit and the measurement fields; points, rest time and the each-side flag
     * are not included.
     */
    public JSON toJSON() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("distance_measurement", currentDistanceUnitType);
        jsonObject.put("measurement_fields", measurementFields.toJSON());

        return jsonObject;
    }
}
