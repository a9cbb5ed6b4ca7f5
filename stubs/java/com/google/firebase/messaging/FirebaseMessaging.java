// Stand-in for Firebase Cloud Messaging: hands out this install's push token.
package com.google.firebase.messaging;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    /** Made once per process; there is no messaging backend to issue one. */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the token directly. Firebase's getToken returns a Task<String> that completes with
     * it.
     */
    public String getToken() {
        return token;
    }
}
