/*
 * Represents one exercise from the API as parsed from a JSON object, plus static calls that fetch
 * the exercise list or a single exercise through the Api singleton. The constructor copies each
 * known key over a non-null default, so apart from measurementFields every getter returns a value
 * even when the JSON omits the key. index and show wrap Api callbacks in jdeferred promises,
 * resolving with the ApiResponse whose result has been set to parsed Exercise objects, or
 * rejecting with the request error. exerciseSummary and getLink derive display text and a web
 * address from the parsed fields.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.fuzz.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class Exercise implements Serializable {

    /**
     * Numeric ids and counts default to 0 when the JSON lacks them.
     */
    protected Long exerciseId = 0L;
    protected Long primaryMuscleGroupId = 0L;
    protected Long difficultyLevelId = 0L;
    protected Long trainerId = 0L;

    protected Integer rank = 0;
    protected Integer ratingsCount = 0;
    protected Integer averageRepTime = 0;
    protected Integer scoringDifficulty = 0;
    protected Integer mechanicsTypeId = 0;
    protected Integer rating = 0;

    /**
     * Text fields default to empty strings, except the stream aspect ratio, which defaults to
     * "1:1".
     */
    protected String name = "";
    protected String exerciseDescription = "";
    protected String difficultyLevel = "";
    protected String pace = "";
    protected String met = "";
    protected String otherNames = "";
    protected String thumbnail = "";
    protected String cardioDistanceMetric = "";
    protected String videoEmbedUrl = "";
    protected String streamUrl = "";
    protected String streamAspectRatio = "1:1";
    protected String metricType = "";
    protected String slug = "";
    protected String defaultNotes = "";

    /**
     * Each list defaults to empty and is replaced by a fresh list only when its key is present;
     * getters hand out these lists themselves, so a caller's change alters the exercise.
     */
    protected List<String> muscleGroups = new ArrayList<String>();
    protected List<String> types = new ArrayList<String>();
    protected List<String> tips = new ArrayList<String>();
    protected List<String> steps = new ArrayList<String>();
    protected List<String> variations = new ArrayList<String>();

    /**
     * Stays null when the JSON has no measurement_fields array, so callers must check it before
     * use.
     */
    protected UserMeasurementFields measurementFields;

    public Exercise(JSONObject jsonExercise) {

        // Each value is read once for the null test and again to store it, so an absent or null
        // key leaves the default in place.
        if (jsonExercise.getLong("id") != null) this.exerciseId = jsonExercise.getLong("id");
        if (jsonExercise.getLong("primary_muscle_group_id") != null)
            this.primaryMuscleGroupId = jsonExercise.getLong("primary_muscle_group_id");
        if (jsonExercise.getLong("difficulty_level_id") != null)
            this.difficultyLevelId = jsonExercise.getLong("difficulty_level_id");
        if (jsonExercise.getLong("trainer_id") != null)
            this.trainerId = jsonExercise.getLong("trainer_id");

        // Integer fields follow the same rule; a value is stored only after its null check passes.
        if (jsonExercise.getInteger("rank") != null) this.rank = jsonExercise.getInteger("rank");
        if (jsonExercise.getInteger("ratings_count") != null)
            this.ratingsCount = jsonExercise.getInteger("ratings_count");
        if (jsonExercise.getInteger("average_rep_time") != null)
            this.averageRepTime = jsonExercise.getInteger("average_rep_time");
        if (jsonExercise.getInteger("scoring_difficulty") != null)
            this.scoringDifficulty = jsonExercise.getInteger("scoring_difficulty");
        if (jsonExercise.getInteger("mechanics_type_id") != null)
            this.mechanicsTypeId = jsonExercise.getInteger("mechanics_type_id");
        if (jsonExercise.getInteger("rating") != null)
            this.rating = jsonExercise.getInteger("rating");

        if (jsonExercise.getString("name") != null)
            this.name = jsonExercise.getString("name");
        if (jsonExercise.getString("description") != null)
            this.exerciseDescription = jsonExercise.getString("description");
        if (jsonExercise.getString("difficulty_level") != null)
            this.difficultyLevel = jsonExercise.getString("difficulty_level");
        if (jsonExercise.getString("pace") != null)
            this.pace = jsonExercise.getString("pace");
        if (jsonExercise.getString("met") != null)
            this.met = jsonExercise.getString("met");
        if (jsonExercise.getString("other_names") != null)
            this.otherNames = jsonExercise.getString("other_names");
        if (jsonExercise.getString("thumbnail") != null)
            this.thumbnail = jsonExercise.getString("thumbnail");
        if (jsonExercise.getString("cardio_distance_metric") != null)
            this.cardioDistanceMetric = jsonExercise.getString("cardio_distance_metric");
        if (jsonExercise.getString("video_embed_url") != null)
            this.videoEmbedUrl = jsonExercise.getString("video_embed_url");
        // Checked after video_embed_url, so when both keys exist video_html_url wins and is what
        // getVideoEmbedUrl returns.
        if (jsonExercise.getString("video_html_url") != null)
            this.videoEmbedUrl = jsonExercise.getString("video_html_url");
        if (jsonExercise.getString("stream_url") != null)
            this.streamUrl = jsonExercise.getString("stream_url");
        if (jsonExercise.getString("stream_aspect_ratio") != null)
            this.streamAspectRatio = jsonExercise.getString("stream_aspect_ratio");
        if (jsonExercise.getString("metric_type") != null)
            this.metricType = jsonExercise.getString("metric_type");
        // The slug comes from cached_slug; show accepts such a slug in place of the numeric id.
        if (jsonExercise.getString("cached_slug") != null)
            this.slug = jsonExercise.getString("cached_slug");
        if (jsonExercise.getString("default_notes") != null)
            this.defaultNotes = jsonExercise.getString("default_notes");

        // Presence is tested with getString, then the value is read as an array and copied element
        // by element as strings; the same steps repeat for types, tips, steps and variations.
        if (jsonExercise.getString("muscle_groups") != null) {

            this.muscleGroups = new ArrayList<String>();
            JSONArray jsonMuscleGroups = jsonExercise.getJSONArray("muscle_groups");

            for (int i = 0; i < jsonMuscleGroups.size(); i++) {

                String muscleGroup = jsonMuscleGroups.getString(i);
                this.muscleGroups.add(muscleGroup);
            }
        }

        if (jsonExercise.getString("types") != null) {

            this.types = new ArrayList<String>();
            JSONArray jsonTypes = jsonExercise.getJSONArray("types");

            for (int i = 0; i < jsonTypes.size(); i++) {

                String type = jsonTypes.getString(i);
                this.types.add(type);
            }
        }

        if (jsonExercise.getString("tips") != null) {

            this.tips = new ArrayList<String>();
            JSONArray jsonTips = jsonExercise.getJSONArray("tips");

            for (int i = 0; i < jsonTips.size(); i++) {

                String tip = jsonTips.getString(i);
                this.tips.add(tip);
            }
        }

        if (jsonExercise.getString("steps") != null) {

            this.steps = new ArrayList<String>();
            JSONArray jsonSteps = jsonExercise.getJSONArray("steps");

            for (int i = 0; i < jsonSteps.size(); i++) {

                String step = jsonSteps.getString(i);
                this.steps.add(step);
            }
        }

        if (jsonExercise.getString("variations") != null) {

            this.variations = new ArrayList<String>();
            JSONArray jsonVariations = jsonExercise.getJSONArray("variations");

            for (int i = 0; i < jsonVariations.size(); i++) {

                String variation = jsonVariations.getString(i);
                this.variations.add(variation);
            }
        }

        // Built only when the array exists.
        if (jsonExercise.getJSONArray("measurement_fields") != null)
            measurementFields = new UserMeasurementFields(jsonExercise.getJSONArray("measurement_fields"));
    }

    public Long getExerciseId() {
        return exerciseId;
    }

    public Long getPrimaryMuscleGroupId() {
        return primaryMuscleGroupId;
    }

    public Long getDifficultyLevelId() {
        return difficultyLevelId;
    }

    public Long getTrainerId() {
        return trainerId;
    }

    public Integer getRank() {
        return rank;
    }

    public Integer getRatingsCount() {
        return ratingsCount;
    }

    public Integer getAverageRepTime() {
        return averageRepTime;
    }

    public Integer getScoringDifficulty() {
        return scoringDifficulty;
    }

    public Integer getMechanicsTypeId() {
        return mechanicsTypeId;
    }

    public Integer getRating() {
        return rating;
    }

    public String getName() {
        return name;
    }

    public String getExerciseDescription() {
        return exerciseDescription;
    }

    public String getDifficultyLevel() {
        return difficultyLevel;
    }

    public String getPace() {
        return pace;
    }

    public String getMet() {
        return met;
    }

    public String getOtherNames() {
        return otherNames;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getCardioDistanceMetric() {
        return cardioDistanceMetric;
    }

    public String getVideoEmbedUrl() {
        return videoEmbedUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getStreamAspectRatio() {
        return streamAspectRatio;
    }

    public String getMetricType() {
        return metricType;
    }

    public String getSlug() {
        return slug;
    }

    public String getDefaultNotes() {
        return defaultNotes;
    }

    public List<String> getMuscleGroups() {
        return muscleGroups;
    }

    public List<String> getTypes() {
        return types;
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getSteps() {
        return steps;
    }

    public List<String> getVariations() {
        return variations;
    }

    public UserMeasurementFields getMeasurementFields() {
        return measurementFields;
    }

    /**
     * Joins the configured web base URL with the numeric id, e.g. id 42 gives the base followed by
     * "/exercises/42"; a missing id yields "/exercises/0".
     */
    public String getLink() {

        return Settings.webBaseUrl() + "/exercises/" + exerciseId;
    }

    /**
     * Sends GET to the exercises path with the given cache policy; the JSON array is mapped to a
     * List of Exercise and stored as the response result before resolving.
     */
    public static Promise index(final Map<String, ?> params, Api.HTTPCachePolicy cachePolicy) {

        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("exercises", null);

        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {

            public void onResolved(Throwable error, Api.ApiResponse response) {

                if (error != null) {
                    deferred.reject(error);
                } else {

                    List<Exercise> exercises = Api.jsonArrayToList((JSONArray) response.getJson(), Exercise.class);
                    response.setResult(exercises);
                    // Callers read the list from the response result, since the promise resolves
                    // with the whole response.
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Accepts either a numeric id or a slug, appended as the last path segment; a null params map
     * is replaced with an empty one before the request.
     */
    public static Promise show(final Object exerciseIdOrSlug, Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {

        final Deferred deferred = new DeferredObject();

        if (params == null) params = new HashMap<String, Object>();

        String url = Api.getInstance().urlWithPath("exercises/" + exerciseIdOrSlug, null);

        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {

            public void onResolved(Throwable error, Api.ApiResponse response) {

                if (error != null) {
                    deferred.reject(error);
                } else {

                    // The response body is taken as a single JSON object and parsed into one
                    // Exercise as the result.
                    JSONObject jsonExercise = (JSONObject) response.getJson();
                    Exercise exercise = new Exercise(jsonExercise);
                    response.setResult(exercise);
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }


    /**
     * Lists the exercise types in order followed by the difficulty level, joined with " / ", e.g.
     * types Strength and Compound with level Beginner give "Strength / Compound / Beginner". An
     * empty difficulty level still adds an entry at the end.
     */
    public String exerciseSummary(){

        List<String> summaryItems = new ArrayList<>();
        summaryItems.addAll(types);
        summaryItems.add(difficultyLevel);
        return StringUtils.join(summaryItems, " / ");
    }
}
