package com.jallafen.android.common.caches;

import com.jallafen.android.common.push.DSNotification;

import java.util.HashMap;
import java.util.Map;

/**
 * The pushes received so far, gathered per notification type, so one notification can show them
 * all with their count.
 */
public class NotificationDataCache {

    private static NotificationDataCache instance;

    public static synchronized NotificationDataCache getSharedInstance() {
        if (instance == null) {
            instance = new NotificationDataCache();
        }

        return instance;
    }

    private final Map<String, DSNotification> data = new HashMap<>();

    public synchronized Map<String, DSNotification> getData() {
        // A copy, so callers can iterate it without holding the lock.
        return new HashMap<>(data);
    }

    public synchronized void put(String type, DSNotification notification) {
        // One push kept per type; a later one replaces the earlier.
        data.put(type, notification);
    }
}
