/*
 * Turns one set's JSON object into a serializable model holding points, a distance unit, pr and sr
 * flags, timestamps and its measurement fields, built from the nested measurement_fields array.
 * setSummary turns those fields into one display string for the set, which the exercise model
 * joins into its own summary.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.utils.DateUtils;
import com.fuzz.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;

public class UserWorkoutBlockExerciseSet implements Serializable {

  protected Long totalPoints;
  protected String distanceMeasurement;
  protected UserMeasurementFields measurementFields;
  protected Boolean pr, sr;
  protected DateTime createdAt, updatedAt;

  public UserWorkoutBlockExerciseSet(final JSONObject json) {

    totalPoints = 0l;
    distanceMeasurement = "";
    pr = sr = false;
    createdAt = new DateTime(0l);
    updatedAt = new DateTime(0l);

    // Converting the raw value to text lets numbers and numeric strings parse alike; a missing key
    // becomes "null", which fails to parse and falls back to 0.0.
    Double total = NumberUtils.toDouble("" + json.get("total_points"), 0.0);

    // The fractional part is dropped, so 12.7 points are stored as 12.
    totalPoints = new Double(total).longValue();

    measurementFields = new UserMeasurementFields(json.getJSONArray("measurement_fields"));

    if (json.getString("distance_measurement") != null) {
      distanceMeasurement = json.getString("distance_measurement");
    }

    if (json.getBoolean("pr") != null) {
      pr = json.getBoolean("pr");
    }

    if (json.getBoolean("sr") != null) {
      sr = json.getBoolean("sr");
    }

    // Seconds from the JSON are multiplied by 1000 for DateTime, and a missing value leaves the
    // epoch default.
    if (json.getLong("created_at") != null) {
      final Long timestamp = json.getLong("created_at");
      if (timestamp != null) {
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

  public Long getTotalPoints() {
    return totalPoints;
  }

  public String getDistanceMeasurement() {
    return distanceMeasurement;
  }

  public UserMeasurementFields getMeasurementFields() {
    return measurementFields;
  }

  public Boolean getPr() {
    return pr;
  }

  public Boolean getSr() {
    return sr;
  }

  public DateTime getCreatedAt() {
    return createdAt;
  }

  public DateTime getUpdatedAt() {
    return updatedAt;
  }

  /**
   * Lists reps, weight, time and distance in that fixed order, each only if present, then every
   * non-core field as "value name", all joined with " x "; e.g. 10 reps and a weight give "10 x "
   * followed by the weight and its unit.
   */
  public String setSummary() {

    List<String> summary = new ArrayList<>();

    if (measurementFields.field("reps") != null) {
      // Reps are shown as a whole number, dropping any fraction.
      summary.add(measurementFields.field("reps").getValue().intValue() + "");
    }

    if (measurementFields.field("weight") != null) {
      Double w = measurementFields.field("weight").getValue();
      summary.add(MetricConversionStrategy.displayWeightValue(w) +
          " " +
          MetricConversionStrategy.displayWeightUnit(w));
    }

    if (measurementFields.field("time") != null) {
      summary.add(DateUtils.getTimeString(measurementFields.field("time").getValue()));
    }

    if (measurementFields.field("distance") != null) {
      summary.add(MetricConversionStrategy.displayDistanceValue(measurementFields.field("distance").getValue(),
          distanceMeasurement) +
          " " +
          MetricConversionStrategy.displayDistanceUnit(distanceMeasurement));
    }

    // Core fields are skipped below because they are already listed above.
    List<String> excludedFields = UserMeasurementFields.coreFieldIds();

    for (UserMeasurementField measurementField : measurementFields.allFields()) {

      if (excludedFields.contains(measurementField.getFieldId()))
        continue;

      summary.add(measurementField.getValue() + " " + measurementField.getName());
    }

    return StringUtils.join(summary, " x ");
  }
}
