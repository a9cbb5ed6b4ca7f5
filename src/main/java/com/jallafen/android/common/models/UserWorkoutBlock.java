/*
 * Builds a logged-workout block from JSON and derives totals from its exercises. Scalar fields
 * keep their defaults when a key is absent or null. The exercise list is built once, in the
 * constructor, and each helper walks it: exercise ids for lookups, a summary from name, rounds and
 * time, and set and rep counts.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A block of a logged workout, the counterpart of PlanWorkoutBlock: same keys, with "plan_block_id"
 * linking it to the plan block and "exercises" (or "workout_exercises") holding the logged
 * exercises.
 */
public class UserWorkoutBlock implements Serializable {

    /**
     * Stays null when the block has no "plan_block_id", unlike rounds and time, which default to
     * 0.
     */
    protected Long planBlockId;
    protected Long rounds = 0L;
    protected Long time = 0L;
    protected String name = "";
    protected String blockType = "";
    protected String instructions = "";
    protected Boolean saveMetric;
    protected List<UserWorkoutBlockExercise> exercises = new ArrayList<>();

    public UserWorkoutBlock(JSONObject json) {
        if (json.getLong("plan_block_id") != null) this.planBlockId = json.getLong("plan_block_id");
        if (json.getLong("rounds") != null) this.rounds = json.getLong("rounds");
        if (json.getLong("time") != null) this.time = json.getLong("time");
        if (json.getString("name") != null) this.name = json.getString("name");
        if (json.getString("block_type") != null) this.blockType = json.getString("block_type");
        if (json.getString("instructions") != null) this.instructions = json.getString("instructions");
        if (json.getBoolean("save_metric") != null) this.saveMetric = json.getBoolean("save_metric");

        // "exercises" wins when both keys are present. When neither is present, array is null, the
        // loop never runs, and the list stays empty.
        JSONArray array = json.getJSONArray("exercises") != null ? json.getJSONArray("exercises") : json.getJSONArray("workout_exercises");
        for (int i = 0; array != null && i < array.size(); i++) {
            exercises.add(new UserWorkoutBlockExercise(array.getJSONObject(i)));
        }
    }

    public Long getPlanBlockId() { return planBlockId; }
    public Long getRounds() { return rounds; }
    public Long getTime() { return time; }
    public String getName() { return name; }
    public String getBlockType() { return blockType; }
    public String getInstructions() { return instructions; }
    public Boolean getSaveMetric() { return saveMetric; }
    public List<UserWorkoutBlockExercise> getExercises() { return exercises; }

    /**
     * The LinkedHashSet drops repeats but keeps first-seen order, so exercises with ids 5, 7, 5
     * give [5, 7].
     */
    public List<Long> allExerciseIds() {
        LinkedHashSet<Long> ids = new LinkedHashSet<>();
        for (UserWorkoutBlockExercise exercise : exercises) {
            ids.add(exercise.getExerciseId());
        }
        return new ArrayList<>(ids);
    }

    /**
     * Uses the same static formatter as plan blocks, so logged and planned blocks read alike.
     */
    public String blockSummary() {
        return PlanWorkoutBlock.blockSummary(name, rounds, time);
    }

    /**
     * Sums each exercise's own count; an empty block gives 0.
     */
    public Integer totalNumberOfSets() {
        int result = 0;
        for (UserWorkoutBlockExercise exercise : exercises) {
            result += exercise.totalNumberOfSets();
        }
        return result;
    }

    public Integer totalNumberOfReps() {
        int result = 0;
        for (UserWorkoutBlockExercise exercise : exercises) {
            result += exercise.totalNumberOfReps();
        }
        return result;
    }
}
