package com.jallafen.android.common.caches;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Cache;
import com.jallafen.android.common.services.Settings;

import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * The signed-in user's settings from GET user_settings. The copy cached by the last run is read at
 * once, also in a fresh process started for a push; load() refreshes it and save() changes it.
 */
public class UserSettingsCache {

    public static class UserSettings {
        protected boolean pushNotifications;
        protected boolean usesMetric;

        public UserSettings(JSONObject json) {
            // A missing or null key reads as false.
            pushNotifications = Boolean.TRUE.equals(json.getBoolean("push_notifications"));
            usesMetric = Boolean.TRUE.equals(json.getBoolean("uses_metric"));
        }

        public boolean isPush_notifications() { return pushNotifications; }

        public boolean isUses_metric() { return usesMetric; }
    }

    private static UserSettingsCache instance;

    public static synchronized UserSettingsCache getSharedInstance() {
        if (instance == null) {
            instance = new UserSettingsCache();
        }

        return instance;
    }

    private UserSettings data;

    /**
     * Starts resolved, so the first save is sent at once.
     */
    private Promise lastSave = new DeferredObject().resolve(null);

    private UserSettingsCache() {
        JSON cached = Cache.getInstance().getJson(url());
        // A cached copy is ignored while nobody is signed in.
        if (cached instanceof JSONObject && User.currentUser() != null) {
            data = new UserSettings((JSONObject) cached);
        }
    }

    /**
     * Same as Api.urlWithPath("user_settings", null), usable off the main thread.
     */
    private static String url() {
        return Settings.apiBaseUrl() + "/user_settings";
    }

    public synchronized boolean hasData() {
        return data != null;
    }

    /**
     * Null until loaded.
     */
    public synchronized UserSettings getData() {
        return data;
    }

    private synchronized void setData(UserSettings data) {
        this.data = data;
    }

    /**
     * Reloads the settings when signed in; signed out, they are dropped.
     */
    public void load() {
        if (User.currentUser() == null) {
            setData(null);
            return;
        }

        Api.getInstance().get(url(), null, Api.HTTPCachePolicy.PriorityFresh, new Api.ApiResolvedCallback() {
            public void onResolved(Throwable error, Api.ApiResponse response) {
                // On an error or a reply that is not an object, the settings loaded before are
                // kept.
                if (error == null && response.getJson() instanceof JSONObject) {
                    setData(new UserSettings((JSONObject) response.getJson()));
                }
            }
        });
    }

    /**
     * PUT user_settings with the changed keys, e.g. {push_notifications: false} or
     * {uses_metric: true}; the result is the saved UserSettings. A unit change also reloads the
     * current user, whose uses_metric drives the displayed units.
     */
    public synchronized Promise save(final Map<String, Object> changes) {
        final Deferred deferred = new DeferredObject();

        // Each PUT is sent once the one before it is answered, so replies come back in the order
        // the server saved them and the last one holds every change.
        lastSave.always(new AlwaysCallback() {
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                Api.getInstance().put(url(), changes, new Api.ApiResolvedCallback() {
                    public void onResolved(Throwable error, Api.ApiResponse response) {
                        if (error != null) {
                            // A failed save still ends its promise, so the next queued save is
                            // sent.
                            deferred.reject(error);
                            return;
                        }

                        // Also replaces the cached GET copy, which a fresh process reads first.
                        Cache.getInstance().putJson(url(), response.getJson(), null);
                        UserSettings settings = new UserSettings((JSONObject) response.getJson());
                        setData(settings);
                        if (changes.containsKey("uses_metric")) {
                            User.refreshCurrent();
                        }
                        response.setResult(settings);
                        deferred.resolve(response);
                    }
                });
            }
        });
        // Replaced while holding the lock, so saves queue in the order save() was called.
        lastSave = deferred.promise();

        return lastSave;
    }
}
