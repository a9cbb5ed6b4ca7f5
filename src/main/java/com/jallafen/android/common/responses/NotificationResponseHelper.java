package com.jallafen.android.common.responses;

import com.jallafen.android.common.push.DSInnerNotification;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads push payloads.
 */
public class NotificationResponseHelper {

    /**
     * The push's "type", or "general" when it has none.
     */
    public static String getNotificationTypeForNotification(DSInnerNotification notification) {
        // Blank counts as missing: null, "" and "  " all give "general".
        return StringUtils.defaultIfBlank(notification.getType(), "general");
    }
}
