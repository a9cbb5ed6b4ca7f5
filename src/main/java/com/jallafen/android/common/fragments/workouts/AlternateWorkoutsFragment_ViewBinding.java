/*
 * Looks up the fragment's overlay button view by id within the given source view and stores it in
 * the fragment. Unbind clears that field and the stored fragment, and a second unbind throws.
 */
package com.jallafen.android.common.fragments.workouts;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jallafen.android.common.R;
import com.jallafen.android.common.views.OverlayButtonView;

/**
 * Binds the overlay start button; the list and empty panel belong to the base collection screen.
 */
public class AlternateWorkoutsFragment_ViewBinding implements Unbinder {
  private AlternateWorkoutsFragment target;

  /**
   * There is only this two-argument constructor, so the caller supplies the root view to search.
   */
  public AlternateWorkoutsFragment_ViewBinding(AlternateWorkoutsFragment target, View source) {
    this.target = target;

    target.overlayButtonView = Utils.findRequiredViewAsType(source, R.id.overlayButtonView, "field 'overlayButtonView'", OverlayButtonView.class);
  }

  @Override
  public void unbind() {
    AlternateWorkoutsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.overlayButtonView = null;
  }
}
