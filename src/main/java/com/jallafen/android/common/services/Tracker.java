package com.jallafen.android.common.services;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends analytics events to the server with POST tracking {event, properties}.
 */
public class Tracker {

    private static Tracker instance;

    public static synchronized Tracker getInstance() {
        if (instance == null) {
            instance = new Tracker();
        }

        return instance;
    }

    /**
     * The callback may be null when the caller does not care about the outcome.
     */
    public void track(String event, HashMap<String, Object> params, final Api.ApiResolvedCallback callback) {
        // The body is {event, properties}, with params placed as given.
        Map<String, Object> body = new HashMap<>();
        body.put("event", event);
        body.put("properties", params);

        // The wrapper lets callers pass a null callback. Errors and responses reach a given
        // callback unchanged.
        Api.getInstance().post(Api.getInstance().urlWithPath("tracking", null), body, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (callback != null) {
                    callback.onResolved(error, response);
                }
            }
        });
    }
}
