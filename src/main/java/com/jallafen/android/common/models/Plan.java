/*
 * Plan parsed from API JSON, plus show, which loads one plan by id or slug. Every field is filled
 * only for a non-null JSON value, so otherwise the defaults of 0, "" and an empty list remain and
 * no getter returns null. show rejects its promise with Api's error, or resolves with the response
 * whose result is the new Plan.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * A workout plan; strings default to "", the length to 0 and the training days to an empty list.
 */
public class Plan implements Serializable {

    protected Long planId = 0L;
    protected String name = "";
    protected String smallPlanImage = "";
    protected String shareImageUrl = "";
    protected String difficultyLevel = "";
    /**
     * Stays 0 when the key is absent, which a caller cannot tell apart from a real length of zero.
     */
    protected Integer recommendedLength = 0;
    /**
     * Elements are kept as the raw JSON values, untyped; getDays returns this same list, so a
     * caller that changes it changes the Plan.
     */
    protected ArrayList<Object> days = new ArrayList<>();

    public Plan(JSONObject json) {
        if (json.getLong("id") != null) this.planId = json.getLong("id");
        if (json.getString("name") != null) this.name = json.getString("name");
        if (json.getString("small_plan_image") != null) this.smallPlanImage = json.getString("small_plan_image");
        if (json.getString("share_image_url") != null) this.shareImageUrl = json.getString("share_image_url");
        if (json.getString("difficulty_level") != null) this.difficultyLevel = json.getString("difficulty_level");
        if (json.getInteger("recommended_length") != null) this.recommendedLength = json.getInteger("recommended_length");
        // A missing days array and an empty one both leave the list empty.
        if (json.getJSONArray("days") != null) this.days.addAll(json.getJSONArray("days"));
    }

    public String getName() {
        return name;
    }

    public String getSmallPlanImage() {
        return smallPlanImage;
    }

    public String getShareImageUrl() {
        return shareImageUrl;
    }

    public String getDifficultyLevel() {
        return difficultyLevel;
    }

    /**
     * In days.
     */
    public Integer getRecommendedLength() {
        return recommendedLength;
    }

    /**
     * The training days of a week; its size is the number of workouts per week.
     */
    public ArrayList<Object> getDays() {
        return days;
    }

    /**
     * GET plans/{idOrSlug}, e.g. with {exclude_workouts: true}; the result is the Plan.
     */
    public static Promise show(Object planIdOrSlug, Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();

        // planIdOrSlug is turned into text by concatenation, so a Long id and a slug string both
        // work, e.g. plans/42 or plans/some-slug.
        String url = Api.getInstance().urlWithPath("plans/" + planIdOrSlug, null);
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                    return;
                }

                response.setResult(new Plan((JSONObject) response.getJson()));
                deferred.resolve(response);
            }
        });

        return deferred.promise();
    }
}
