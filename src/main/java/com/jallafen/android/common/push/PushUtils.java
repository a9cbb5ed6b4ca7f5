/*
 * Sends this device's messaging token to the server for the current user. It skips the request
 * when the same user and token pair was already stored in preferences. The pair is stored only
 * after a successful POST, so any failure is retried on the next call.
 */
package com.jallafen.android.common.push;

import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.StaticPrefs;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers this device's push token for the signed-in user.
 */
public class PushUtils {

    /**
     * Preference key whose value is the last "userId:token" pair that the server accepted.
     */
    private static final String PREFS_KEY_REGISTERED = "PushRegistration";

    /**
     * POST push_registrations {token, platform} unless this token is already registered for this
     * user.
     */
    public static void checkPushRegistration() {
        User user = User.currentUser();
        String token = FirebaseMessaging.getInstance().getToken();
        // Without a signed-in user or a token there is nothing to register, and nothing is stored.
        if (user == null || token == null) {
            return;
        }

        // Pairing user id with token means a new sign-in or a rotated token forces a new POST;
        // user 42 with token "abc" gives "42:abc".
        final String registration = user.getUserId() + ":" + token;
        if (registration.equals(StaticPrefs.getString(PREFS_KEY_REGISTERED, null))) {
            return;
        }

        Map<String, Object> body = new HashMap<>();
        body.put("token", token);
        body.put("platform", "android");

        Api.getInstance().post(Api.getInstance().urlWithPath("push_registrations", null), body, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                // Stored only on success, so a failed request leaves the old value and the next
                // call posts again.
                if (error == null) {
                    StaticPrefs.putString(PREFS_KEY_REGISTERED, registration);
                }
            }
        });
    }
}
