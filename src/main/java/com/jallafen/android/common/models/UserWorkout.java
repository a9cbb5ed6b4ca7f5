/*
 * Models one logged workout: the constructor fills the fields from a fastjson object, keeps
 * defaults for missing keys, and builds nested UserWorkoutBlock and Gym objects. The static index,
 * show, update and create methods send requests through the Api singleton and turn its callback
 * into a jdeferred promise that resolves with the ApiResponse, whose result holds the parsed
 * model. Update and create parse the write response only for its id, then chain a show call with
 * all_fields and the cache ignored. The instance methods add up counts across the blocks.
 * Reflective get and set reach fields by name.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.fuzz.android.util.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Most fields have non-null defaults, so a workout built from sparse JSON can still be read
 * without null checks. The exceptions are workoutPlanId, planWorkoutId, gymId, scoreValueOne,
 * scoreValueTwo, scoreType and gym, which stay null when the JSON lacks them.
 */
public class UserWorkout implements Serializable {

    private static final String TAG = UserWorkout.class.getSimpleName();

    // Properties

    protected Boolean prCalories = false;
    /**
     * The pr flags default to false and change only when the matching pr_* key is present and not
     * null.
     */
    protected Boolean prTime = false;
    protected Boolean prWeight = false;
    protected Boolean prDistance = false;
    protected Boolean prPoints = false;
    protected Boolean isFavorite = false;
    protected Boolean hasSpecialBlocks = false;
    protected Boolean isRx = false;
    /**
     * Stays 0 until an "id" key is parsed, and getLink, update and create all build their paths
     * from it.
     */
    protected Long userWorkoutId = 0L;
    protected Long userId = 0L;
    /**
     * Null here means no plan is linked, unlike the counters, which default to 0.
     */
    protected Long workoutPlanId = null;
    protected Long planWorkoutId = null;
    protected Long totalTime = 0L;
    protected Double totalWeight = 0d;
    protected Double totalDistance = 0d;
    protected Long totalCalories = 0L;
    protected Long totalPoints = 0L;
    protected Long rankTime = 0L;
    protected Long rankWeight = 0L;
    protected Long rankDistance = 0L;
    protected Long rankCalories = 0L;
    protected Long rankPoints = 0L;
    protected Long gymId = null;
    /**
     * -1 marks "no mood": Mood.fromInt returns null for it, because only 0 to 4 are mapped.
     */
    protected Long mood = -1L;
    protected Long timeLimit = 0L;
    protected String name = "";
    protected String notes = "";
    /**
     * Defaults to "block" when the JSON has no entry_type.
     */
    protected String entryType = "block";
    protected String imageUrl = "";
    protected String timeZone = "";
    protected String instructions = "";
    /**
     * The epoch-zero instants act as placeholders until the matching timestamp key is parsed.
     */
    protected LocalDate workoutDate = new LocalDate(0);
    protected DateTime loggedAt = new DateTime(0);
    protected DateTime createdAt = new DateTime(0);
    protected DateTime updatedAt = new DateTime(0);
    /**
     * Holds user ids parsed from the "buddys" array, and setBuddys replaces the whole list.
     */
    protected ArrayList<Long> buddys = new ArrayList<>();
    protected ArrayList<UserWorkoutBlock> blocks = new ArrayList<>();
    /**
     * These three score fields have no default, so they are null when the JSON lacks them.
     */
    protected Double scoreValueOne;
    protected Double scoreValueTwo;
    protected String scoreType;
    protected Gym gym;

    // Enums

    public enum Mood {
    	/**
    	 * Each constant's number matches a value stored in the mood field.
    	 */
    	REALLY_BAD(0), POOR(1), AVERAGE(2), PRETTY_GREAT(3), ABSOLUTELY_AWESOME(4);

    	/**
    	 * Set by the constructor, but fromInt maps numbers with its own switch, so both must
    	 * change together.
    	 */
    	private final int mNumber;

    	private Mood(int number) {
    		this.mNumber = number;
    	}

    	/**
    	 * Splits the constant name at underscores, passes each part through capitalizeFirstLetter
    	 * and adds a space after each part, so the result always ends in a trailing space.
    	 * PRETTY_GREAT yields two parts, each followed by a space.
    	 */
    	public String description() {
    		String result = "";

    		for (String part : this.name().split("_")) {
    			result += StringUtils.capitalizeFirstLetter(part) + " ";
    		}

    		return result;
    	}

    	/**
    	 * Any number outside 0 to 4, including the default mood of -1, returns null, so callers
    	 * must check before using the result.
    	 */
    	public static Mood fromInt(int number) {
    		switch(number) {
    		case 0: return REALLY_BAD;
    		case 1: return POOR;
    		case 2: return AVERAGE;
    		case 3: return PRETTY_GREAT;
    		case 4: return ABSOLUTELY_AWESOME;
    		}

    		return null;
    	}

