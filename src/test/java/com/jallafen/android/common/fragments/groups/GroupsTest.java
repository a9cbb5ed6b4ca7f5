/*
 * UI tests for the groups screen, run against the test server's data. The first test opens the
 * screen and checks that the list shows two groups in order. The second test adds 14 groups to the
 * server's `db` before the activity starts. It then scrolls far enough that rows are bound again,
 * and checks that the group with an empty `image_url` ends up with no drawable. The `row` helper
 * searches only the list's attached children, so it finds a group only while its row is laid out.
 */
package com.jallafen.android.common.fragments.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTest;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.Test;

import java.util.Arrays;

public class GroupsTest extends AppTest {

    @Test
    public void groupsListsTheUsersGroups() {
        MainActivity activity = startMain();
        GroupsFragment groups = open(activity, "wtcom://groups");
        RecyclerView list = groups.getView().findViewById(R.id.listView);
        // The condition needs exactly two attached rows, so the asserts below can read the names
        // by child index.
        waitUntil("the groups", () -> list.getChildCount() == 2);
        assertEquals("Morning Runners", ((TextView) list.getChildAt(0).findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("Strength Club", ((TextView) list.getChildAt(1).findViewById(R.id.nameTextView)).getText().toString());
    }

    @Test
    public void aRowScrolledToAGroupWithoutAnImageShowsNone() throws IllegalAccessException {
        // Reads the server's private `db` object through reflection (`forceAccess` true) and
        // changes its `groups` array in place. This happens before `startMain`, so the added
        // groups already exist when the screen is opened.
        JSONArray groups = ((JSONObject) FieldUtils.readField(server, "db", true)).getJSONArray("groups");
        // Borrows the first stored group's image URL, so the added groups have an image the rows
        // can load.
        String image = groups.getJSONObject(0).getString("image_url");
        // Ids 3 to 16 add 14 groups, all with member 1. Ids 3 to 15 reuse the image; only id 16
        // gets an empty URL.
        for (int i = 3; i <= 16; i++) {
            JSONObject group = new JSONObject();
            group.put("id", i);
            group.put("name", "Group " + i);
            group.put("image_url", i < 16 ? image : "");
            group.put("user_ids", new JSONArray(Arrays.asList(1)));
            groups.add(group);
        }
        MainActivity activity = startMain();
        RecyclerView list = open(activity, "wtcom://groups").getView().findViewById(R.id.listView);
        // Waits until the third row has shown its image, so image loading has run for rows that
        // will later be scrolled away and reused.
        waitUntil("the first rows' images", () -> list.getChildCount() > 2
                && ((ImageView) list.getChildAt(2).findViewById(R.id.groupImageView)).getDrawable() != null);
        // Twenty scrolls of 100 px move the list 2000 px down, so early rows leave the screen and
        // their views are bound to later groups.
        for (int i = 0; i < 20; i++) list.scrollBy(0, 100);
        // The last group has no image, so its row (one scrolled out and bound again) shows none.
        waitUntil("the last group", () -> row(list, "Group 16") != null);
        assertNull(((ImageView) row(list, "Group 16").findViewById(R.id.groupImageView)).getDrawable());
    }

    /**
     * Returns the attached child whose name label equals the name exactly, or null when no
     * laid-out row matches.
     */
    static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.nameTextView)).getText().toString().equals(name)) return list.getChildAt(i);
        }
        return null;
    }
}
