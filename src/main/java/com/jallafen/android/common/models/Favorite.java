/*
 * Favourite record parsed from API JSON plus three static requests against the "favorites"
 * endpoint: list, create and delete. Each request wraps Api's callback in a jdeferred Deferred: an
 * error rejects the promise with the Throwable, otherwise it resolves with the response, whose
 * result is set to the parsed Favorite or list where there is one. Fields keep their defaults when
 * a key is missing.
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
 * A favourite exercise or workout of the signed-in user: its own id, and the id and type of the
 * favourited item.
 */
public class Favorite implements Serializable {

    /**
     * 0 and "" stand for "not set", so an empty favourite has id 0 rather than null.
     */
    protected Long favoriteId = 0L;
    protected Long favoriteableId = 0L;
    protected String favoriteableType = "";

    /**
     * An empty favourite, e.g. a placeholder while the create request runs.
     */
    public Favorite() {
    }

    public Favorite(JSONObject json) {
        // A missing or null value leaves the field's default untouched.
        if (json.getLong("id") != null) this.favoriteId = json.getLong("id");
        if (json.getLong("favoriteable_id") != null) this.favoriteableId = json.getLong("favoriteable_id");
        if (json.getString("favoriteable_type") != null) this.favoriteableType = json.getString("favoriteable_type");
    }

    public Long getFavoriteId() {
        return favoriteId;
    }

    public Long getFavoriteableId() {
        return favoriteableId;
    }

    /**
     * GET favorites, e.g. with {type: "exercise", fetch_all: true}; the result is the list.
     */
    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("favorites", null);
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                    return;
                }

                // Callers receive the whole ApiResponse, with the parsed list set as its result.
                response.setResult(Api.jsonArrayToList((JSONArray) response.getJson(), Favorite.class));
                deferred.resolve(response);
            }
        });

        return deferred.promise();
    }

    /**
     * POST favorites {favorite_type, favorite_id}; the result is the new Favorite.
     */
    public static Promise create(Map<String, Object> params) {
        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("favorites", null);
        Api.getInstance().post(url, params, new Api.ApiResolvedCallback() {
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                    return;
                }

                // The body is read as a single JSON object; its id is the one to pass later to
                // delete.
                response.setResult(new Favorite((JSONObject) response.getJson()));
                deferred.resolve(response);
            }
        });

        return deferred.promise();
    }

    /**
     * DELETE favorites/{id}.
     */
    public static Promise delete(Long favoriteId) {
        final Deferred deferred = new DeferredObject();

        // The id goes into the path and no params are sent; success resolves with the bare
        // response and no parsed result.
        String url = Api.getInstance().urlWithPath("favorites/" + favoriteId, null);
        Api.getInstance().delete(url, null, new Api.ApiResolvedCallback() {
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                    return;
                }

                deferred.resolve(response);
            }
        });

        return deferred.promise();
    }
}
