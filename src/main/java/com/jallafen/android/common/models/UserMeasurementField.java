/*
 * Holds one user measurement read from JSON: its id, its name and a numeric value. The value
 * defaults to 0.0 when it is missing or empty, and is otherwise parsed from its text, so "12.5"
 * gives 12.5.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class UserMeasurementField implements Serializable {

    private String fieldId;
    private String name;
    private Double value;

    public UserMeasurementField(JSONObject dic) {
        this.fieldId = dic.getString("id");
        this.name = dic.getString("name");
        this.value = 0.0;
        if (dic.get("value") != null && ("" + dic.get("value")).length() > 0) {
            // Non-numeric text makes the Double constructor throw NumberFormatException.
            this.value = new Double("" + dic.get("value"));
        }
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getName() {
        return name;
    }

    public Double getValue() {
        return value;
    }

}
