/*
 * Models one workout block being performed as an editable form: a name, rounds, time, a block
 * type, and an ordered list of exercise forms. It can be built from a plan block or from a
 * previously logged block; in both cases each exercise id is resolved against a library list, and
 * each exercise form also receives the history map. For the cyclical block types, superset and
 * circuit, the block keeps every exercise at the same number of sets: addSet pads the others up
 * and removeSet trims them down. It also stops any exercise's view count from running ahead of the
 * slowest one. blockSummary, toJSON and clone each read the whole structure.
 */
package com.jallafen.android.common.objects.forms;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.utils.DateUtils;
import com.fuzz.android.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserWorkoutBlockForm implements Serializable {
    public static List<String> coreBlockTypes = Arrays.asList(new String[]{"normal", "circuit", "superset"});

    protected Long rounds;
    protected Long time;

    protected String name;
    protected String blockType;
    protected String instructions;

    protected List<UserWorkoutBlockExerciseForm> exercises;
    protected Boolean saveMetric;
    private Long planBlockId;

    public UserWorkoutBlockForm() {
        super();
        this.rounds = 0L;
        this.time = 0L;
        this.name = "";
        this.blockType = "normal";
        this.instructions = "";
        this.exercises = new ArrayList();
    }

    /**
     * Indexes the library by exercise id, so if an id appears twice the later entry wins. A plan
     * exercise whose id is missing from the library is passed on with a null Exercise. Unlike the
     * UserWorkoutBlock constructor, this one requires usingLibrary to be non-null.
     */
    public UserWorkoutBlockForm(PlanWorkoutBlock fromBlock, List<Exercise> usingLibrary, Map<Long, UserWorkoutBlockExercise> withHistory) {
        saveMetric = fromBlock.getSaveMetric();
        planBlockId = fromBlock.getPlanBlockId();
        this.rounds = fromBlock.getRounds();
        this.time = fromBlock.getTime();
        this.name = fromBlock.getName();
        this.blockType = fromBlock.getBlockType();
        this.instructions = fromBlock.getInstructions();
        Map<Long, Exercise> libraryById = new HashMap();
        for (Exercise ex : usingLibrary) {
            libraryById.put(ex.getExerciseId(), ex);
        }
        this.exercises = new ArrayList();
        for (PlanWorkoutBlockExercise ex : fromBlock.getExercises()) {
            Exercise resolvedExercise = libraryById.get(ex.getExerciseId());
            UserWorkoutBlockExerciseForm outEx = new UserWorkoutBlockExerciseForm(ex, resolvedExercise, withHistory);
            exercises.add(outEx);
        }
    }

    public UserWorkoutBlockForm(UserWorkoutBlock fromBlock, List<Exercise> usingLibrary, Map<Long, UserWorkoutBlockExercise> withHistory) {
        saveMetric = fromBlock.getSaveMetric();
        planBlockId = fromBlock.getPlanBlockId();
        this.rounds = fromBlock.getRounds();
        this.time = fromBlock.getTime();
        this.name = fromBlock.getName();
        this.blockType = fromBlock.getBlockType();
        this.instructions = fromBlock.getInstructions();
        Map<Long, Exercise> libraryById = new HashMap();
        // A null library is tolerated here, and every exercise then resolves to null.
        if (usingLibrary != null) {
            for (Exercise ex : usingLibrary) {
                libraryById.put(ex.getExerciseId(), ex);
            }
        }
        this.exercises = new ArrayList();
        for (UserWorkoutBlockExercise ex : fromBlock.getExercises()) {
            Exercise resolvedExercise = libraryById.get(ex.getExerciseId());
            UserWorkoutBlockExerciseForm outEx = new UserWorkoutBlockExerciseForm(ex, resolvedExercise, withHistory);
            exercises.add(outEx);
        }
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Long getRounds() {
        return rounds;
    }

    public void setRounds(Long rounds) {
        this.rounds = rounds;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBlockType() {
        return blockType;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setBlockType(String blockType) {
        this.blockType = blockType;
    }

    public List<UserWorkoutBlockExerciseForm> getExercises() {
        return exercises;
    }

    /**
     * Collects each exercise's id and all of its alternates' ids into a set, so duplicates
     * collapse and the returned order is not defined.
     */
    public List<Long> allExerciseIds() {
        Set<Long> all = new HashSet();
        for (UserWorkoutBlockExerciseForm titleExercise : exercises) {
            all.add(titleExercise.getExerciseId());
            for (AltExercise altExercise : titleExercise.getAllAlternateExercises()) {
                all.add(altExercise.getExerciseId());
            }
        }
        return new ArrayList(all);
    }

    /**
     * Compares by identity, so only the exact form instance at each end is marked. A block with a
     * single exercise gets both FIRST and LAST, and a non-null list must be non-empty.
     */
    public EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates(UserWorkoutBlockExerciseForm ex) {
        EnumSet<PlanWorkoutBlockExercise.BlockCellState> states = EnumSet.of(PlanWorkoutBlockExercise.BlockCellState.MEMBER);
        if (exercises != null && ex == exercises.get(0)) {
            states.add(PlanWorkoutBlockExercise.BlockCellState.FIRST);
        }
        if (exercises != null && ex == exercises.get(exercises.size()-1)) {
            states.add(PlanWorkoutBlockExercise.BlockCellState.LAST);
        }
        return states;
    }

    public Boolean isBlockTypeCyclical() {
        return blockType.equals("superset") || blockType.equals("circuit");
    }

    public Boolean isComplete() {
        for (UserWorkoutBlockExerciseForm ex : exercises) {
            if (!ex.isComplete())
                return false;
        }
        return true;
    }

    /**
     * Returns the smallest view count over all exercises. On an empty list this is
     * Integer.MAX_VALUE.
     */
    public Integer getBlockViewCount() {
        Integer min = Integer.MAX_VALUE;
        for (UserWorkoutBlockExerciseForm ex : exercises) {
            if (ex.getExerciseViewCount() < min) {
                min = ex.getExerciseViewCount();
            }
        }
        return min;
    }

    /**
     * In a cyclical block an exercise may advance only while it is not ahead of the slowest one.
     * For example, with counts [2,1] the minimum is 1, so the first exercise is blocked and the
     * second moves to 2. In any block a view count never exceeds the exercise's number of sets.
     */
    public void incrementViewCount(UserWorkoutBlockExerciseForm ofForm) {
        if (isBlockTypeCyclical() && ofForm.getExerciseViewCount() > this.getBlockViewCount()) {
            return;
        }
        if (ofForm.getExerciseViewCount() >= ofForm.getSetForms().size()) {
            return;
        }
        ofForm.incrementExerciseViewCount();
    }

    public void addExercises(List<Exercise> list, Map<Long, UserWorkoutBlockExercise> exerciseHistory) {
        for (Exercise exercise : list) {
            UserWorkoutBlockExerciseForm exForm = new UserWorkoutBlockExerciseForm(exercise, exerciseHistory);
            // The difficulty level is copied onto the new form directly, because this constructor
            // path does not take it from the Exercise.
            exForm.difficultyLevelId = exercise.getDifficultyLevelId();
            exercises.add(exForm);
        }
    }

    /**
     * Appends the set and then pads the block, so in a cyclical block adding one set adds a fresh
     * set to every shorter exercise.
     */
    public void addSet(UserWorkoutBlockExerciseSetForm setForm, UserWorkoutBlockExerciseForm toExercise) {
        List<UserWorkoutBlockExerciseSetForm> forms = toExercise.getSetForms();
        forms.add(setForm);
        fillMissingSets();
    }

    /**
     * Removal uses the list's equals-based remove, and the trim afterwards cuts every other
     * exercise down to the new minimum. In a cyclical block, deleting one set therefore drops the
     * last set of each sibling.
     */
    public void removeSet(UserWorkoutBlockExerciseSetForm setForm, UserWorkoutBlockExerciseForm fromExercise) {
        List<UserWorkoutBlockExerciseSetForm> forms = fromExercise.getSetForms();
        forms.remove(setForm);
        trimExtraSets();
    }

    /**
     * Every exercise id must be present in the map, because the lookup result is dereferenced
     * directly.
     */
    public void fillExercises(Map<Long, Exercise> exerciseHash) {
        for (UserWorkoutBlockExerciseForm ex : exercises) {
            ex.difficultyLevelId = exerciseHash.get(ex.getExerciseId()).getDifficultyLevelId();
        }
    }

    /**
     * Pads each exercise with sets from makeNewSet up to the largest count in the block. For
     * example, counts [3,1,2] become [3,3,3]. Non-cyclical blocks keep uneven counts.
     */
    public void fillMissingSets() {
        if (!isBlockTypeCyclical()) {
            return;
        }
        Integer maxSets = 0;
        for (UserWorkoutBlockExerciseForm exForm : exercises) {
            maxSets = Math.max(maxSets, exForm.getSetForms().size());
        }
        for (UserWorkoutBlockExerciseForm exForm : exercises) {
            while (exForm.getSetForms().size() < maxSets) {
                UserWorkoutBlockExerciseSetForm newForm = exForm.makeNewSet();
                exForm.getSetForms().add(newForm);
            }
        }
    }

    /**
     * Cuts every exercise down to the smallest count by removing sets from the end. For example,
     * counts [3,1,2] become [1,1,1]. On an empty list the minimum stays MAX_VALUE and nothing is
     * removed.
     */
    public void trimExtraSets() {
        if (!isBlockTypeCyclical()) {
            return;
        }
        Integer minSets = Integer.MAX_VALUE;
        for (UserWorkoutBlockExerciseForm exForm : exercises) {
            minSets = Math.min(minSets, exForm.getSetForms().size());
        }
        for (UserWorkoutBlockExerciseForm exForm : exercises) {
            while (exForm.getSetForms().size() > minSets) {
                Integer countToTrim = exForm.getSetForms().size();
                // The Integer minus 1 unboxes to an int, so this calls remove-by-index and drops
                // the last set rather than searching for an object.
                exForm.getSetForms().remove(countToTrim - 1);
            }
        }
    }

    public void reset() {
        if (exercises == null) {
            return;
        }
        for (int i = 0; i < exercises.size(); i++) {
            UserWorkoutBlockExerciseForm form = exercises.get(i);
            form.reset();
        }
    }

    /**
     * For example, the name "Core" with 3 rounds and time 45 gives "Core: 3 rds @ " followed by
     * the formatted time and "ea". With zero rounds and a positive time it gives "Max circuits
     * for" plus the time. When both are zero only the name remains, without a colon. Rounds and
     * time must be non-null.
     */
    public String blockSummary() {
        String summary = "";
        if (StringUtils.stringNotNullOrEmpty(name)) {
            summary = summary + name;
            if (rounds > 0 || time > 0) {
                summary = summary + ": ";
            }
        }
        // Time is multiplied by 1000 before formatting; the string is only used when time is
        // positive.
        String prettyTime = DateUtils.getTimerTime(time * 1000);
        String unit = "rd";
        if (rounds.longValue() != 1) {
            unit = "rds";
        }
        String trail = "";
        if (rounds > 1) {
            // The "ea" suffix is added only for more than one round, and it follows the time with
            // no space.
            trail = "ea";
        }
        if (rounds > 0 && time > 0) {
            summary = summary + rounds + " " + unit + " @ " + prettyTime + trail;
        } else if (rounds > 0) {
            summary = summary + rounds + " " + unit;
        } else if (time > 0) {
            summary = summary + "Max circuits for " + prettyTime;
        }
        return summary;
    }

    @Override
    public UserWorkoutBlockForm clone() {
        UserWorkoutBlockForm copy = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
            ByteArrayInputStream bais = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            copy = (UserWorkoutBlockForm) (ois.readObject());
        } catch (Exception exception) {
            Log.e("", "" + exception.getMessage());
            Log.e("", "" + Log.getStackTraceString(exception));
        }
        return copy;
    }

    public JSON toJSON() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        jsonObject.put("rounds", rounds);
        jsonObject.put("time", time);
        jsonObject.put("block_type", blockType);
        jsonObject.put("instructions", instructions);
        jsonObject.put("exercises_attributes", new JSONArray());
        // The optional keys are omitted entirely when null instead of being sent as nulls.
        if (saveMetric != null) {
            jsonObject.put("save_metric", saveMetric);
        }
        if (planBlockId != null) {
            jsonObject.put("plan_block_id", planBlockId);
        }

        // Each exercise's JSON is appended to the exercises_attributes array in list order; an
        // empty block uploads an empty array.
        for (UserWorkoutBlockExerciseForm exerciseForm : exercises) {
            JSONArray exercisesArray = (JSONArray)jsonObject.get("exercises_attributes");
            exercisesArray.add(exerciseForm.toJSON());
        }
        return jsonObject;
    }
}
