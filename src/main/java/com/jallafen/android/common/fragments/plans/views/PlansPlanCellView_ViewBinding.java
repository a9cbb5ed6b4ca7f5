/*
 * Finds a plan cell's image and name views by id within a source view and stores them in the
 * cell's fields. Unbind clears those fields and the stored cell, and it may run only once.
 */
package com.jallafen.android.common.fragments.plans.views;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jallafen.android.common.R;
import com.google.android.material.imageview.ShapeableImageView;

/**
 * Binds the image and name of a plan cell.
 */
public class PlansPlanCellView_ViewBinding implements Unbinder {
  private PlansPlanCellView target;

  public PlansPlanCellView_ViewBinding(PlansPlanCellView target) {
    // With one argument, the cell is both the target and the view searched.
    this(target, target);
  }

  public PlansPlanCellView_ViewBinding(PlansPlanCellView target, View source) {
    this.target = target;

    target.planImageView = Utils.findRequiredViewAsType(source, R.id.planImageView, "field 'planImageView'", ShapeableImageView.class);
    target.nameTextView = Utils.findRequiredViewAsType(source, R.id.nameTextView, "field 'nameTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    PlansPlanCellView target = this.target;
    // The target is cleared on the first unbind, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.planImageView = null;
    target.nameTextView = null;
  }
}
