/*
 * Builds an editable form for one exercise in a workout block from a bare exercise, a plan
 * exercise, a previously recorded user exercise or an alternate exercise. Each non-base
 * constructor runs the base constructor first, then overrides its fields and replaces its single
 * default set with one set form per set. calculateTotals asks each set form to compute its own
 * totals and then sums points, time, reps, distance and weight across them. toJSON serialises the
 * exercise together with its sets. A view counter tracks how many sets have been shown and drives
 * isComplete and remainingSetCount.
 */
package com.jallafen.android.common.objects.forms;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.adapters.PowerObjectViewFilterAdapter;
import com.jallafen.android.common.formstrategies.CalorieStrategy;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.objects.AppObject;
import com.fuzz.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Ignore
public class UserWorkoutBlockExerciseForm extends AppObject implements PowerObjectViewFilterAdapter.Filterable {
    private Long exerciseId;
    private Long planExerciseId;
    private PlanWorkoutBlockExercise planWorkoutBlockExercise;

    private AltExercise altExercise;
    private List<AltExercise> alternateExercises;
    private String instructions;
    private String exerciseImageUrl;
    /**
     * Gates calculateTotals: while false, the totals stay at their reset values. The
     * recorded-exercise constructor sets it true, and reset clears it.
     */
    private boolean didStartExercise;
    // totals recomputed by calculateTotals()
    private int mCalories;
    private int mReps;
    private double mDistance;
    private double mWeight;
    private long mTotalTime;
    private long mTotalPoints;
    /**
     * Number of sets viewed; setExerciseViewCount lets it rise by at most one per call.
     */
    private Integer exerciseViewCount;
    private long mRest;
    private String defaultDistanceUnitType;
    private String userNotes;
    /**
     * Passed to each set's calculateTotals.
     */
    protected Long difficultyLevelId = 0L;
    protected Integer exerciseAverageRepTime;

    private ArrayList<UserWorkoutBlockExerciseSetForm> mSetForms;
    protected Boolean saveMetric;

    /**
     * Base constructor: it zeroes the totals, defaults the distance unit to miles and adds one set
     * form built from the exercise. The other constructors call it first and then replace that set
     * list.
     */
    public UserWorkoutBlockExerciseForm(Exercise e, Map<Long, UserWorkoutBlockExercise> exerciseHistory) {
        exerciseViewCount = 0;
        this.alternateExercises = new ArrayList<>();
        mSetForms = new ArrayList<>();

        this.exerciseId = e.getExerciseId();
        this.name = e.getName();
        this.exerciseImageUrl = e.getThumbnail();
        mReps = 0;
        mWeight = 0.00;
        mTotalTime = 0;
        mDistance = 0.00;
        difficultyLevelId = e.getDifficultyLevelId();
        exerciseAverageRepTime = e.getAverageRepTime();
        defaultDistanceUnitType = "miles";
        this.instructions = e.getDefaultNotes();

        mSetForms.add(new UserWorkoutBlockExerciseSetForm(0, this, e));
    }

    public UserWorkoutBlockExerciseForm(PlanWorkoutBlockExercise pwe, Exercise e, Map<Long, UserWorkoutBlockExercise> exerciseHistory) {
        this(e, exerciseHistory);
        this.saveMetric = pwe.getSaveMetric();
        this.exerciseId = pwe.getExerciseId();
        this.planExerciseId = pwe.getPlanExerciseId();
        this.name = pwe.getName();
        this.defaultDistanceUnitType = pwe.getDefaultDistanceUnitType();
        this.instructions = pwe.getInstructions();
        this.mRest = pwe.getRest();
        this.planWorkoutBlockExercise = pwe;
        // The list starts with an AltExercise made from the plan exercise itself, followed by the
        // plan's alternatives, so the user can switch back. getActiveAlternateExercises filters
        // out whichever one is current.
        if (pwe.getAlternateExercises().size() > 0) {
            AltExercise a = new AltExercise(pwe);
            this.alternateExercises = new ArrayList<>();
            this.alternateExercises.add(a); // current one we set
            this.alternateExercises.addAll(pwe.getAlternateExercises());
        }

        ArrayList<UserWorkoutBlockExerciseSetForm> sets = new ArrayList<>();
        // One set form per planned set, each given its index i along with the plan exercise.
        for (int i=0; i < pwe.getSets(); i++){
            sets.add(new UserWorkoutBlockExerciseSetForm(i, this, pwe));
        }
        mSetForms = sets;
    }

