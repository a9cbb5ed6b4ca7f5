/*
 * Checks that the signed-in user outlives a simulated restart: restart clears User's static state,
 * and the user is read back with the same email and token. The test then shows that logout
 * announces the identity change. After another restart there is no current user and no cached
 * reply for the favorites URL.
 */
package com.jallafen.android.common.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.jallafen.android.common.AppTest;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Messenger;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class UserTest extends AppTest {

    private final List<String> messages = new ArrayList<>();
    /**
     * Records every message key it receives, so the test can wait for a given key.
     */
    private final Messenger.Observer observer = (key, payload) -> messages.add(key);

    @Test
    public void currentUserOutlivesARestartUntilSignOut() throws ReflectiveOperationException {
        signIn();
        User user = User.currentUser();
        restart();
        User restored = User.currentUser();
        // A different object with the same email and token shows the user was rebuilt from stored
        // data, not kept in memory.
        assertNotSame(user, restored);
        assertEquals(EMAIL, restored.getEmail());
        assertEquals(user.getAuthToken(), restored.getAuthToken());

        // The restored token still signs requests; signing out forgets the user and the cached replies.
        String url = Api.getInstance().urlWithPath("favorites", null);
        List<Throwable> errors = new ArrayList<>();
        // Ignore sends the request to the server, so a null error comes from the server's answer
        // to the restored token.
        Api.getInstance().get(url, null, Api.HTTPCachePolicy.Ignore, (error, response) -> errors.add(error));
        waitUntil("favorites", () -> !errors.isEmpty());
        assertNull(errors.get(0));
        // Registered before logout so the identity message cannot go out before anyone is
        // listening.
        Messenger.getInstance().register(User.MESSAGE_IDENTITY_CHANGED, observer);
        User.logout();
        waitUntil("the identity message", () -> messages.contains(User.MESSAGE_IDENTITY_CHANGED));
        restart();
        assertNull(User.currentUser());
        assertNull(Api.getInstance().get(url, null));
    }

    /** Forgets the in-memory user as a new process would, as TestApplication does. */
    private static void restart() throws ReflectiveOperationException {
        for (String name : new String[]{"current", "restored"}) {
            java.lang.reflect.Field field = User.class.getDeclaredField(name);
            field.setAccessible(true);
            // Field.set with null on a primitive field throws IllegalArgumentException, so boolean
            // fields are reset to false and the rest to null.
            field.set(null, field.getType() == boolean.class ? false : null);
        }
    }
}
