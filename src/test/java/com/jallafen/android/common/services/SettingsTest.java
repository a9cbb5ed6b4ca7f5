/*
 * Checks that Settings.load posts a settings-changed message and that tab 1 is named Exercises. It
 * then clears the Settings singleton while the server is stopped. The new instance has the same
 * tabs right away, and load still posts the message offline.
 */
package com.jallafen.android.common.services;

import static org.junit.Assert.assertEquals;

import com.jallafen.android.common.AppTest;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SettingsTest extends AppTest {

    private final List<String> messages = new ArrayList<>();
    private final Messenger.Observer observer = (key, payload) -> messages.add(key);

    @Test
    public void loadAnnouncesTheSettingsWhichOutliveARestartAndTheNetwork() throws ReflectiveOperationException {
        // Registered before load so the message is not missed.
        Messenger.getInstance().register("services::settings::data::changed", observer);
        Settings.getInstance().load();
        waitUntil("the change message", () -> !messages.isEmpty());
        assertEquals("Exercises", Settings.getInstance().getTabs().get(1).getName());

        // A new process reads the last copy at once, and offline load() still announces it.
        server.stop();
        Field instance = Settings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance field makes the next getInstance build Settings afresh, as
        // a new process would.
        instance.set(null, null);
        assertEquals("Exercises", Settings.getInstance().getTabs().get(1).getName());
        // Cleared so that the wait below sees only the message from the offline load.
        messages.clear();
        Settings.getInstance().load();
        waitUntil("the change message offline", () -> !messages.isEmpty());
    }
}
