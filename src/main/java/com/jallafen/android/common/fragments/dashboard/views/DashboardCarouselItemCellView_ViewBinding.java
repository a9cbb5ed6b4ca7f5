/*
 * Finds a carousel item's name label, details label and image by id and stores them in the item
 * cell's fields; unbind clears all three and may run only once.
 */
package com.jallafen.android.common.fragments.dashboard.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jallafen.android.common.R;

/**
 * Binds the labels and image of a carousel item.
 */
public class DashboardCarouselItemCellView_ViewBinding implements Unbinder {
  private DashboardCarouselItemCellView target;

  public DashboardCarouselItemCellView_ViewBinding(DashboardCarouselItemCellView target) {
    // The item cell is its own layout root, so it is the view searched for its children.
    this(target, target);
  }

  public DashboardCarouselItemCellView_ViewBinding(DashboardCarouselItemCellView target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing or the view has another type, so a layout lacking
    // any of the three fails at binding.
    target.nameLabelView = Utils.findRequiredViewAsType(source, R.id.nameLabelView, "field 'nameLabelView'", TextView.class);
    target.detailsLabelView = Utils.findRequiredViewAsType(source, R.id.detailsLabelView, "field 'detailsLabelView'", TextView.class);
    target.itemImageView = Utils.findRequiredViewAsType(source, R.id.itemImageView, "field 'itemImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    DashboardCarouselItemCellView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nameLabelView = null;
    target.detailsLabelView = null;
    target.itemImageView = null;
  }
}