    public UserWorkoutBlockExerciseForm(UserWorkoutBlockExercise uwe, Exercise e, Map<Long, UserWorkoutBlockExercise> exerciseHistory) {
        this(e, exerciseHistory);
        this.saveMetric = uwe.getSaveMetric();
        this.exerciseId = uwe.getExerciseId();
        this.planExerciseId = uwe.getPlanExerciseId();

        // carry over from existing instance
        this.mCalories = uwe.getTotalCalories().intValue();
        this.mTotalPoints = uwe.getTotalPoints();
        this.mReps = uwe.getTotalReps().intValue();
        this.mWeight = uwe.getTotalWeight();
        this.mDistance = uwe.getTotalDistance();
        this.mTotalTime = uwe.getTotalTime();

        this.name = uwe.getName();
        this.instructions = uwe.getInstructions();
        this.userNotes = uwe.getNotes();
        this.mRest = uwe.getRest();

        // A recorded exercise counts as started, so calculateTotals recomputes its totals instead
        // of leaving them reset.
        this.didStartExercise = true;
        ArrayList<UserWorkoutBlockExerciseSetForm> sets = new ArrayList<>();
        for (int i = 0; i < uwe.getSets().size(); i++) {
            UserWorkoutBlockExerciseSet set = uwe.getSets().get(i);
            sets.add(new UserWorkoutBlockExerciseSetForm(i, this, set));
        }

        this.mSetForms = sets;
    }

    public UserWorkoutBlockExerciseForm(AltExercise altExercise, Exercise e, Map<Long, UserWorkoutBlockExercise> exerciseHistory) {
        this(e, exerciseHistory);

        this.altExercise = altExercise;
        this.exerciseId = altExercise.getExerciseId();
        this.name = altExercise.getName();
        this.defaultDistanceUnitType = altExercise.getDefaultDistanceUnitType();
        this.mRest = altExercise.getRest();
        // Without alternate notes, the exercise's default notes from the base constructor stay.
        if (altExercise.getNotes() != null) {
            this.instructions = altExercise.getNotes();
        }

        ArrayList<UserWorkoutBlockExerciseSetForm> sets = new ArrayList<>();
        for (int i = 0; i < altExercise.getSets(); i++) {
            sets.add(new UserWorkoutBlockExerciseSetForm(i, this, altExercise));
        }

        this.mSetForms = sets;
    }

    /**
     * A null id is reported as -1.
     */
    public Long getExerciseId(){ return exerciseId != null ? exerciseId : -1; }
    public Long getPlanExerciseId() { return this.planExerciseId; }
    public Long getDifficultyLevelId() { return this.difficultyLevelId; }
    public Integer getExerciseAverageRepTime() { return exerciseAverageRepTime; }

    public void calculateTotals() {
        mTotalTime = 0;
        mWeight = 0;
        mCalories = 0;
        // Points start from a base of 12, and each set's points are added on top of it.
        mTotalPoints = 12;
        mDistance = 0;
        mReps = 0;

        // An unstarted exercise therefore reports zero for every total except the base 12 points.
        if (!didStartExercise) { return; }

        // Calories are computed for the whole form before the set loop runs.
        mCalories = CalorieStrategy.getCaloriesForExerciseForm(this);

        for (UserWorkoutBlockExerciseSetForm sf : mSetForms) {
            // Each set's totals are recomputed first, so getPoints below reflects its current
            // values.
            sf.calculateTotals(this.getDifficultyLevelId());

            MeasurementFieldForm fReps = sf.getMeasurementFields().field("reps");
            MeasurementFieldForm fTime = sf.getMeasurementFields().field("time");
            MeasurementFieldForm fDistance = sf.getMeasurementFields().field("distance");
            MeasurementFieldForm fWeight = sf.getMeasurementFields().field("weight");

            // distance and weight count once per rep, at least once per set
            Integer times = fReps.getValue().intValue() > 1 ? fReps.getValue().intValue() : 1;

            // Example: a set with 10 reps, weight 20 and distance 0.5 adds 10 reps, 200 to the
            // weight and 5 to the distance. With 0 or 1 reps, weight and distance are added once.
            // A rep value of 2.7 truncates to 2.
            mTotalPoints += sf.getPoints();
            // The compound assignment converts the double sum back to long, dropping any fraction.
            mTotalTime += fTime.getValue();
            mReps += fReps.getValue().intValue();
            mDistance += fDistance.getValue() * times;
            mWeight += fWeight.getValue() * times;
        }
    }

    /**
     * Returns the new set without adding it to mSetForms; appending it is up to the caller.
     */
    public UserWorkoutBlockExerciseSetForm makeNewSet() {
        UserWorkoutBlockExerciseSetForm copy;
        Integer index = mSetForms.size();
        if (index > 0) {
            // Starts from the last set's values.
            copy = mSetForms.get(index - 1).makeCopy();
        } else {
            copy = new UserWorkoutBlockExerciseSetForm();
            // With no sets yet, a blank set gets all four fields active, so all four are
            // serialised.
            copy.setMeasurementFields(new MeasurementFieldsForm(true));
        }
        return copy;
    }

