package com.jallafen.android.common.push;

import java.io.Serializable;
import java.util.Map;

/**
 * One push, read from its data payload: "title", "message", "url" (opened on tap) and "type"
 * (pushes of one type are shown together).
 */
public class DSInnerNotification implements Serializable {

    protected String title;
    protected String message;
    protected String url;
    protected String type;

    /**
     * Each key missing from the data payload leaves its field null. Nothing is defaulted here; the
     * type falls back in NotificationResponseHelper.
     */
    public DSInnerNotification(Map<String, String> data) {
        title = data.get("title");
        message = data.get("message");
        url = data.get("url");
        type = data.get("type");
    }

    public String getTitle() { return title; }
    public String getMessage() { return message; }
    public String getUrl() { return url; }
    public String getType() { return type; }
}
