/*
 * Holds one named measurement field of a plan, with one numeric value per entry of its JSON
 * "value" array, kept in the same order.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlanMeasurementField implements Serializable {

    private String fieldId;
    private String name;
    private List<Double> values;

    public PlanMeasurementField(JSONObject jsonMeasurementField) {

        fieldId = jsonMeasurementField.getString("id");
        name = jsonMeasurementField.getString("name");
        values = new ArrayList<>();

        for(Object value : jsonMeasurementField.getJSONArray("value")) {

            // Null or empty entries become 0.0, keeping the list the same length as the JSON
            // array.
            Double v = 0.0;

            if(value != null && value.toString().length() > 0) {

                // ranges such as "8-12" use their lower bound
                if(value.toString().contains("-")) {

                    String[] split = value.toString().split("-");
                    // split[0] is the text before the first dash; the trim lets spaced forms such
                    // as "8 - 12" parse as 8.0.
                    v = new Double(split[0].trim());
                }
                else {

                    // Entries without a dash are parsed whole, e.g. "12.5" gives 12.5; text that
                    // is not a number throws NumberFormatException.
                    v = new Double(value.toString());
                }
            }

            values.add(v);
        }

    }

    public String getFieldId() {
        return fieldId;
    }

    public String getName() {
        return name;
    }

    public List<Double> getValues() {
        return values;
    }

}
