/*
 * Wraps one event action's id, name and url, and builds a key-to-action map from an actions JSON
 * object, filling in id and name from each key when the JSON omits them.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.text.WordUtils;

public class EventAction implements Serializable {

    protected String actionId = "";
    protected String name = "";
    /**
     * Holds the action's "url" value; null when absent.
     */
    protected String data;

    public EventAction(JSONObject jsonAction) {

        if (jsonAction.getString("id") != null) this.actionId = jsonAction.getString("id");
        if (jsonAction.getString("name") != null) this.name = jsonAction.getString("name");
        if (jsonAction.getString("url") != null) this.data = jsonAction.getString("url");
    }

    public String getActionId() {
        return actionId;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    /**
     * Example: key "move" with an empty object gives id "move" and name "Move"; key "skip" gives
     * name "Skip". A null entry is treated as an empty object, and a name or id already in the
     * JSON is kept.
     */
    public static Map<String, EventAction> entitiesWithJson(JSONObject jsonActions) {

        Map<String, EventAction> actions = new HashMap<String, EventAction>();

        for (String key : jsonActions.keySet()) {

            JSONObject jsonObj = jsonActions.getJSONObject(key);

            if (jsonObj == null) jsonObj = new JSONObject();
            if (jsonObj.getString("id") == null) jsonObj.put("id", key);
            if (jsonObj.getString("name") == null && key.equals("move")) jsonObj.put("name", "Move");
            if (jsonObj.getString("name") == null && key.equals("delete")) jsonObj.put("name", "Delete");
            if (jsonObj.getString("name") == null) jsonObj.put("name", WordUtils.capitalize(key));

            actions.put(key, new EventAction(jsonObj));
        }

        return actions;
    }
}
