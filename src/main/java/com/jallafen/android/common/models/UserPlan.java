package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A plan the user started. The signed-in user's plans are kept (refresh()) so that a logged plan
 * workout can be linked to its user plan synchronously.
 */
public class UserPlan implements Serializable {

    protected long userPlanId;
    protected Long planId = 0L;
    protected Boolean isActive = false;
    protected Plan plan;
    protected List<Long> planWorkoutIds = new ArrayList<>();

    public UserPlan(JSONObject json) {
        // Absent keys keep the defaults: userPlanId 0, planId 0, inactive, no plan and no plan
        // workouts.
        if (json.getLong("id") != null) this.userPlanId = json.getLong("id");
        if (json.getLong("plan_id") != null) this.planId = json.getLong("plan_id");
        if (json.getBoolean("is_active") != null) this.isActive = json.getBoolean("is_active");
        if (json.getJSONObject("plan") != null) this.plan = new Plan(json.getJSONObject("plan"));
        if (json.getJSONArray("plan_workout_ids") != null) {
            this.planWorkoutIds = json.getJSONArray("plan_workout_ids").toJavaList(Long.class);
        }
    }

    public long getUserPlanId() {
        return userPlanId;
    }

    public Boolean getIsActive() {
        return isActive;
    }


    /*
     * === The signed-in user's plans
     */

    private static List<UserPlan> userPlans = new ArrayList<>();

    /**
     * Reloads the kept plans from GET user_plans (the cached copy when offline); signed out, they
     * are dropped.
     */
    public static void refresh() {
        // Signed out, the list is emptied at once, so no lookup can match another user's plans.
        if (User.currentUser() == null) {
            userPlans = new ArrayList<>();
            return;
        }

        String url = Api.getInstance().urlWithPath("user_plans", null);
        Api.getInstance().get(url, null, Api.HTTPCachePolicy.PriorityFresh, new Api.ApiResolvedCallback() {
            public void onResolved(Throwable error, Api.ApiResponse response) {
                // On an error or a non-array reply the previous list stays. A new list replaces
                // the old one whole rather than being edited.
                if (error == null && response.getJson() instanceof JSONArray) {
                    userPlans = Api.jsonArrayToList((JSONArray) response.getJson(), UserPlan.class);
                }
            }
        });
    }

    /**
     * The kept user plan holding that plan workout, an active one first; null when none does.
     */
    public static UserPlan userPlanForPlanWorkoutId(long planWorkoutId) {
        UserPlan result = null;
        for (UserPlan userPlan : userPlans) {
            // The first match is kept until an active match turns up, and the first active one
            // wins. E.g. inactive A, active B and active C all holding the id give B.
            if (userPlan.planWorkoutIds.contains(planWorkoutId) && (result == null || userPlan.isActive)) {
                result = userPlan;
                if (userPlan.isActive) break;
            }
        }
        return result;
    }
}
