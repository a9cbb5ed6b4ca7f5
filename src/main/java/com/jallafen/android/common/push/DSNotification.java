package com.jallafen.android.common.push;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The pushes of one type gathered into a single notification: their count and their messages,
 * newest first, one per line.
 */
public class DSNotification implements Serializable {

    protected List<DSInnerNotification> notifications = new ArrayList<>();

    public void addNotification(DSInnerNotification notification) {
        // Inserted at the front, so the list and the text run newest first.
        notifications.add(0, notification);
    }

    public int getNotificationCount() {
        return notifications.size();
    }

    public String getContentText() {
        StringBuilder text = new StringBuilder();
        for (DSInnerNotification notification : notifications) {
            if (text.length() > 0) text.append('\n');
            // A null message adds an empty line: "a", null, "b" give "a\n\nb".
            text.append(notification.getMessage() != null ? notification.getMessage() : "");
        }
        return text.toString();
    }
}
