/*
 * Group parsed from API JSON; each field changes only for a non-null value, so getName and
 * getImageUrl never return null.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * A group of the groups list; name and image URL default to "".
 */
public class Group implements Serializable {

    /**
     * Stays 0 when the JSON has no id.
     */
    protected Long groupId = 0L;
    protected String name = "";
    protected String imageUrl = "";

    public Group(JSONObject json) {
        if (json.getLong("id") != null) this.groupId = json.getLong("id");
        if (json.getString("name") != null) this.name = json.getString("name");
        if (json.getString("image_url") != null) this.imageUrl = json.getString("image_url");
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
