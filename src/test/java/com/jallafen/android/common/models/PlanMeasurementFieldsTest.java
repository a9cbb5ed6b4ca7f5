/*
 * Unit test of how PlanMeasurementFields reads a JSON array of fields, each with an id, a name and
 * a list of values. It covers range strings, blank strings, plain numbers, indexes past the end
 * and fields with no values.
 */
package com.jallafen.android.common.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

public class PlanMeasurementFieldsTest {

    @Test
    public void parsesRangesBlanksAndDropsEmptyFields() {
        PlanMeasurementFields fields = new PlanMeasurementFields(JSON.parseArray(
                "[{\"id\":\"reps\",\"name\":\"Reps\",\"value\":[\"8-12\",\"\",10]},"
                        + "{\"id\":\"time\",\"name\":\"Time\",\"value\":[]},"
                        + "{\"id\":\"weight\",\"name\":\"Weight\",\"value\":[\"45.5\",50]}]"));

        // "8-12" gives its lower bound 8, the blank "" gives 0 and the number 10 passes through
        // unchanged.
        assertEquals(8.0, fields.valueForFieldId("reps", 0), 0);
        assertEquals(0.0, fields.valueForFieldId("reps", 1), 0);
        assertEquals(10.0, fields.valueForFieldId("reps", 2), 0);
        assertEquals(45.5, fields.valueForFieldId("weight", 0), 0);
        // Index 5 is past weight's two values, so the lookup gives 0 instead of throwing.
        assertEquals(0.0, fields.valueForFieldId("weight", 5), 0);
        // time has an empty value list, so it is dropped and field returns null.
        assertNull(fields.field("time"));
        // The set count is the value count of the last kept field.
        assertEquals(Integer.valueOf(2), fields.getSets());
    }
}