    public PlanWorkoutBlockExercise getPlanWorkoutExercise() { return this.planWorkoutBlockExercise; }
    public ArrayList<UserWorkoutBlockExerciseSetForm> getSetForms() { return mSetForms; }
    public long getTotalPoints() { return mTotalPoints; }
    public double getTotalWeight() { return mWeight;}
    public String getUserNotes() { return StringUtils.stringSanitize(this.userNotes);}
    public String getExerciseImageUrl() { return this.exerciseImageUrl; }
    public String getDefaultDistanceUnitType() { return this.defaultDistanceUnitType; }
    public String getInstructions() { return  StringUtils.stringSanitize(this.instructions); }
    public void setAllAlternateExercises(List altE) { this.alternateExercises = altE; }
    public List<AltExercise> getAllAlternateExercises() {
        return this.alternateExercises == null ? new ArrayList<>() : this.alternateExercises;
    }
    public int getTotalCalories() { return this.mCalories; }
    public double getDistance() { return this.mDistance; }
    public long getRest() { return this.mRest; }

    public boolean didStartExercise() { return didStartExercise; }
    public void setDidStartExercise(boolean b) { this.didStartExercise = b;}

    /**
     * Capped at the number of sets.
     */
    public Integer getExerciseViewCount() { return Math.min(this.exerciseViewCount, mSetForms.size()); }
    /**
     * Accepts any lower count, but raises the count by at most one; for example, asking for 5 when
     * the count is 2 gives 3.
     */
    public void setExerciseViewCount(Integer count) { this.exerciseViewCount = Math.min(count, this.exerciseViewCount + 1); }
    public void incrementExerciseViewCount() { setExerciseViewCount(this.exerciseViewCount + 1); }
    /**
     * Never negative, even if more sets were viewed than remain after sets are removed.
     */
    public Integer remainingSetCount() { return Math.max(mSetForms.size() - this.exerciseViewCount, 0); }

    public void setUserNotes(String notes) { this.userNotes = notes; }

    /**
     * Matches a case-insensitive substring of the name.
     */
    @Override
    public boolean filter(String prefix) { return getName().toLowerCase().contains(prefix.toLowerCase()); }

    public List<AltExercise> getActiveAlternateExercises() {
        List<AltExercise> alts = new ArrayList<>();
        if (alternateExercises != null && alternateExercises.size() >= 1) {
            for (int i=0; i < alternateExercises.size(); i++){
                AltExercise altExercise = this.alternateExercises.get(i);
                // check to see this isn't current, then if so add it to list
                if (altExercise.getExerciseId().intValue() != getExerciseId().intValue()) {
                    alts.add(altExercise);
                }
            }
        }
        return alts;
    }

    public Boolean isComplete() {
        // True once every set has been viewed; a form with no sets counts as complete.
        return this.exerciseViewCount >= mSetForms.size();
    }

    /**
     * Clears only the notes, the started flag and the view count; sets and stored totals remain.
     */
    public void reset() {
        this.userNotes = null;
        this.didStartExercise = false;
        this.exerciseViewCount = 0;
    }

    public String exerciseSummary() {
        Integer setCount = mSetForms.size();
        // For example, "1 set: ..." or "3 sets: a, b, c"; zero sets gives "0 set: ".
        String setLabel = setCount > 1 ? "sets" : "set";

        String summary = setCount + " " + setLabel + ": ";

        List<String> setSummaries = new ArrayList();
        for (UserWorkoutBlockExerciseSetForm f: mSetForms) {
            setSummaries.add(f.setSummary());
        }
        summary += StringUtils.join(setSummaries, ", ");

        return summary;
    }

    public JSON toJSON() {
        JSONObject json = new JSONObject();
        json.put("exercise_id", exerciseId);
        json.put("notes", userNotes);
        json.put("rest", mRest);
        json.put("calories", mCalories);
        json.put("instructions", instructions);
        // The array is filled below; a form with no sets sends it empty.
        json.put("workout_exercise_sets_attributes", new JSONArray());

        // Optional keys are sent only when set.
        if (saveMetric != null) { json.put("save_metric", saveMetric); }
        if (planExerciseId != null) { json.put("plan_exercise_id", planExerciseId); }
        if (mSetForms != null && mSetForms.size() > 0) {
            for (UserWorkoutBlockExerciseSetForm f: mSetForms) { ((JSONArray) json.get("workout_exercise_sets_attributes")).add(f.toJSON()); }
        }

        return json;
    }
}
