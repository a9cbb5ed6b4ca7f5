package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * The gym a workout was logged at; Serializable because UserWorkout holds it.
 */
public class Gym implements Serializable {

    protected Long gymId = 0L;
    protected String name = "";

    /**
     * Absent keys keep the id 0 and the name "".
     */
    public Gym(JSONObject json) {
        if (json.getLong("id") != null) this.gymId = json.getLong("id");
        if (json.getString("name") != null) this.name = json.getString("name");
    }
}
