/*
 * Checks how set summaries and distance fields turn stored values into the signed-in user's units.
 * It uses one form twice, first for the default user and then after logging in as a metric user.
 * It also checks a set built from JSON that names its own distance unit.
 */
package com.jallafen.android.common.formstrategies;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTest;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;

import org.junit.Test;

public class MetricConversionStrategyTest extends AppTest {

    @Test
    public void setSummariesShowStoredPoundsAndFeetInTheUsersUnits() {
        signIn();
        UserWorkoutBlockExerciseSetForm form = new UserWorkoutBlockExerciseSetForm();
        form.setValueForFieldId(10.0, "reps");
        form.setValueForFieldId(100.0, "weight");
        form.setValueForFieldId(90.0, "time");
        form.setValueForFieldId(5280.0, "distance");
        // Values read back as stored: 90 shows as 1:30, so time is in seconds, and 5280 shows as 1
        // mi, so distance is held in feet.
        assertEquals("10.0 x 100 lbs x 1:30 x 1 mi", form.setSummary());

        JSONObject credentials = new JSONObject();
        credentials.put("email", "coach@example.com");
        credentials.put("password", "coach123");
        User.login(credentials);
        waitUntil("the metric user", () -> User.currentUser().getUsesMetric());
        // Same form for the metric user: 100 lbs × 0.4536 ≈ 45.4 kg, and 5280 ft ≈ 1.61 km.
        assertEquals("10.0 x 45.4 kg x 1:30 x 1.61 km", form.setSummary());
        form.switchCurrentDistanceUnitType();
        assertEquals("1609.34 m", form.displayDistanceValue() + " " + form.displayDistanceUnit());
        // After the unit switch the distance shows as 1609.34 m. Parsing "1,000" metres back gives
        // 1000 / 0.3048 ≈ 3280.84 feet, so the thousands separator is accepted.
        assertEquals(3280.84, form.extractFromDisplayDistance("1,000"), 0.01);

        UserWorkoutBlockExerciseSet set = new UserWorkoutBlockExerciseSet(JSON.parseObject(
                "{distance_measurement: 'yards', measurement_fields: [{id: 'weight', value: '100'}, {id: 'distance', value: 300}]}"));
        // A distance_measurement of yards makes 300 read as 300 × 0.9144 = 91.44 m, while the
        // weight string "100" still converts from pounds.
        assertEquals("45.4 kg x 91.44 m", set.setSummary());
    }
}
