package com.jallafen.android.common.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Cache;
import com.jallafen.android.common.services.Messenger;

import java.io.Serializable;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * A user as served by the API. The signed-in user is kept across restarts as its JSON in
 * SharedPreferences; its auth_token goes with every API call. Signing in or out triggers
 * "services::user::identity::changed", any change of the current user's data
 * "services::user::data::changed".
 */
public class User implements Serializable {

    public static final String MESSAGE_IDENTITY_CHANGED = "services::user::identity::changed";
    public static final String MESSAGE_DATA_CHANGED = "services::user::data::changed";

    /**
     * The private prefs file "User" holds, under "currentUser", the signed-in user's JSON, token
     * included.
     */
    private static final String PREFS_NAME = "User";
    private static final String PREFS_KEY_CURRENT = "currentUser";

    protected Long userId = 0L;
    protected String email = "";
    protected String name = "";
    /**
     * No default, so it stays null when the JSON has no auth_token.
     */
    protected String authToken;
    protected String imageUrl = "";
    protected Boolean isTrainer = false;
    protected boolean usesMetric = false;

    /**
     * The JSON this user was built from, kept to persist the current user.
     */
    protected String json;

    public User(JSONObject data) {
        if (data.getLong("id") != null) this.userId = data.getLong("id");
        if (data.getString("email") != null) this.email = data.getString("email");
        if (data.getString("name") != null) this.name = data.getString("name");
        if (data.getString("auth_token") != null) this.authToken = data.getString("auth_token");
        if (data.getString("image_url") != null) this.imageUrl = data.getString("image_url");
        if (data.getBoolean("is_trainer") != null) this.isTrainer = data.getBoolean("is_trainer");
        if (data.getBoolean("uses_metric") != null) this.usesMetric = data.getBoolean("uses_metric");
        // Serialized from the whole object, including any auth_token, so the saved user can be
        // rebuilt with its token.
        this.json = data.toJSONString();
    }


    /*
     * === Current user
     */

    private static User current;
    /**
     * Tells "not loaded yet" apart from signed out, since current is null in both cases. The prefs
     * are read at most once.
     */
    private static boolean restored;

    /**
     * Null when signed out. Called from OkHttp threads too (Api's interceptor).
     */
    public static synchronized User currentUser() {
        if (!restored) {
            restored = true;
            String saved = preferences().getString(PREFS_KEY_CURRENT, null);
            if (saved != null) {
                // The saved string is the json field written by setCurrentUser.
                current = new User(JSON.parseObject(saved));
            }
        }

        return current;
    }

    /**
     * Signs out: forgets the user and the responses cached for them. Does nothing when signed out.
     */
    public static void logout() {
        if (currentUser() == null) {
            return;
        }

        // Cleared before setCurrentUser sends its messages, so nothing reacting to them finds the
        // previous user's cached responses.
        Cache.getInstance().clear();
        setCurrentUser(null);
    }

    private static void setCurrentUser(User user) {
        boolean identityChanged;
        synchronized (User.class) {
            // A sign-in, a sign-out or another id counts as a new identity. A refresh of the same
            // id sends only the data message.
            identityChanged = current == null || user == null || !current.userId.equals(user.userId);
            current = user;
            restored = true;
            // A null value removes the key. apply writes in the background, while the user in
            // memory changes at once.
            preferences().edit().putString(PREFS_KEY_CURRENT, user == null ? null : user.json).apply();
        }

        // The messages go out after the lock is left, so handlers never run while User.class is
        // held.
        if (identityChanged) {
            Messenger.getInstance().trigger(MESSAGE_IDENTITY_CHANGED);
        }
        Messenger.getInstance().trigger(MESSAGE_DATA_CHANGED);
    }

    private static SharedPreferences preferences() {
        return Application.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }


    /*
     * === Requests
     */

    /**
     * POST users/sign_in {email, password}; on success the returned user becomes the current one.
     */
    public static Promise login(JSONObject credentials) {
        return signIn("users/sign_in", credentials);
    }

    /**
     * POST users {user: {email, password, first_name, last_name}}; signs the new user in.
     */
    public static Promise register(JSONObject user) {
        return signIn("users", user);
    }

    private static Promise signIn(String path, JSONObject body) {
        final Deferred deferred = new DeferredObject();

        Api.getInstance().post(Api.getInstance().urlWithPath(path, null), body, new Api.ApiResolvedCallback() {
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                    return;
                }

                User user = new User((JSONObject) response.getJson());
                // Set before resolving, so handlers of the promise already see the new current
                // user.
                setCurrentUser(user);
                response.setResult(user);
                deferred.resolve(response);
            }
        });

        return deferred.promise();
    }

    /**
     * POST users/password {email}; resolves with the response, whose JSON holds "success".
     */
    public static Promise recover(String email) {
        final Deferred deferred = new DeferredObject();

        JSONObject body = new JSONObject();
        body.put("email", email);

        Api.getInstance().post(Api.getInstance().urlWithPath("users/password", null), body, new Api.ApiResolvedCallback() {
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

    /**
     * Reloads the current user from GET users/me and keeps the result; the token is kept when the
     * reply has none.
     */
    public static void refreshCurrent() {
        // Compared by reference below, so any setCurrentUser in between, even for the same id,
        // drops this reply.
        final User before = currentUser();
        if (before == null) {
            return;
        }

        String url = Api.getInstance().urlWithPath("users/me", null);
        Api.getInstance().get(url, null, Api.HTTPCachePolicy.Ignore, new Api.ApiResolvedCallback() {
            public void onResolved(Throwable error, Api.ApiResponse response) {
                // A sign-out or another sign-in while the request ran wins over its result.
                if (error != null || currentUser() != before) {
                    return;
                }

                JSONObject data = (JSONObject) response.getJson();
                // Copied into the JSON before the User is built, so the persisted copy keeps the
                // token too.
                if (data.getString("auth_token") == null) {
                    data.put("auth_token", before.authToken);
                }
                setCurrentUser(new User(data));
            }
        });
    }

    /**
     * GET users/{id}; the result is the User. A null params map sends no query.
     */
    public static Promise show(Long userId, Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();

        // userId is joined into the path as text, so 7 gives "users/7".
        String url = Api.getInstance().urlWithPath("users/" + userId, null);
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                    return;
                }

                response.setResult(new User((JSONObject) response.getJson()));
                deferred.resolve(response);
            }
        });

        return deferred.promise();
    }

    /**
     * DELETE progress_photos/{id}.
     */
    public static Promise deletePhoto(Long progressPhotoId, Map<String, Object> params) {
        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("progress_photos/" + progressPhotoId, null);
        Api.getInstance().delete(url, params, new Api.ApiResolvedCallback() {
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


    /*
     * === Getters
     */

    public Long getUserId() { return userId; }

    public String getEmail() { return email; }

    public String getName() { return name; }

    /**
     * Set for the signed-in user only; other users come without a token.
     */
    public String getAuthToken() { return authToken; }

    public String getImageUrl() { return imageUrl; }

    /**
     * Both flags default to false and are only overwritten with non-null values, so neither getter
     * returns null.
     */
    public Boolean getIsTrainer() { return isTrainer; }

    public Boolean getUsesMetric() { return usesMetric; }
}
