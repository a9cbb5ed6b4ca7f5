/*
 * Connects a NavbarProfileView's imageView field to the view with id imageView found under the
 * source view; findRequiredViewAsType throws when that view is missing or of another type. unbind
 * nulls the field and the target, so a second unbind throws IllegalStateException.
 */
package com.jallafen.android.common.views;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jallafen.android.common.R;

/**
 * Binds the avatar image of the navigation bar profile view.
 */
public class NavbarProfileView_ViewBinding implements Unbinder {
  private NavbarProfileView target;

  public NavbarProfileView_ViewBinding(NavbarProfileView target) {
    this(target, target);
  }

  public NavbarProfileView_ViewBinding(NavbarProfileView target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    NavbarProfileView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
  }
}
