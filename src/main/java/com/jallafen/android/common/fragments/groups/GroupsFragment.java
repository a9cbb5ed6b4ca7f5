/*
 * Lists the groups from the API's groups endpoint in a RecyclerView, one row per group in a single
 * section. onViewCreated sets the empty panel's text. It then either rebinds a source that already
 * holds groups or creates a new one, whose request starts after a short delay. A failed request
 * leaves the groups as they were but still notifies the delegate.
 */
package com.jallafen.android.common.fragments.groups;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.CollectionDataSource;
import com.jallafen.android.common.fragments.CollectionFragment;
import com.jallafen.android.common.fragments.groups.views.GroupsGroupCellView;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.interfaces.ScreenDataSourceDelegate;
import com.jallafen.android.common.models.Group;
import com.jallafen.android.common.services.Api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The groups the user belongs to.
 */
public class GroupsFragment extends CollectionFragment {
    private static final String TAG = "GroupsFragment";

    public GroupsFragment() {
        super();
        // Both settings are made in the constructor so they are in place before the view is
        // created.
        showsProfileButton = false;
        fragmentLayout = R.layout.fragment_groups;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyPanelView.setMessage("You aren't in any groups yet.");
        emptyPanelView.getButtonView().setText("Check Again");

        if (getDataSource() != null && getDataSource().canShowData()) {
            // A reused source is bound to this view's new list before drawing, since its old list
            // belonged to the old view.
            getDataSource().setCollectionView(listView);
            updateMainUi();
        } else {
            initDataSource();
        }
    }

    protected void initDataSource() {
        setDataSource(new GroupsDataSource(listView, this, this));
    }

    private class GroupsDataSource extends CollectionDataSource {
        private List<Group> groups;

        public GroupsDataSource(RecyclerView listView, ScreenDataSourceDelegate delegate, MessageDelegate messageDelegate) {
            super(listView, delegate, messageDelegate);
            // Deferred so setDataSource has stored this source before the first callback.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            }, 10);
        }

        @Override
        public void requestData() {
            // Each call sends a new request, because this source keeps no loading flags.
            Api.getInstance().get(Api.getInstance().urlWithPath("groups", null), null, Api.HTTPCachePolicy.PriorityFresh, new Api.ApiResolvedCallback() {
                @Override
                public void onResolved(Throwable error, Api.ApiResponse response) {
                    // On error the groups keep their last value. The delegate is notified below
                    // whatever the outcome.
                    if (error == null) {
                        // The response JSON is cast to a JSONArray, so this code needs the
                        // endpoint to return a top-level array.
                        groups = Api.jsonArrayToList((JSONArray) response.getJson(), Group.class);
                        generateViewModel();
                    }
                    notifyDelegateDataUpdated("groups");
                }
            });
        }

        @Override
        public Boolean canShowData() {
            return groups != null;
        }

        @Override
        public void generateViewModel() {
            // Nothing is built before the first successful load. An empty group list yields one
            // section with no rows.
            if (!canShowData()) return;
            sections = new ArrayList<>();
            final List<Map> rows = new ArrayList<>();
            for (final Group group : groups) {
                rows.add(new HashMap<String, Object>() {{
                    put("type", GroupsGroupCellView.class);
                    put("group", group);
                }});
            }
            sections.add(new HashMap<String, Object>() {{
                put("rows", rows);
            }});
            // The base call runs last, after sections holds the new rows.
            super.generateViewModel();
        }
    }
}
