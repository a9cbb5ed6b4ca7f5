/*
 * Finds the dashboard's wrapper layout by id and stores it in the fragment's wrapperView field;
 * unbind clears it and throws if called twice.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jallafen.android.common.R;

/**
 * Binds the dashboard wrapper that the data source fills with cells.
 */
public class DashboardFragment_ViewBinding implements Unbinder {
  private DashboardFragment target;

  public DashboardFragment_ViewBinding(DashboardFragment target, View source) {
    this.target = target;

    // Throws if the id is missing or the view is not a LinearLayout.
    target.wrapperView = Utils.findRequiredViewAsType(source, R.id.wrapperView, "field 'wrapperView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    DashboardFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wrapperView = null;
  }
}