        /**
         * Copies values() element by element into a new array, in declaration order from
         * REALLY_BAD to ABSOLUTELY_AWESOME.
         */
        public static Mood[] adapterValues() {
            Mood[] moodArray = new Mood[Mood.values().length];

            for(int i = 0; i < Mood.values().length; i++) {
                moodArray[i] = Mood.values()[i];
            }

            return moodArray;
        }
    }

    // Constructor (from json data)

    public UserWorkout(final JSONObject data) {
    	if (data.getBoolean("pr_calories") != null) this.prCalories = data.getBoolean("pr_calories");
    	if (data.getBoolean("pr_time") != null) this.prTime = data.getBoolean("pr_time");
    	if (data.getBoolean("pr_weight") != null) this.prWeight = data.getBoolean("pr_weight");
    	if (data.getBoolean("pr_distance") != null) this.prDistance = data.getBoolean("pr_distance");
    	if (data.getBoolean("pr_points") != null) this.prPoints = data.getBoolean("pr_points");
    	if (data.getBoolean("favorite") != null) this.isFavorite = data.getBoolean("favorite");
    	if (data.getBoolean("rx") != null) this.isRx = data.getBoolean("rx");
    	if (data.getLong("id") != null) this.userWorkoutId = data.getLong("id");
    	if (data.getLong("user_id") != null) this.userId = data.getLong("user_id");
    	if (data.getLong("workout_plan_id") != null) this.workoutPlanId = data.getLong("workout_plan_id");
    	if (data.getLong("plan_workout_id") != null) this.planWorkoutId = data.getLong("plan_workout_id");
    	if (data.getLong("total_workout_time") != null) this.totalTime = data.getLong("total_workout_time");
    	if (data.getDouble("total_weight") != null) this.totalWeight = data.getDouble("total_weight");
    	if (data.getDouble("total_distance") != null) this.totalDistance = data.getDouble("total_distance");
    	if (data.getLong("total_calories") != null) this.totalCalories = data.getLong("total_calories");
    	if (data.getLong("total_points") != null) this.totalPoints = data.getLong("total_points");
    	if (data.getLong("rank_time") != null) this.rankTime = data.getLong("rank_time");
    	if (data.getLong("rank_weight") != null) this.rankWeight = data.getLong("rank_weight");
    	if (data.getLong("rank_distance") != null) this.rankDistance = data.getLong("rank_distance");
    	if (data.getLong("rank_calories") != null) this.rankCalories = data.getLong("rank_calories");
    	if (data.getLong("rank_points") != null) this.rankPoints = data.getLong("rank_points");
    	if (data.getLong("gym_id") != null) this.gymId = data.getLong("gym_id");
    	if (data.getLong("mood") != null) this.mood = data.getLong("mood");
    	if (data.getLong("time_limit") != null) this.timeLimit = data.getLong("time_limit");
        // Unlike the counters, the score values stay null when their keys are absent.
        if (data.getDouble("score_value") != null) this.scoreValueOne = data.getDouble("score_value");
        if (data.getDouble("score_value_two") != null) this.scoreValueTwo = data.getDouble("score_value_two");
    	if (data.getString("name") != null) this.name = data.getString("name");
    	if (data.getString("notes") != null) this.notes = data.getString("notes");
    	if (data.getString("entry_type") != null) this.entryType = data.getString("entry_type");
        if (data.getString("score_type") != null) this.scoreType = data.getString("score_type");
    	if (data.getString("image_url") != null) this.imageUrl = data.getString("image_url");
    	if (data.getString("time_zone") != null) this.timeZone = data.getString("time_zone");
    	if (data.getString("instructions") != null) this.instructions = data.getString("instructions");
    	// The timestamps are in seconds and are multiplied by 1000 for Joda's milliseconds.
    	// workout_date is read in UTC so the calendar day does not shift with the device zone. For
    	// example, 86400 becomes 86400000 ms, the second UTC day after the epoch.
    	if (data.getLong("workout_date") != null) {
            Long timeStamp = data.getLong("workout_date");
            if (timeStamp != null) { workoutDate = new LocalDate(timeStamp * 1000, DateTimeZone.UTC); }
        }
    	if (data.getLong("logged_at") != null) {
            Long timeStamp = data.getLong("logged_at");
            // Unlike workoutDate, these DateTimes use the default time zone.
            if (timeStamp != null) { loggedAt = new DateTime(timeStamp * 1000); }
        }
    	if (data.getLong("created_at") != null) {
            Long timeStamp = data.getLong("created_at");
            if (timeStamp != null) { createdAt = new DateTime(timeStamp * 1000); }
        }
    	if (data.getLong("updated_at") != null) {
            Long timeStamp = data.getLong("updated_at");
            if (timeStamp != null) { updatedAt = new DateTime(timeStamp * 1000); }
        }

        // Buddys

        if (data.getJSONArray("buddys") != null) {
            final JSONArray buddysArray = data.getJSONArray("buddys");

            for(int i = 0; i < buddysArray.size(); i++) {
                Object anObject = buddysArray.get(i);

                if (anObject instanceof Long || anObject instanceof Integer) {
                    buddys.add(Long.valueOf("" + anObject));
                }
            }
        }

    	// Blocks

        if (data.get("blocks") != null) {
            final JSONArray blocksArray = data.getJSONArray("blocks");

            for(int i = 0; i < blocksArray.size(); i++) {
                final JSONObject blockData = blocksArray.getJSONObject(i);
                final UserWorkoutBlock aBlock = new UserWorkoutBlock(blockData);

                blocks.add(aBlock);

                // Special Blocks?

                if (!hasSpecialBlocks) {
                    hasSpecialBlocks = aBlock.getBlockType().length() > 0 || aBlock.blockSummary().length() > 0;
                }
            }
        }

        // Gym

        if (data.getJSONObject("gym") != null) {
            gym = new Gym(data.getJSONObject("gym"));
        }
    }

