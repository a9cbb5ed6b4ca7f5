/*
 * Estimates how long an exercise takes and how many calories it burns. The time method sums a
 * seconds estimate over each set and returns minutes, and the calorie method multiplies those
 * minutes by a fixed rate and rounds.
 */
package com.jallafen.android.common.formstrategies;

import com.jallafen.android.common.objects.forms.MeasurementFieldForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;

public class CalorieStrategy {

    /**
     * These are fixed seconds added per set before rep time: 30 for sets with only reps, 60 for
     * weighted sets.
     */
    private static final int TIME_PER_SET_REPS_ONLY = 30;
    private static final int TIME_PER_SET_WEIGHT = 60;

    public static int getCaloriesForExerciseForm(UserWorkoutBlockExerciseForm exerciseForm) {

        // ASSUMING 8 CALORIES PER MINUTE.
        int caloriesPerMinute = 8;

        double totalTimeToCompletion = getTotalTimeToCompletionForExerciseForm(exerciseForm);
        // For example, 1.5 minutes at 8 per minute rounds to 12 calories.
        return (int) Math.round(totalTimeToCompletion * caloriesPerMinute);

    }

    public static double getTotalTimeToCompletionForExerciseForm(UserWorkoutBlockExerciseForm exerciseForm) {

        double totalSeconds = 0.0;

        Integer averageRepSeconds = exerciseForm.getExerciseAverageRepTime();
        for (UserWorkoutBlockExerciseSetForm setForm : exerciseForm.getSetForms()) {
            MeasurementFieldForm r = setForm.getMeasurementFields().field("reps");
            MeasurementFieldForm s = setForm.getMeasurementFields().field("time");
            MeasurementFieldForm w = setForm.getMeasurementFields().field("weight");
            MeasurementFieldForm d = setForm.getMeasurementFields().field("distance");

            // Each set counts only its first measure above zero, in the order time, distance,
            // weight, reps; a set with none of these adds nothing.
            if (s.getValue() > 0) {
                totalSeconds += s.getValue();
            }
            else if (d.getValue() > 0) {
                // 10 MINUTES (600 SECONDS) PER MILE
                totalSeconds += (d.getValue()/MetricConversionStrategy.ConversionStrategy_FtInMi) * 600;
            }
            else if (w.getValue() > 0) {

                // Rough estimate: fixed setup time per set plus average rep time
                totalSeconds += TIME_PER_SET_WEIGHT + (r.getValue() * averageRepSeconds);
            }

            else if (r.getValue() > 0) {

                // Rough estimate: fixed setup time per set plus average rep time
                totalSeconds +=  TIME_PER_SET_REPS_ONLY + (r.getValue() * averageRepSeconds);
            }
        }

        // Converts the summed seconds to minutes; for example, a weighted set of 10 reps at 3
        // seconds each gives 60 + 30 = 90 seconds, returned as 1.5.
        return totalSeconds/60.0;
    }

}
