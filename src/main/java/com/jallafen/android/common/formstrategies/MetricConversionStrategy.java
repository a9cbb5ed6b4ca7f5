package com.jallafen.android.common.formstrategies;

import com.jallafen.android.common.models.User;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Converts stored measurements to what the user sees and back. Weights are stored in pounds and
 * distances in feet; a user with uses_metric sees kilograms, and kilometres for "miles" or metres
 * for "yards" and "feet" (any other unit counts as feet).
 */
public class MetricConversionStrategy {

    public static final double ConversionStrategy_FtInKm = 3280.839895;
    public static final double ConversionStrategy_FtInM = 3.280839895;
    public static final double ConversionStrategy_FtInMi = 5280.0;
    public static final double ConversionStrategy_FtInYd = 3.0;

    private static final double LbInKg = 2.20462262185;

    private static boolean usesMetric() {
        User user = User.currentUser();
        return user != null && user.getUsesMetric();
    }

    private static String format(double value, String pattern) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * One tap of the weight buttons, in pounds: 2.5 kg for metric users, else 5 lb.
     */
    public static Double getWeightIncrementValue() {
        return usesMetric() ? convertDisplayWeightNumber(2.5) : 5.0;
    }

    /**
     * A weight as typed by the user (kg or lb) in pounds.
     */
    public static Double convertDisplayWeightNumber(Double displayValue) {
        return usesMetric() ? displayValue * LbInKg : displayValue;
    }

    /**
     * E.g. 100 (lb) gives "100", or "45.4" for a metric user.
     */
    public static String displayWeightValue(Double value) {
        double pounds = value == null ? 0 : value;
        return format(usesMetric() ? pounds / LbInKg : pounds, "#.#");
    }

    public static String displayWeightUnit(Double value) {
        if (usesMetric()) {
            return "kg";
        }
        return value != null && value == 1 ? "lb" : "lbs";
    }

    /**
     * A distance in feet shown in the unit: e.g. 5280 with "miles" gives "1" (or "1.61" km).
     */
    public static String displayDistanceValue(Double feet, String unitType) {
        double value = feet == null ? 0 : feet;
        if (usesMetric()) {
            value = "miles".equals(unitType) ? value / ConversionStrategy_FtInKm : value / ConversionStrategy_FtInM;
        } else if ("miles".equals(unitType)) {
            value = value / ConversionStrategy_FtInMi;
        } else if ("yards".equals(unitType)) {
            value = value / ConversionStrategy_FtInYd;
        }
        return format(value, "#.##");
    }

    public static String displayDistanceUnit(String unitType) {
        if (usesMetric()) {
            return "miles".equals(unitType) ? "km" : "m";
        }
        if ("miles".equals(unitType)) {
            return "mi";
        }
        return "yards".equals(unitType) ? "yd" : "ft";
    }
}
