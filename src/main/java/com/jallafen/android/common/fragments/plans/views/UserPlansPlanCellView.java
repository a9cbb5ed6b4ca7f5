/*
 * Shows one plan in the user's plan list with a name, a one-line summary and an image.
 * updateMainUi reads the Plan under the "plan" key of the inherited data map. It builds the
 * summary from three plan fields and then loads or clears the small image.
 */
package com.jallafen.android.common.fragments.plans.views;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.views.ItemView;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

public class UserPlansPlanCellView extends ItemView {

    private static final String TAG = UserPlansPlanCellView.class.getSimpleName();

    @BindView(R.id.planImageView) protected ImageView planImageView;
    @BindView(R.id.nameTextView) protected TextView nameTextView;
    @BindView(R.id.descriptionTextView) protected TextView descriptionTextView;

    public UserPlansPlanCellView(Context context, MessageDelegate messageDelegate) {
        super(context, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        super.setupUI(context, R.layout.view_user_plans_plan_cell);
    }

    @Override
    public void updateMainUi() {

        // Update Views
        final Plan plan = (Plan) data.get("plan");

        // A missing plan leaves all three views unchanged.
        if (plan == null) return;

        nameTextView.setText(plan.getName().trim());

        // The per-week figure is the size of the days list, so getDays() must not be null; a plan
        // with recommended length 28, three day entries and difficulty "Beginner" reads "28 Days /
        // 3 x Week / Beginner".
        final String description = plan.getRecommendedLength() + " Days / " + plan.getDays().size() + " x Week / " + plan.getDifficultyLevel();
        descriptionTextView.setText(description);

        // Blank URLs skip loading and clear the image, with any load still pending for it.
        if (StringUtils.isNotBlank(plan.getSmallPlanImage())) {
            Picasso.get().load(plan.getSmallPlanImage()).into(planImageView);
        } else {
            Picasso.get().cancelRequest(planImageView);
            planImageView.setImageDrawable(null);
        }
    }

}
