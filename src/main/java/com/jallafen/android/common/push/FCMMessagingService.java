/*
 * Turns an incoming push message into a system notification, but only once user settings are
 * loaded and push notifications are enabled. onMessageReceived wraps the message data in a
 * DSInnerNotification and hands it to sendNotification. sendNotification builds a notification
 * that opens MainActivity with the message URL as an extra. It also merges the message into the
 * per-type DSNotification held in NotificationDataCache, and uses that aggregate's count and
 * combined text for the notification it shows.
 */
package com.jallafen.android.common.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.NotificationDataCache;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.responses.NotificationResponseHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMMessagingService";

    private static final String NOTIFICATION_CHANNEL_ID = "com.example.fitclub.FCMMessagingService";

    /**
     * Set again on every sendNotification call, so it only ever holds the manager fetched for the
     * latest message.
     */
    private NotificationManager mManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Drops the message when settings have not been loaded yet or when the user has turned
        // push notifications off, so nothing is shown or stored in NotificationDataCache.
        if (!UserSettingsCache.getSharedInstance().hasData()) {
            return;
        }

        if (!UserSettingsCache.getSharedInstance().getData().isPush_notifications()) {
            return;
        }

        Log.d(TAG, "Message Data: " + remoteMessage.getData());

        sendNotification(new DSInnerNotification(remoteMessage.getData()));

    }

    private void sendNotification(DSInnerNotification innerNotification) {

        Context context = Application.getInstance();

        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26 on; creating the same channel id on every message does
        // not reset settings the user has changed for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "All Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("All Notifications");
            mManager.createNotificationChannel(channel);
        }

        Intent buildIntent = new Intent(context, MainActivity.class);
        buildIntent.setAction(Intent.ACTION_MAIN);
        buildIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        buildIntent.putExtra("notificationUrl", innerNotification.getUrl());

        // Masking keeps the low 28 bits of the clock, which gives a non-negative int request code
        // that differs per message, so a new pending intent does not overwrite the URL extra of an
        // earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                (int) (System.currentTimeMillis() & 0xfffffff),
                buildIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.status_bar_icon)
                        .setContentText(innerNotification.getMessage())
                        .setContentTitle(innerNotification.getTitle())
                        .setAutoCancel(true)
                        .setChannelId(NOTIFICATION_CHANNEL_ID)
                        .setContentIntent(pendingIntent);

        String notificationType = NotificationResponseHelper.getNotificationTypeForNotification(innerNotification);
        DSNotification notification = NotificationDataCache.getSharedInstance().getData().get(notificationType);
        if (notification == null) {
            notification = new DSNotification();
        }

        // The message is added before the put and before the count is read, so the count and text
        // shown already include this message.
        notification.addNotification(innerNotification);

        NotificationDataCache.getSharedInstance().put(notificationType, notification);

        int count = notification.getNotificationCount();
        String text = notification.getContentText();

        notificationBuilder.setNumber(count).setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        // The fixed id 0 makes each new push replace the one already shown, and the notification
        // displays the aggregate for the latest message's type.
        mManager.notify(0, notificationBuilder.build());

    }

}
