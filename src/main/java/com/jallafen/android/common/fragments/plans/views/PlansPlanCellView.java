/*
 * Shows one plan as a list cell: setupUI hands the base view this cell's layout, and updateMainUi
 * reads the Plan under the "plan" key of the inherited data map and fills the name label and the
 * image.
 */
package com.jallafen.android.common.fragments.plans.views;

import android.content.Context;
import android.widget.TextView;

import butterknife.BindView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.views.ItemView;
import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

public class PlansPlanCellView extends ItemView {

    private static final String TAG = PlansPlanCellView.class.getSimpleName();

    @BindView(R.id.planImageView) protected ShapeableImageView planImageView;
    @BindView(R.id.nameTextView) protected TextView nameTextView;

    public PlansPlanCellView(Context context, MessageDelegate messageDelegate) {
        super(context, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        super.setupUI(context, R.layout.view_plans_plan_cell);
    }

    @Override
    public void updateMainUi() {

        // Update Views
        final Plan plan = (Plan) data.get("plan");

        // Without a plan both views keep their current content.
        if (plan == null) return;

        nameTextView.setText(plan.getName().trim());

        // A blank small image URL starts no load and leaves the image view as it was, including
        // any drawable it already held.
        if (StringUtils.isNotBlank(plan.getSmallPlanImage())) {
            Picasso.get().load(plan.getSmallPlanImage()).into(planImageView);
        }

    }

}
