/*
 * Muscle group parsed from API JSON, plus one static request that loads the listed muscle groups.
 * index wraps Api's callback in a jdeferred Deferred: an error rejects it with the Throwable,
 * success sets the parsed list as the response's result and resolves with the response.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * A muscle group the exercise library is grouped by (Exercise.getPrimaryMuscleGroupId).
 */
public class MuscleGroup implements Serializable {

    /**
     * The defaults stay when the JSON lacks id or common_name, so the getters never return null.
     */
    protected Long muscleGroupId = 0L;
    protected String commonName = "";

    public MuscleGroup(JSONObject json) {
        if (json.getLong("id") != null) this.muscleGroupId = json.getLong("id");
        if (json.getString("common_name") != null) this.commonName = json.getString("common_name");
    }

    public Long getMuscleGroupId() {
        return muscleGroupId;
    }

    public String getCommonName() {
        return commonName;
    }

    /**
     * GET muscle_groups; the result is the list.
     */
    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("muscle_groups", null);
        // params and cachePolicy go straight to Api.get, so the caller decides whether a cached
        // reply may be used.
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                    return;
                }

                response.setResult(Api.jsonArrayToList((JSONArray) response.getJson(), MuscleGroup.class));
                deferred.resolve(response);
            }
        });

        return deferred.promise();
    }
}
