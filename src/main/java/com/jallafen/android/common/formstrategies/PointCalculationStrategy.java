/*
 * Scores a logged exercise set in points from its reps, weight, distance and time fields at a
 * difficulty level. The public method picks which scoring helpers apply from the active fields and
 * sums their results. Each helper takes a per-unit rate through getMultiplier from a five-entry
 * table indexed by difficulty, and the weight, distance and time helpers multiply by reps when
 * there is more than one. The sum is rounded to a whole number.
 */
package com.jallafen.android.common.formstrategies;

import com.jallafen.android.common.objects.forms.MeasurementFieldForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;

public class PointCalculationStrategy {

    private static Number POINTS_PER_LB[] = {
            0.05f, // 0 DIFFICULTY
            0.1f, // 1 DIFFICULTY
            0.3f, // 2 DIFFICULTY
            0.6f, // 3 DIFFICULITY
            1.0f // 4 DIFFICULTY
    };

    private static Number POINTS_PER_REP[] = {
            0.5f, // 0 DIFFICULTY
            1.0f, // 1 DIFFICULTY
            3.0f, // 2 DIFFICULTY
            6.0f, // 3 DIFFICULITY
            10.0f // 4 DIFFICULTY
    };

    private static Number POINTS_PER_FOOT_DISTANCE_ONLY[] = {
            0.01136f, // 0 DIFFICULTY
            0.02272f, // 1 DIFFICULTY
            0.03788f, // 2 DIFFICULTY
            0.0947f, // 3 DIFFICULITY
            0.18939f // 4 DIFFICULTY
    };

    private static Number POINTS_PER_SECOND[] = {
            0.0167f, // 0 DIFFICULTY
            0.05f, // 1 DIFFICULTY
            0.1f, // 2 DIFFICULTY
            0.167f, // 3 DIFFICULITY
            0.417f // 4 DIFFICULTY
    };

    private static Number POINTS_PER_FOOT[] = {
            0.0013f,// 0 DIFFICULTY
            0.0026f,// 1 DIFFICULTY
            0.0043f,// 2 DIFFICULTY
            0.01076f, // 3 DIFFICULITY
            0.0215f // 4 DIFFICULTY
    };


    public PointCalculationStrategy() {
        super();
    }


    /**
     * Calculates the points earned for a set at the given difficulty.
     */
    public static long getTotalPointsForExerciseSetForm(UserWorkoutBlockExerciseSetForm set, Long difficulty) {

        double points = 0;

        MeasurementFieldForm r = set.getMeasurementFields().field("reps");
        MeasurementFieldForm s = set.getMeasurementFields().field("time");
        MeasurementFieldForm w = set.getMeasurementFields().field("weight");
        MeasurementFieldForm d = set.getMeasurementFields().field("distance");

        // A set counts as reps only when reps is its sole active field; any other mix goes through
        // the additive branches below, so a weighted timed set earns both weight and time points.
        Boolean repsOnly = (set.getMeasurementFields().activeFieldCount() == 1) && r.getActive();

        if (repsOnly) {
            points += PointCalculationStrategy.pointsForReps(r.getValue().intValue(), difficulty);
        }
        else {
            if (w.getActive()) {
                points += PointCalculationStrategy.pointsForWeight(w.getValue(), r.getValue().intValue(), difficulty);
            }

            // Distance alone is scored when time is off or under one second; with a time of one
            // second or more, only the speed-based scoring below applies.
            if (d.getActive() && (!s.getActive() || s.getValue() < 1)) {
                points += PointCalculationStrategy.pointsForDistance(d.getValue(), r.getValue().intValue(), difficulty);
            }

            if (!d.getActive() && s.getActive()) {
                points += PointCalculationStrategy.pointsForTime(s.getValue().intValue(), r.getValue().intValue(), difficulty);
            }

            if (d.getActive() && s.getActive() && s.getValue() > 0) {
                points += PointCalculationStrategy.pointsForTime(s.getValue().intValue(), d.getValue(), r.getValue().intValue(), difficulty);
            }
        }
        return Math.round(points);
    }

    private static double pointsForReps(Integer reps, Long difficulty) {
        double pointsPerRep = PointCalculationStrategy.getMultiplier(POINTS_PER_REP, difficulty);
        // The bonus uses integer division, adding 10 for each full 20 reps; for example, 25 reps
        // at difficulty 2 give 25 × 3 + 10 = 85.
        return (reps * pointsPerRep) + (reps/20*10);
    }

    private static double pointsForWeight(Double weight, Integer reps, Long difficulty) {
        double pointsPerLb = PointCalculationStrategy.getMultiplier(POINTS_PER_LB, difficulty);
        double points = weight * pointsPerLb;
        // Weight above 50 earns 3 more per extra 25 plus a flat 5; for example, 100 at difficulty
        // 4 gives 100 + 6 + 5 = 111, and 5 reps make that 555.
        if (weight > 50.0f) {
            points = points + ((weight - 50f)/25f * 3f) + 5f;
        }
        if (reps > 1) {
            return points * reps;
        }
        return points;
    }

    private static double pointsForDistance(Double feet, Integer reps, Long difficulty) {
        double pointsPerFoot = PointCalculationStrategy.getMultiplier(POINTS_PER_FOOT_DISTANCE_ONLY, difficulty);
        double points = feet * pointsPerFoot;
        if (reps > 1) {
            points = points *reps;
        }
        return points;
    }

    private static double pointsForTime(Integer seconds, Integer reps, Long difficulty) {
        double pointsPerSecond = PointCalculationStrategy.getMultiplier(POINTS_PER_SECOND, difficulty);
        // Time earns its table rate plus 10 per minute; for example, 120 seconds at difficulty 1
        // give 6 + 20 = 26 before reps.
        double points = (seconds * pointsPerSecond) + (seconds/60.0*10.0);
        if (reps > 1) {
            points = points * reps;
        }
        return points;
    }

    private static double pointsForTime(Integer seconds, Double feet, Integer reps, Long difficulty) {
        double speed = 0;
        // Zero seconds leaves the speed at zero, so the set scores nothing here instead of getting
        // an infinite speed.
        if (seconds > 0) {
            speed = feet / seconds;
        }
        double pointsPerFoot = PointCalculationStrategy.getMultiplier(POINTS_PER_FOOT, difficulty);
        // Points grow with distance times speed, so covering the same distance in half the time
        // doubles them; for example, 600 feet in 60 seconds at difficulty 0 give about 600 × 10 ×
        // 0.0013 = 7.8.
        double points = feet * speed * pointsPerFoot;
        if (reps > 1) {
            points = points * reps;
        }
        return points;
    }

    private static double getMultiplier(Number[] list, Long difficulty) {

        long listSize = list.length;
        // Clamp to the last entry
        if (difficulty >= listSize) {
            difficulty = listSize - 1;
        }

        return list[difficulty.intValue()].doubleValue();

    }
}