    // Getter

    public Object get(final String propertyName) {
        Object result = null;

        try {
            final Field aField = this.getClass().getDeclaredField(propertyName);

            aField.setAccessible(true);

            result = aField.get(this);
        } catch(final Exception e) {}

        return result;
    }

    // Setter

    public Boolean set(final String propertyName, final Object propertyValue) {
        Boolean result = false;

        try {
            // Writes through commons-lang FieldUtils with forced access. A missing field or a
            // value of the wrong type throws, which is swallowed and reported as false.
            FieldUtils.writeField(this, propertyName, propertyValue, true);

            result = true;
        } catch(final Exception e) {}

        return result;
    }

    // Getter

    public Boolean getFavorite() {
        return isFavorite;
    }

    /**
     * True when at least one parsed block has a non-empty type or summary, as set by the
     * constructor.
     */
    public Boolean getHasSpecialBlocks() {
        return hasSpecialBlocks;
    }

    public Boolean getRx() {
        return isRx;
    }

    public Long getUserWorkoutId() { return userWorkoutId; }

    public Long getUserId() {
        return userId;
    }

    public Long getWorkoutPlanId() {
        return workoutPlanId;
    }

    public Long getPlanWorkoutId() {
        return planWorkoutId;
    }

    public Long getGymId() {
        return gymId;
    }

    public void setGymId(final Long gymId) {
        this.gymId = gymId;
    }

    public Long getMood() {
        return mood;
    }

    public Long getTimeLimit() {
        return timeLimit;
    }

    public Double getScoreValueOne() { return scoreValueOne; }

    public Double getScoreValueTwo() { return scoreValueTwo; }

    public void setMood(final Long mood) {
        this.mood = mood;
    }

    public Long getTotalTime() {
        return totalTime;
    }

    public Double getTotalWeight() {
        return totalWeight;
    }

    public Double getTotalDistance() {
        return totalDistance;
    }

    public Long getTotalCalories() {
        return totalCalories;
    }

    public Long getTotalPoints() {
        return totalPoints;
    }

    public String getName() {
        return name;
    }

    public String getNotes() {
        return notes;
    }

    public String getEntryType() {
        return entryType;
    }

    public String getScoreType() { return scoreType; }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setNotes(final String notes) {
        this.notes = notes;
    }

    public LocalDate getWorkoutDate() {
        return workoutDate;
    }

