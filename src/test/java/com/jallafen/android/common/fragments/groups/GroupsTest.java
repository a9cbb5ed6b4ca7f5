package com.jallafen.android.common.fragments.groups;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jallafen.android.common.AppTest;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;

import org.junit.Test;

public class GroupsTest extends AppTest {

    @Test
    public void groupsListsTheUsersGroups() {
        MainActivity activity = startMain();
        GroupsFragment groups = open(activity, "wtcom://groups");
        RecyclerView list = groups.getView().findViewById(R.id.listView);
        waitUntil("the groups", () -> list.getChildCount() == 2);
        assertEquals("Morning Runners", ((TextView) list.getChildAt(0).findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("Strength Club", ((TextView) list.getChildAt(1).findViewById(R.id.nameTextView)).getText().toString());
    }
}
