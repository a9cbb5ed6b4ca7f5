/*
 * Finds a user plan cell's image, name and description views by id within a source view and stores
 * them in the cell's fields. Unbind sets the three fields and the stored cell back to null, and it
 * throws if run a second time.
 */
package com.jallafen.android.common.fragments.plans.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jallafen.android.common.R;

/**
 * Binds the image and labels of a user plan cell.
 */
public class UserPlansPlanCellView_ViewBinding implements Unbinder {
  private UserPlansPlanCellView target;

  public UserPlansPlanCellView_ViewBinding(UserPlansPlanCellView target) {
    // With one argument, the cell is both the target and the view searched.
    this(target, target);
  }

  public UserPlansPlanCellView_ViewBinding(UserPlansPlanCellView target, View source) {
    this.target = target;

    // Bound as a plain ImageView, unlike the plan cell binding, which uses a ShapeableImageView.
    target.planImageView = Utils.findRequiredViewAsType(source, R.id.planImageView, "field 'planImageView'", ImageView.class);
    target.nameTextView = Utils.findRequiredViewAsType(source, R.id.nameTextView, "field 'nameTextView'", TextView.class);
    target.descriptionTextView = Utils.findRequiredViewAsType(source, R.id.descriptionTextView, "field 'descriptionTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    UserPlansPlanCellView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.planImageView = null;
    target.nameTextView = null;
    target.descriptionTextView = null;
  }
}
