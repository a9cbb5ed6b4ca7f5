/*
 * Indexes a user's measurement fields by field id from a JSON array, and lists the core field ids.
 * A null array yields an empty map. When an id repeats, the later entry replaces the earlier one.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserMeasurementFields implements Serializable {

    private Map<String, UserMeasurementField> fields;

    public UserMeasurementFields(JSONArray fields) {
        this.fields = new HashMap<>();
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject dic = fields.getJSONObject(i);
            UserMeasurementField field = new UserMeasurementField(dic);
            this.fields.put(field.getFieldId(), field);
        }
    }

    /**
     * Builds a fresh list on every call, so callers may modify it without affecting other callers.
     */
    public static List<String> coreFieldIds() {
        return new ArrayList<String>() {
            {
                this.add("reps");
                this.add("weight");
                this.add("time");
                this.add("distance");
            }
        };
    }

    /**
     * Returns a copy of the values in HashMap order. Lookups of unknown ids through field return
     * null.
     */
    public List<UserMeasurementField> allFields() {
        return new ArrayList<>(this.fields.values());
    }

    public UserMeasurementField field(String fieldId) {
        return this.fields.get(fieldId);
    }
}
