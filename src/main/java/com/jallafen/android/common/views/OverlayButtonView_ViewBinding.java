/*
 * Connects an OverlayButtonView to its layout: it finds buttonView, checks it is a MaterialButton,
 * assigns the field and routes clicks to handleButtonViewTap. unbind reverses this once, and a
 * second call throws IllegalStateException.
 */
package com.jallafen.android.common.views;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jallafen.android.common.R;
import com.google.android.material.button.MaterialButton;

public class OverlayButtonView_ViewBinding implements Unbinder {
  private OverlayButtonView target;

  private View buttonClickView;

  public OverlayButtonView_ViewBinding(OverlayButtonView target) {
    // The view itself serves as the root to search for child views.
    this(target, target);
  }

  public OverlayButtonView_ViewBinding(final OverlayButtonView target, View source) {
    this.target = target;

    View view;
    // Throws if the layout lacks this id; the description names the field and method that depend
    // on it.
    view = Utils.findRequiredView(source, R.id.buttonView, "field 'buttonView' and method 'handleButtonViewTap'");
    target.buttonView = Utils.castView(view, R.id.buttonView, "field 'buttonView'", MaterialButton.class);
    // Kept so unbind can detach the click listener.
    buttonClickView = view;
    // The debouncing listener filters rapid repeated taps before they reach handleButtonViewTap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.handleButtonViewTap();
      }
    });
  }

  @Override
  public void unbind() {
    OverlayButtonView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first is what makes a repeated unbind throw instead of running twice.
    this.target = null;

    target.buttonView = null;

    buttonClickView.setOnClickListener(null);
    buttonClickView = null;
  }
}
