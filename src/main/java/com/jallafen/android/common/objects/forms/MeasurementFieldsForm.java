/*
 * Collects the measurement fields of one set, keyed by field id. Every constructor starts from
 * four inactive defaults (reps, weight, time, distance). The source-specific constructors then
 * overwrite or add active entries taken from an exercise, plan exercise, alternate exercise or
 * recorded set. allFields returns the fields in a fixed order, and toJSON serialises only the
 * active ones in that order.
 */
package com.jallafen.android.common.objects.forms;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanMeasurementField;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.UserMeasurementField;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MeasurementFieldsForm implements Serializable {
    /**
     * Keyed by field id; a source field with one of the default ids replaces that default entry.
     */
    private Map<String, MeasurementFieldForm> fields;

    public MeasurementFieldsForm(Boolean activeUserEntryFields) {
        fields = new HashMap<>();

        // all four fields are allowed; their active state comes from the argument
        fields.put("reps", new MeasurementFieldForm("reps", "Reps", 0d, 0d, true, activeUserEntryFields));
        fields.put("weight", new MeasurementFieldForm("weight", "Weight", 0d, 0d, true, activeUserEntryFields));
        fields.put("time", new MeasurementFieldForm("time", "Time", 0d, 0d, true, activeUserEntryFields));
        fields.put("distance", new MeasurementFieldForm("distance", "Distance", 0d, 0d, true, activeUserEntryFields));
    }

    public MeasurementFieldsForm(Integer round, Exercise e) {
        // Seeds the four defaults as inactive, so fields the source does not list are still found
        // by field() but are left out of toJSON.
        this(false);

        // A null measurement field set leaves only the four inactive defaults.
        for (UserMeasurementField f : e.getMeasurementFields() == null ? Arrays.<UserMeasurementField>asList() : e.getMeasurementFields().allFields()) {
            fields.put(f.getFieldId(), new MeasurementFieldForm(f.getFieldId(), f.getName(), f.getValue(), f.getValue(), true, true));
        }
    }

    public MeasurementFieldsForm(Integer round, PlanWorkoutBlockExercise pwe) {
        this(false);

        for (PlanMeasurementField f : pwe.getMeasurementFields().allFields()) {
            // Time starts at 0 so the user records it, while the planned time stays in
            // originalValue, which MeasurementFieldForm.toJSON uses if nothing is entered. Other
            // fields start from the planned value for this round, read from the values map by the
            // round key.
            Double value = f.getFieldId().equals("time") ? Double.valueOf(0d) : f.getValues().get(round);
            Double originalValue = f.getValues().get(round);

            fields.put(f.getFieldId(), new MeasurementFieldForm(f.getFieldId(), f.getName(), value, originalValue, true, true));
        }
    }

    public MeasurementFieldsForm(Integer round, AltExercise e) {
        this(false);

        // Same rules as the plan exercise constructor: time starts at 0 and the planned value is
        // kept as the original.
        for (PlanMeasurementField f : e.getMeasurementFields().allFields()) {
            Double value = f.getFieldId().equals("time") ? Double.valueOf(0d) : f.getValues().get(round);
            Double originalValue = f.getValues().get(round);
            fields.put(f.getFieldId(), new MeasurementFieldForm(f.getFieldId(), f.getName(), value, originalValue, true, true));
        }
    }

    public MeasurementFieldsForm(Integer round, UserWorkoutBlockExerciseSet set) {
        this(false);

        for (UserMeasurementField f : set.getMeasurementFields().allFields()) {
            // Recorded sets use the stored value for both the current and the original value.
            fields.put(f.getFieldId(), new MeasurementFieldForm(f.getFieldId(), f.getName(), f.getValue(), f.getValue(), true, true));
        }
    }

    public MeasurementFieldForm field(String key) { return fields.get(key); }
    public Integer activeFieldCount() {
        Integer count = 0;
        // Counts fields whose active flag is true; the inactive defaults add nothing.
        for (MeasurementFieldForm f : fields.values()) { count += f.getActive() ? 1 : 0; }

        return count;
    }

    public List<MeasurementFieldForm> allFields() {
        // Fields are ordered reps, weight, time, distance.
        List<String> sorting = Arrays.asList("reps", "weight", "time", "distance");

        return fields.values().stream()
                .sorted(Comparator.comparingInt(field -> {
                    int index = sorting.indexOf(field.getFieldId());

                    // An id outside the list gets index 4 and sorts after the known ones; for
                    // example, a field "pace" comes last.
                    return index == -1 ? sorting.size() : index;
                }))
                .collect(Collectors.toList());
    }

    public JSON toJSON() {
        JSONArray json = new JSONArray();

        for (MeasurementFieldForm f : this.allFields()) {
            // Inactive fields, such as untouched defaults, are skipped.
            if (f.getActive()) { json.add(f.toJSON()); }
        }

        return json;
    }
}
