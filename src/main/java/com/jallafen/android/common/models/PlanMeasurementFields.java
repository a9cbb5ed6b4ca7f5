/*
 * Builds a map of a plan exercise's measurement fields from a JSON array, keyed by field id, and
 * counts the sets they describe. Entries with an empty "value" array are skipped. valueForFieldId
 * reads one value per set and answers 0.0 for any gap.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlanMeasurementFields implements Serializable {

    private Integer sets;
    private Map<String, PlanMeasurementField> fields;

    public PlanMeasurementFields(JSONArray fields) {
        this.sets = 0;
        this.fields = new HashMap<>();
        for (int i = 0; i < fields.size(); i++) {
            JSONObject dic = fields.getJSONObject(i);
            JSONArray values = dic.getJSONArray("value");
            if (values.size() >= 1) {
                PlanMeasurementField field = new PlanMeasurementField(dic);
                this.fields.put(field.getFieldId(), field);
                // Each kept field overwrites the count, so the last non-empty field decides it;
                // fields with 3 and then 4 values give 4 sets.
                this.sets = field.getValues().size();
            }
        }
    }

    public Integer getSets() {
        return this.sets;
    }

    public List<PlanMeasurementField> allFields() {
        return new ArrayList<>(this.fields.values());
    }

    public PlanMeasurementField field(String fieldId) {
        return this.fields.get(fieldId);
    }

    public Double valueForFieldId(String fieldId, Integer set) {
        // Sets are zero-based, so a field with 3 values answers set 2 but gives 0.0 for set 3, as
        // it does for an unknown id.
        if (this.field(fieldId) != null && this.field(fieldId).getValues().size() > set) {
            return this.field(fieldId).getValues().get(set);
        }
        return 0.0;
    }

}
