/*
 * Connects ViewPhotoFragment to its layout by finding the pager view by id and storing it in the
 * fragment's viewPager field; unbind nulls the field again and may be called only once.
 */
package com.jallafen.android.common.fragments.account;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jallafen.android.common.R;
import com.jallafen.android.common.views.NonSwipeableViewPager;

/**
 * Binds the photo pager of ViewPhotoFragment; the panels of the base screen are not bound here.
 */
public class ViewPhotoFragment_ViewBinding implements Unbinder {
  private ViewPhotoFragment target;

  public ViewPhotoFragment_ViewBinding(ViewPhotoFragment target, View source) {
    this.target = target;

    // Throws if the view is absent or of another type, naming the field in the message.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'viewPager'", NonSwipeableViewPager.class);
  }

  @Override
  public void unbind() {
    ViewPhotoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
  }
}
