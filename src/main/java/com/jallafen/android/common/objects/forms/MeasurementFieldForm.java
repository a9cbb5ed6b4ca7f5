/*
 * Holds one measurement of an exercise set: its id, display name, the value being recorded, the
 * prescribed original value, and allowed and active flags. It turns that measurement into a small
 * JSON object for upload, where an unrecorded time falls back to the prescribed time.
 */
package com.jallafen.android.common.objects.forms;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class MeasurementFieldForm implements Serializable {
    private Boolean allowed;
    private Boolean active;
    private String fieldId;
    private String name;
    private Double value;
    /**
     * Prescribed value the form started from; plan-based forms keep it here even when value starts
     * at 0.
     */
    private Double originalValue;

    public MeasurementFieldForm(String fieldId, String name, Double value, Double originalValue, Boolean allowed, Boolean active) {
        this.allowed = allowed;
        this.active = active;
        this.fieldId = fieldId;
        this.name = name;
        this.value = value;
        this.originalValue = originalValue;
    }

    public Boolean getAllowed() { return allowed; }
    public Boolean getActive() { return active; }
    public void setActive(Boolean active) { this.active = active; }
    public String getFieldId() { return fieldId; }
    public String getName() { return name; }
    public Double getValue() { return value; }
    public void setValue(Double value) { this.value = value; }
    public Double getOriginalValue() { return originalValue; }
    public void setOriginalValue(Double v) { originalValue = v; }

    /**
     * An original value of 0, as the default forms use, counts as no prescription.
     */
    public Boolean hasPrescribedValue() { return originalValue > 0; }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("id", fieldId);
        json.put("name", name);
        // Null and non-positive values are sent as 0; for example -2.5 becomes 0 and 3.0 stays
        // 3.0.
        json.put("value", value == null ? 0 : value > 0 ? value : 0);

        // an unrecorded time falls back to the prescribed time
        if (fieldId.equals("time") && originalValue != null && originalValue > 0 && (value == null || value == 0)) {
            json.put("value", originalValue);
        }

        return json;
    }
}
