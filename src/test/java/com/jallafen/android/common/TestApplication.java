/*
 * Robolectric creates this Application before each test. Its onCreate clears a list of static
 * fields by reflection, starts a StandInServer on a port the OS picks, and puts its base URL in
 * the server.url system property, all before the app's own start-up runs. The reset has to come
 * before super.onCreate, so the start-up finds no state left from an earlier test. The property is
 * set first, so anything the start-up reads from it names the new server.
 */
package com.jallafen.android.common;

import com.jallafen.android.common.app.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import backend.StandInServer;

/**
 * Does the host's part before the app starts in each test: resets the app's singletons, which
 * Robolectric keeps from one test to the next, and points the app at a fresh stand-in server.
 */
public class TestApplication extends Application {

    /**
     * Each pair is a class name and a static field name. The class name is relative to
     * com.jallafen.android.common unless it starts with androidx. A class or field that cannot be
     * found makes onCreate throw, so each test would fail at start.
     */
    private static final String[][] SINGLETONS = {
            {"services.Api", "instance"}, {"services.Settings", "instance"}, {"services.Inbox", "instance"},
            {"services.Messenger", "instance"}, {"services.Cache", "instance"}, {"services.Debug", "instance"},
            {"services.Alarm", "instance"}, {"services.Video", "instance"}, {"services.Tracker", "instance"},
            {"models.User", "current"}, {"models.User", "restored"}, {"models.UserPlan", "userPlans"},
            {"caches.NotificationDataCache", "instance"}, {"caches.InProgressWorkoutFormCache", "instance"},
            {"caches.UserSettingsCache", "instance"}, {"receivers.NetworkReceiver", "sharedReceiver"},
            {"app.Application", "insets"}, {"app.Application", "mainActivity"},
            {"fragments.WebFragment", "preloadedWebViews"},
            // FileProvider keeps each authority's roots, from an earlier test's data directory.
            {"androidx.core.content.FileProvider", "sCache"},
    };

    /**
     * Static and package-private, so that AppTest and Launch can reach the current test's server.
     */
    static StandInServer server;

    @Override
    public void onCreate() {
        try {
            for (String[] singleton : SINGLETONS) {
                Field field = Class.forName(singleton[0].startsWith("androidx.") ? singleton[0] : "com.jallafen.android.common." + singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                Object value = field.get(null);
                // A collection or map is cleared in place, so even a final field that holds one is
                // emptied. A primitive boolean is set to false and any other non-final field to
                // null. A final field of any other kind is left as it is.
                if (value instanceof Collection) ((Collection<?>) value).clear();
                else if (value instanceof Map) ((Map<?, ?>) value).clear();
                else if (field.getType() == boolean.class) field.setBoolean(null, false);
                else if (!Modifier.isFinal(field.getModifiers())) field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // Port 0 lets the OS choose a free port, so the base URL is read back from the server
        // instead of being fixed.
        server = StandInServer.start(0);
        System.setProperty("server.url", server.baseUrl());
        super.onCreate();
    }
}
