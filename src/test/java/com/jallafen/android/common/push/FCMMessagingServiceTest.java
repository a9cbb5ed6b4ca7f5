/*
 * Tests FCMMessagingService: two pushes become one notification whose count and big text hold both
 * messages. Tapping it hands its intent to MainActivity, which opens the screen for the latest
 * push's URL. Once the push_notifications setting is off, a new push leaves the notification as it
 * was. The settings must load before the first push and be saved off before the last one.
 */
package com.jallafen.android.common.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.jallafen.android.common.AppTest;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.fragments.groups.GroupsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

public class FCMMessagingServiceTest extends AppTest {

    @Test
    public void pushesAreShownGroupedAndTheTapOpensTheirScreen() {
        signIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The pushes are sent only after the user settings have loaded and a fragment is on
        // screen, since the settings decide whether pushes are shown.
        waitUntil("the push setting", () -> UserSettingsCache.getSharedInstance().hasData() && currentFragment(main.get()) != null);
        FCMMessagingService service = Robolectric.setupService(FCMMessagingService.class);
        service.onMessageReceived(new RemoteMessage(Map.of("title", "Coach", "message", "Well done", "url", "wtcom://messages", "type", "message")));
        service.onMessageReceived(new RemoteMessage(Map.of("title", "Coach", "message", "Join us", "url", "wtcom://groups", "type", "message")));

        NotificationManager manager = (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(0);
        // Both pushes share notification id 0, and number counts them: 2.
        assertEquals(2, shown.number);
        // The big text puts the newest message first, one message per line.
        assertEquals("Join us\nWell done", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        main.newIntent(tap);
        waitUntil("the groups screen", () -> currentFragment(main.get()) instanceof GroupsFragment);

        UserSettingsCache.getSharedInstance().save(Map.of("push_notifications", false));
        waitUntil("the push setting off", () -> !UserSettingsCache.getSharedInstance().getData().isPush_notifications());
        service.onMessageReceived(new RemoteMessage(Map.of("message", "Not shown")));
        // Once the setting is off, the notification still equals the earlier one.
        assertEquals(shown, shadowOf(manager).getNotification(0));
    }
}