    public DateTime getLoggedAt() {
        return loggedAt;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    public ArrayList<Long> getBuddys() {
        return buddys;
    }

    public void setBuddys(final ArrayList<Long> buddys) {
        this.buddys = buddys;
    }

    public ArrayList<UserWorkoutBlock> getBlocks() {
        return blocks;
    }

    public Gym getGym() {
        return gym;
    }

    /**
     * Joins the web base URL with the id, so a workout that was never parsed from JSON links to
     * /workouts/0.
     */
    public String getLink() {
        return Settings.webBaseUrl() + "/workouts/" + userWorkoutId;
    }

    /**
     * The formatter is fixed to UTC to match how workoutDate was parsed, and formatString follows
     * Joda pattern syntax.
     */
    public String formatWorkoutDate(final String formatString) {
        final DateTimeFormatter formatter = DateTimeFormat.forPattern(formatString).withZoneUTC();
        return formatter.print(workoutDate);
    }

    // Index (Class method)

    public static Promise index(final Map<String, Object> params, final Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();
        final String url = Api.getInstance().urlWithPath("workouts", null);

        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            public void onResolved(final Throwable error, final Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    final JSONArray data = (JSONArray) response.getJson();
                    response.setResult(Api.jsonArrayToList(data, UserWorkout.class));
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }

    // Show (Class method)

    public static Promise show(final Long workoutId, final Map<String, Object> params, final Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();
        final Map<String, Object> myParams = params != null ? params : new HashMap<String, Object>();
        final String url = Api.getInstance().urlWithPath("workouts/" + workoutId, null);

        Api.getInstance().get(url, myParams, cachePolicy, new Api.ApiResolvedCallback() {
            public void onResolved(final Throwable error, final Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    final JSONObject data = (JSONObject) response.getJson();
                    response.setResult(new UserWorkout(data));
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }

    // Update (Class method)

    public static Promise update(final Long workoutId, final Map<String, Object> updateAttribs) {
        final Deferred deferred = new DeferredObject();
        final String url = Api.getInstance().urlWithPath("workouts/" + workoutId, null);

        Api.getInstance().put(url, updateAttribs, new Api.ApiResolvedCallback() {
            public void onResolved(final Throwable error, final Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    JSONObject data = (JSONObject) response.getJson();
                    UserWorkout workout = new UserWorkout(data);
                    // The all_fields flag is sent as a query parameter to show, and the Ignore
                    // policy keeps a cached copy from being returned right after the write.
                    Map<String, Object> params = new HashMap<>();
                    params.put("all_fields", true);

                    show(workout.getUserWorkoutId(), params, Api.HTTPCachePolicy.Ignore).done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            deferred.resolve(result);
                        }

                    }).fail(new FailCallback() {
                        @Override
                        public void onFail(Object rejection) {
                            deferred.reject(rejection);
                        }
                    });
                }
            }
        });

        return deferred.promise();
    }

    // Create (Class method)

    public static Promise create(final Map<String, Object> createAttribs) {
        final Deferred deferred = new DeferredObject();
        final String url = Api.getInstance().urlWithPath("workouts", null);

        Api.getInstance().post(url, createAttribs, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    JSONObject data = (JSONObject) response.getJson();
                    UserWorkout workout = new UserWorkout(data);
                    Map<String, Object> params = new HashMap<>();
                    params.put("all_fields", true);

                    show(workout.getUserWorkoutId(), params, Api.HTTPCachePolicy.Ignore).done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            deferred.resolve(result);
                        }

                    }).fail(new FailCallback() {
                        @Override
                        public void onFail(Object rejection) {
                            deferred.reject(rejection);
                        }
                    });
                }
            }
        });

        return deferred.promise();
    }

    // Instance methods

    public List<Long> allExerciseIds() {
        final HashSet<Long> result = new HashSet<Long>();

        for (final UserWorkoutBlock aBlock : blocks) {
            result.addAll(aBlock.allExerciseIds());
        }

        return new ArrayList<Long>(result);
    }

    /**
     * Sums each block's set count and returns 0 when there are no blocks.
     */
    public Integer totalNumberOfSets() {
        Integer result = 0;

        for (final UserWorkoutBlock aBlock : blocks) {
            result += aBlock.totalNumberOfSets();
        }

        return result;
    }

    /**
     * Sums each block's rep count in the same way as totalNumberOfSets.
     */
    public Integer totalNumberOfReps() {
        Integer result = 0;

        for (final UserWorkoutBlock aBlock : blocks) {
            result += aBlock.totalNumberOfReps();
        }

        return result;
    }

    /**
     * Starts with the UTC workout date and appends counts only when one is positive. With 3 sets
     * and 1 rep this gives "<date> - 3 sets, 1 rep". With 0 sets and 12 reps it gives "<date> - 12
     * reps", and with both zero it gives the date alone.
     */
    public String workoutSummary() {
        final Integer totalSets = totalNumberOfSets();
        final Integer totalReps = totalNumberOfReps();
        String result = formatWorkoutDate("EEEE, MMMM d, yyyy");

        if (totalSets > 0 || totalReps > 0) {
            result += " - ";
        } else {
            return result;
        }

        if (totalSets > 0) {
            result += totalSets + " " + (totalSets == 1 ? "set" : "sets");
        }

        if (totalSets > 0 && totalReps > 0) {
            result += ", ";
        }

        if (totalReps > 0) {
            result += totalReps + " " + (totalReps == 1 ? "rep" : "reps");
        }

        return result;
    }
}
