/*
 * Looks up four required child views in a cell's layout and stores them on the cell's fields, then
 * clears those fields again on unbind; one binding object serves one cell and can be unbound only
 * once.
 */
package com.jallafen.android.common.fragments.workouts.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jallafen.android.common.R;

/**
 * Binds the selection border, the fill, the image and the title of an alternate workout cell.
 */
public class AlternateWorkoutsItemCellView_ViewBinding implements Unbinder {
  private AlternateWorkoutsItemCellView target;

  public AlternateWorkoutsItemCellView_ViewBinding(AlternateWorkoutsItemCellView target) {
    // With no separate source view the cell itself is searched, so its layout must already be
    // inflated when this runs.
    this(target, target);
  }

  public AlternateWorkoutsItemCellView_ViewBinding(AlternateWorkoutsItemCellView target, View source) {
    this.target = target;

    target.roundCornerOuterView = Utils.findRequiredView(source, R.id.roundCornerOuterView, "field 'roundCornerOuterView'");
    target.roundCornerInnerView = Utils.findRequiredView(source, R.id.roundCornerInnerView, "field 'roundCornerInnerView'");
    target.workoutImageView = Utils.findRequiredViewAsType(source, R.id.workoutImageView, "field 'workoutImageView'", ImageView.class);
    target.titleLabelView = Utils.findRequiredViewAsType(source, R.id.titleLabelView, "field 'titleLabelView'", TextView.class);
  }

  @Override
  public void unbind() {
    AlternateWorkoutsItemCellView target = this.target;
    // A second unbind call throws here, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.roundCornerOuterView = null;
    target.roundCornerInnerView = null;
    target.workoutImageView = null;
    target.titleLabelView = null;
  }
}
