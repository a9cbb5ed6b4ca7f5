/*
 * Lists plans fetched from the server in a single section of cells and opens a plan when one is
 * tapped. PlansDataSource requests a GET path shortly after it is created, keeps the JSON array,
 * and builds one row per item. Each row's tap sends a show-plan message with the plan id, which
 * the fragment answers through showPlan by pushing PlanFragmentLegacy. The data source and
 * showPlan are package-visible, so UserPlansFragment reuses them with its own path and cell type.
 */
package com.jallafen.android.common.fragments.plans;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.adapters.CollectionDataSource;
import com.jallafen.android.common.fragments.CollectionFragment;
import com.jallafen.android.common.fragments.plans.views.PlansPlanCellView;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.interfaces.ScreenDataSourceDelegate;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.services.Api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The plans on offer; a tap opens the plan.
 */
public class PlansFragment extends CollectionFragment {
    private static final String TAG = "PlansFragment";

    public PlansFragment() {
        super();
        showsProfileButton = false;
        fragmentLayout = R.layout.fragment_plans;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyPanelView.setMessage("No plans found.");
        emptyPanelView.getButtonView().setText("Check Again");

        // A data source that survived the old view and already has its items is attached to the
        // new list instead of fetching again.
        if (getDataSource() != null && getDataSource().canShowData()) {
            getDataSource().setCollectionView(listView);
            updateMainUi();
        } else {
            initDataSource();
        }
    }

    @Override
    public void handleMessage(String message, Object data) {
        // Row taps arrive as this message with the plan id as data. Any other message goes to the
        // base fragment.
        if (message.equals(PlansDataSource.MESSAGE_SHOW_PLAN)) {
            showPlan(getMainActivity(), (String) data);
            return;
        }
        super.handleMessage(message, data);
    }

    /** Opens the plan with that id or slug. */
    static void showPlan(MainActivity activity, String planIdOrSlug) {
        // The key must match the planIdOrSlug argument that PlanFragmentLegacy reads.
        Bundle args = new Bundle();
        args.putString("planIdOrSlug", planIdOrSlug);
        Fragment fragment = new PlanFragmentLegacy();
        fragment.setArguments(args);
        activity.pushFragment(fragment);
    }

    protected void initDataSource() {
        // Lists the "plans" path with the default cell type.
        setDataSource(new PlansDataSource(listView, this, this, "plans", null));
    }

    /**
     * One row of cellType (PlansPlanCellView when null) per plan of a GET list, or per user plan's
     * "plan"; a tap sends MESSAGE_SHOW_PLAN with the plan id.
     */
    static class PlansDataSource extends CollectionDataSource {
        /**
         * Message sent by a tapped row; its payload is the plan id.
         */
        static final String MESSAGE_SHOW_PLAN = "showPlan";

        /**
         * API path to request. It is also the key passed to the delegate when data updates.
         */
        private String path;
        private Class cellType;
        /**
         * Last successfully fetched array, or null until the first success.
         */
        private JSONArray items;

        PlansDataSource(RecyclerView listView, ScreenDataSourceDelegate delegate, MessageDelegate messageDelegate, String path, Class cellType) {
            super(listView, delegate, messageDelegate);
            this.path = path;
            this.cellType = cellType == null ? PlansPlanCellView.class : cellType;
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
            Api.getInstance().get(Api.getInstance().urlWithPath(path, null), null, Api.HTTPCachePolicy.PriorityFresh, new Api.ApiResolvedCallback() {
                @Override
                public void onResolved(Throwable error, Api.ApiResponse response) {
                    // On error the old items are kept. The delegate is told about an update in
                    // both cases.
                    if (error == null) {
                        // The response JSON is cast to an array.
                        items = (JSONArray) response.getJson();
                        generateViewModel();
                    }
                    notifyDelegateDataUpdated(path);
                }
            });
        }

        @Override
        public Boolean canShowData() {
            return items != null;
        }

        @Override
        public void generateViewModel() {
            if (!canShowData()) return;
            sections = new ArrayList<>();
            final List<Map> rows = new ArrayList<>();

            // An empty array still produces one section, and it has no rows.
            for (int i = 0; i < items.size(); i++) {
                // A user plan holds its plan under "plan"; a plan is the item itself.
                JSONObject item = items.getJSONObject(i);
                // For a user plan the inner plan is used for both the cell and the payload, so a
                // tap opens the plan rather than the user plan.
                final JSONObject json = item.containsKey("plan") ? item.getJSONObject("plan") : item;
                rows.add(new HashMap<String, Object>() {{
                    put("type", cellType);
                    put("plan", new Plan(json));
                    put("message", MESSAGE_SHOW_PLAN);
                    put("payload", json.getString("id"));
                }});
            }
            sections.add(new HashMap<String, Object>() {{
                put("rows", rows);
            }});

            // Called only after sections holds the newly built rows.
            super.generateViewModel();
        }
    }
}
