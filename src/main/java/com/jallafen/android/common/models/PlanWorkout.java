/*
 * Turns a plan workout's JSON into a model holding its schedule fields, its non-empty blocks and
 * the alternate workouts it can be swapped for. show fetches one workout through the shared Api,
 * builds the model and hands it back on the ApiResponse inside a promise. Blocks own the
 * exercises, and exerciseWithId searches them by plan exercise id, caching each hit.
 * AlternateWorkout is Parcelable as well as Serializable, so it can travel on its own without the
 * whole workout.
 */
package com.jallafen.android.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class PlanWorkout implements Serializable {

    protected Long         planWorkoutId;
    protected Long         planId;
    protected Long         week;
    protected Long         day;
    protected Long         daySort;
    protected Long         timeLimit;
    protected String       name;
    protected String       scoreType;
    protected String       instructions;
    protected String       entryType;
    protected List<PlanWorkoutBlock> blocks;
    /**
     * Filled from "alternate_workouts", or with one entry made from this workout when the JSON has
     * none but does carry "default_workout_id".
     */
    protected ArrayList<AlternateWorkout> alternateWorkouts;
    /**
     * True once any kept block has a non-empty block type or summary.
     */
    protected Boolean      hasSpecialBlocks;
    /**
     * Memo of exerciseWithId hits keyed by plan exercise id. Misses are not stored.
     */
    private Map<Long, PlanWorkoutBlockExercise> exerciseCache;

    public PlanWorkout(JSONObject dic) {
        this.planWorkoutId = 0L;
        this.planId = 0L;
        this.week = 0L;
        this.day = 0L;
        this.daySort = 0L;
        this.timeLimit = 0L;
        this.name = "";
        this.instructions = "";
        this.entryType = "block";
        this.blocks = new ArrayList<>();
        this.alternateWorkouts = new ArrayList<>();
        this.hasSpecialBlocks = false;
        this.exerciseCache = new HashMap<>();

        if (dic.getLong("id") != null) { this.planWorkoutId = dic.getLong("id"); }
        if (dic.getLong("workout_plan_id") != null) { this.planId = dic.getLong("workout_plan_id"); }
        // Read after workout_plan_id, so a copied workout reports the plan it was copied from
        // whenever both keys are present.
        if (dic.getLong("copied_from_plan_id") != null) { this.planId = dic.getLong("copied_from_plan_id"); }
        if (dic.getLong("week") != null) { this.week = dic.getLong("week"); }
        if (dic.getLong("day") != null) { this.day = dic.getLong("day"); }
        if (dic.getLong("day_sort") != null) { this.daySort = dic.getLong("day_sort"); }
        if (dic.getLong("time_limit") != null) { this.timeLimit = dic.getLong("time_limit"); }
        if (dic.getString("name") != null) { this.name = dic.getString("name"); }
        // The JSON "notes" text becomes the instructions, trimmed of surrounding whitespace.
        if (dic.getString("notes") != null) { this.instructions = dic.getString("notes").trim(); }
        if (dic.getString("entry_type") != null) { this.entryType = dic.getString("entry_type"); }
        // Unlike the other strings, scoreType has no default and stays null when the key is
        // absent.
        if (dic.getString("score_type") != null) { this.scoreType = dic.getString("score_type"); }
        if (dic.get("blocks") != null) {
            JSONArray blocks = dic.getJSONArray("blocks");
            for (int i = 0; i < blocks.size(); i++) {
                JSONObject blockDic = blocks.getJSONObject(i);
                PlanWorkoutBlock block = new PlanWorkoutBlock(blockDic);
                // Blocks with no exercises are dropped entirely and never count toward
                // hasSpecialBlocks.
                if (block.getExercises().size() >= 1) {
                    this.blocks.add(block);

                    // Flag the workout once any block has a type or a summary
                    if (!this.hasSpecialBlocks) {
                        // Evaluated only while the flag is still false, so later blocks cannot
                        // clear it once it is set.
                        this.hasSpecialBlocks = block.getBlockType().length() > 0 ||
                                block.blockSummary().length() > 0;
                    }
                }
            }
        }

        if (dic.get("alternate_workouts") != null) {
            JSONArray alts = dic.getJSONArray("alternate_workouts");
            for (int i = 0; i < alts.size(); i++) {
                JSONObject alt = alts.getJSONObject(i);
                AlternateWorkout a = new AlternateWorkout(alt);
                this.alternateWorkouts.add(a);
            }
        }

        // Add an alternateWorkout based on the default_workout_id attribute
        if (this.alternateWorkouts.size() < 1 && dic.get("default_workout_id") != null) {
            // The initializer block runs after planWorkoutId has been read from "id", so the
            // synthetic alternate points back at this same workout and asks for its label to be
            // appended to the name.
            JSONObject dict = new JSONObject() {
                {
                    put("id", planWorkoutId);
                    put("append_to_name", true);
                }
            };
            // Uses the nested label object's "name". If that object has no name, the null is put,
            // and AlternateWorkout keeps its "" default.
            if (dic.getJSONObject("label") != null) {
                dict.put("label", dic.getJSONObject("label").getString("name"));
            }
            else {
                dict.put("label", "Alternate");
            }
            AlternateWorkout altWorkout = new AlternateWorkout(dict);
            this.alternateWorkouts.add(altWorkout);
        }
    }

    public Long getPlanWorkoutId() {
        return planWorkoutId;
    }

    public Long getPlanId() {
        return planId;
    }

    public Long getWeek() {
        return week;
    }

    public Long getDay() {
        return day;
    }

    public Long getDaySort() {
        return this.daySort;
    }

    public Long getTimeLimit() {
        return this.timeLimit;
    }

    public String getName() {
        return name;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getEntryType() {
        return entryType;
    }

    public String getScoreType() {
        return scoreType;
    }

    public List<PlanWorkoutBlock> getBlocks() {
        return blocks;
    }

    public ArrayList<AlternateWorkout> getAlternateWorkouts() {
        return this.alternateWorkouts;
    }

    /**
     * Issues a GET for "plan_workouts/<idOrSlug>" with the given cache policy; for example, 42
     * gives the path "plan_workouts/42". The promise resolves with the ApiResponse whose result is
     * the parsed PlanWorkout, or rejects with the transport error.
     */
    public static Promise show(final Object idOrSlug,
                               final Map<String, Object> params,
                               final Api.HTTPCachePolicy cachePolicy) {

        final DeferredObject<Api.ApiResponse, Throwable, Void> deferred = new DeferredObject<>();

        Map<String, Object> queryParams;
        // A null params map becomes an empty one. A supplied map is passed through as the same
        // object.
        if (params == null) {
            queryParams = new HashMap<String, Object>();
        } else {
            queryParams = params;
        }
        final String url = Api.getInstance().urlWithPath("plan_workouts/" + idOrSlug, null);

        Api.getInstance().get(url, queryParams, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    // The response body is cast straight to a JSONObject, so the endpoint must
                    // return a single object rather than an array.
                    JSONObject json = (JSONObject) response.getJson();
                    PlanWorkout workout = new PlanWorkout(json);
                    response.setResult(workout);
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }

    public Boolean getHasSpecialBlocks() {
        return this.hasSpecialBlocks;
    }

    /**
     * Takes the union of every block's exercise ids, dropping duplicates. The list order follows
     * the HashSet and is unspecified.
     */
    public List<Long> allExerciseIds() {
        Set<Long> idsSet = new HashSet<>();
        for (PlanWorkoutBlock block : this.blocks) {
            idsSet.addAll(block.allExerciseIds());
        }
        return new ArrayList<>(idsSet);
    }

    public PlanWorkoutBlockExercise exerciseWithId(Long exerciseId) {
        if (exerciseId == null) {
            return null;
        }
        // The cache is consulted before any scan, so repeated lookups of a found id cost one map
        // read.
        if (this.exerciseCache.containsKey(exerciseId)) {
            return this.exerciseCache.get(exerciseId);
        }

        for (PlanWorkoutBlock block : this.blocks) {
            for (PlanWorkoutBlockExercise exercise : block.getExercises()) {
                // Compares unboxed long values, because == on two Long objects tests identity and
                // fails outside the small cached range. The first match across blocks in order
                // wins.
                if (exercise.planExerciseId.longValue() == exerciseId.longValue()) {
                    this.exerciseCache.put(exerciseId, exercise);
                    return exercise;
                }
            }
        }

        return null;
    }

    /**
     * Passes the user down to every kept block. Blocks dropped during parsing are not touched.
     */
    public void recalculateWeightNumbersForUser(User user) {
        for (PlanWorkoutBlock block : this.blocks) {
            block.recalculateWeightNumbersForUser(user);
        }
    }

    /**
     * Describes one workout that can replace the parent. It is built from JSON or rebuilt from a
     * Parcel, and the two paths keep the same five fields.
     */
    public static class AlternateWorkout implements Serializable, Parcelable {

        protected Long    planWorkoutId;
        protected String  label;
        protected String  imageUrl;
        protected String  entryType;
        protected Boolean appendToName;

        /**
         * Reads fields in the exact order writeToParcel writes them: id, label, imageUrl,
         * entryType, appendToName.
         */
        protected AlternateWorkout(Parcel in) {
            this.planWorkoutId = 0L;
            this.label = "";
            this.imageUrl = "";
            this.entryType = "";
            this.appendToName = false;

            this.planWorkoutId = in.readLong();
            this.label = in.readString();
            this.imageUrl = in.readString();
            this.entryType = in.readString();
            // The boolean crosses the Parcel as an int, with 1 meaning true, matching
            // writeToParcel.
            this.appendToName = in.readInt() == 1;
        }

        public AlternateWorkout(JSONObject dic) {
            this.planWorkoutId = 0L;
            this.label = "";
            this.imageUrl = "";
            this.entryType = "";
            this.appendToName = false;

            // Each key overrides its default only when present, so no field is ever left null by
            // this constructor.
            if (dic.getLong("id") != null) { this.planWorkoutId = dic.getLong("id"); }
            if (dic.getString("label") != null) { this.label = dic.getString("label"); }
            if (dic.getString("image_url") != null) { this.imageUrl = dic.getString("image_url"); }
            if (dic.getString("entry_type") != null) { this.entryType = dic.getString("entry_type"); }
            if (dic.getBoolean("append_to_name") != null) {
                this.appendToName = dic.getBoolean("append_to_name");
            }
        }

        public Long getPlanWorkoutId() {
            return this.planWorkoutId;
        }

        public String getLabel() {
            return this.label;
        }

        public String getImageUrl() {
            return this.imageUrl;
        }

        public String getEntryType() {
            return this.entryType;
        }

        public Boolean getAppendToName() {
            return this.appendToName;
        }

        // Parcelable Section
        public static final Creator<AlternateWorkout> CREATOR = new Creator<AlternateWorkout>() {
            @Override
            public AlternateWorkout createFromParcel(Parcel in) {
                return new AlternateWorkout(in);
            }

            @Override
            public AlternateWorkout[] newArray(int size) {
                return new AlternateWorkout[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the Parcel constructor's read order exactly, or the
            // fields shift into each other.
            dest.writeLong(this.planWorkoutId);
            dest.writeString(this.label);
            dest.writeString(this.imageUrl);
            dest.writeString(this.entryType);
            // appendToName is never null, since both constructors default it to false, so the
            // unboxing here cannot hit a null.
            dest.writeInt(this.appendToName ? 1 : 0);
        }
    }
}
