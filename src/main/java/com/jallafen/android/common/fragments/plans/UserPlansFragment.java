/*
 * Lists the plans the signed-in user has started by reusing PlansFragment's data source with the
 * user_plans path and UserPlansPlanCellView cells. A tapped row sends the same show-plan message,
 * which this fragment handles by opening the plan through PlansFragment.showPlan.
 */
package com.jallafen.android.common.fragments.plans;

import android.os.Bundle;
import android.view.View;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.CollectionFragment;
import com.jallafen.android.common.fragments.plans.views.UserPlansPlanCellView;

/**
 * The plans the user has started; a tap opens the plan.
 */
public class UserPlansFragment extends CollectionFragment {
    private static final String TAG = "UserPlansFragment";

    public UserPlansFragment() {
        super();
        showsProfileButton = false;
        fragmentLayout = R.layout.fragment_user_plans;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyPanelView.setMessage("You haven't started a plan yet.");
        emptyPanelView.getButtonView().setText("Check Again");

        // A data source that kept its items across a view rebuild is reattached rather than
        // fetching again.
        if (getDataSource() != null && getDataSource().canShowData()) {
            getDataSource().setCollectionView(listView);
            updateMainUi();
        } else {
            initDataSource();
        }
    }

    @Override
    public void handleMessage(String message, Object data) {
        // The payload is the id taken from the item's "plan" object, not the user plan's own id.
        if (message.equals(PlansFragment.PlansDataSource.MESSAGE_SHOW_PLAN)) {
            PlansFragment.showPlan(getMainActivity(), (String) data);
            return;
        }
        super.handleMessage(message, data);
    }

    protected void initDataSource() {
        // The server answers with the signed-in user's plans.
        setDataSource(new PlansFragment.PlansDataSource(listView, this, this, "user_plans", UserPlansPlanCellView.class));
    }
}
