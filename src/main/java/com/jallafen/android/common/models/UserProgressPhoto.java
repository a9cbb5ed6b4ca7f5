/*
 * Turns one progress-photo JSON object into fields, keeping a field's default whenever its key is
 * absent or null. Missing id, URL and time fall back to 0, "" and the epoch start, while the
 * caption stays null. Only the caption can be changed after parsing.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;

import org.joda.time.DateTime;

import java.io.Serializable;

/**
 * A progress photo of the user, with its caption; updated_at arrives in epoch seconds.
 */
public class UserProgressPhoto implements Serializable {

    protected Long progressPhotoId = 0L;
    protected String progressUrl = "";
    protected String caption;
    protected DateTime updatedAt = new DateTime(0);

    public UserProgressPhoto(JSONObject json) {
        if (json.getLong("id") != null) this.progressPhotoId = json.getLong("id");
        if (json.getString("progress_url") != null) this.progressUrl = json.getString("progress_url");
        if (json.getString("caption") != null) this.caption = json.getString("caption");
        // DateTime takes milliseconds, so the seconds are scaled by 1000; for example, 1500
        // seconds becomes 1,500,000 ms.
        if (json.getLong("updated_at") != null) this.updatedAt = new DateTime(json.getLong("updated_at") * 1000);
    }

    public Long getProgressPhotoId() {
        return progressPhotoId;
    }

    public String getProgressUrl() {
        return progressUrl;
    }

    /**
     * Null when the photo has no caption.
     */
    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }
}
