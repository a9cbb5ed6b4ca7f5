/*
 * Wires a banner cell to its layout: the image view goes into the cell's imageView field, and taps
 * on the container view call the cell's handleButtonTap. The container is kept so unbind can
 * remove its listener as well as clear the field.
 */
package com.jallafen.android.common.fragments.dashboard.views;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jallafen.android.common.R;

/**
 * Binds the banner image and sends taps on the banner container to handleButtonTap.
 */
public class DashboardBannerCellView_ViewBinding implements Unbinder {
  private DashboardBannerCellView target;

  /**
   * Held only so unbind can detach the click listener.
   */
  private View containerView;

  public DashboardBannerCellView_ViewBinding(DashboardBannerCellView target) {
    this(target, target);
  }

  public DashboardBannerCellView_ViewBinding(final DashboardBannerCellView target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", ImageView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.containerView, "method 'handleButtonTap'");
    containerView = view;
    // Butter Knife's debouncing listener ignores a second click that arrives before clicks are
    // re-enabled on the main thread, so a quick double tap calls handleButtonTap once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.handleButtonTap();
      }
    });
  }

  @Override
  public void unbind() {
    DashboardBannerCellView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;

    // Detaching the listener stops later taps from calling into the unbound cell.
    containerView.setOnClickListener(null);
    containerView = null;
  }
}
