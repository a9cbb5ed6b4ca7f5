/*
 * A plan workout block built from API JSON, with its exercises parsed into
 * PlanWorkoutBlockExercise objects. Its helpers collect the unique exercise ids including
 * alternates, build a one-line summary from name, rounds and time, and hand a weight recalculation
 * for a given user to each exercise.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A block of a plan workout: its exercises and, for circuits and supersets, the rounds and the
 * time per round (seconds). Only planBlockId and saveMetric stay null when absent.
 */
public class PlanWorkoutBlock implements Serializable {

    protected Long planBlockId;
    protected Long rounds = 0L;
    protected Long time = 0L;
    protected String name = "";
    protected String blockType = "";
    protected String instructions = "";
    protected Boolean saveMetric;
    protected List<PlanWorkoutBlockExercise> exercises = new ArrayList<>();

    public PlanWorkoutBlock(JSONObject json) {
        if (json.getLong("id") != null) this.planBlockId = json.getLong("id");
        if (json.getLong("rounds") != null) this.rounds = json.getLong("rounds");
        if (json.getLong("time") != null) this.time = json.getLong("time");
        if (json.getString("name") != null) this.name = json.getString("name");
        if (json.getString("block_type") != null) this.blockType = json.getString("block_type");
        if (json.getString("instructions") != null) this.instructions = json.getString("instructions");
        if (json.getBoolean("save_metric") != null) this.saveMetric = json.getBoolean("save_metric");

        JSONArray array = json.getJSONArray("exercises");
        // The null check sits in the loop condition, so a missing exercises array leaves the list
        // empty.
        for (int i = 0; array != null && i < array.size(); i++) {
            exercises.add(new PlanWorkoutBlockExercise(array.getJSONObject(i)));
        }
    }

    public Long getPlanBlockId() { return planBlockId; }
    public Long getRounds() { return rounds; }
    public Long getTime() { return time; }
    public String getName() { return name; }
    public String getBlockType() { return blockType; }
    public String getInstructions() { return instructions; }
    public Boolean getSaveMetric() { return saveMetric; }
    public List<PlanWorkoutBlockExercise> getExercises() { return exercises; }

    public List<Long> allExerciseIds() {
        // LinkedHashSet drops repeats but keeps first-seen order, each exercise id followed by its
        // alternates, e.g. exercise 5 with alternate 7 followed by exercise 7 gives [5, 7].
        LinkedHashSet<Long> ids = new LinkedHashSet<>();
        for (PlanWorkoutBlockExercise exercise : exercises) {
            ids.add(exercise.getExerciseId());
            for (AltExercise alternate : exercise.getAlternateExercises()) {
                ids.add(alternate.getExerciseId());
            }
        }
        return new ArrayList<>(ids);
    }

    public String blockSummary() {
        return blockSummary(name, rounds, time);
    }

    public void recalculateWeightNumbersForUser(User user) {
        for (PlanWorkoutBlockExercise exercise : exercises) {
            exercise.recalculateWeightNumbersForUser(user);
        }
    }

    /**
     * The same text as UserWorkoutBlockForm.blockSummary, e.g. "Legs: 3 rds @ 00:01:00ea" or
     * "Max circuits for 00:10:00"; "" for a plain block.
     */
    static String blockSummary(String name, Long rounds, Long time) {
        String summary = "";
        // Callers must pass non-null values; the instance fields default to "" and 0, so
        // blockSummary() meets that.
        if (name.length() > 0) {
            // The colon is added only when a rounds or time part follows, so a named plain block
            // gives just its name.
            summary = name + (rounds > 0 || time > 0 ? ": " : "");
        }

        // time is in seconds and is multiplied by 1000 before formatting.
        String prettyTime = DateUtils.getTimerTime(time * 1000);
        String unit = rounds == 1 ? "rd" : "rds";
        if (rounds > 0 && time > 0) {
            // For example, name "Legs", rounds 3 and time 60 give "Legs: " then "3 rds @ ", the
            // formatted 60 seconds and "ea"; with rounds 1 the unit is "rd" and no "ea" is added.
            summary += rounds + " " + unit + " @ " + prettyTime + (rounds > 1 ? "ea" : "");
        } else if (rounds > 0) {
            summary += rounds + " " + unit;
        } else if (time > 0) {
            // Time without rounds drops the count, e.g. an empty name with time 600 gives "Max
            // circuits for " plus the formatted time.
            summary += "Max circuits for " + prettyTime;
        }
        return summary;
    }
}
