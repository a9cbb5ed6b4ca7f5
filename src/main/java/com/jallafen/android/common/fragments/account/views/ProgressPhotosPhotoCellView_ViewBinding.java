/*
 * Finds the cell's image view by id and stores it in the cell's photoImageView field; unbind
 * clears the field, and a second unbind throws.
 */
package com.jallafen.android.common.fragments.account.views;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jallafen.android.common.R;
import com.google.android.material.imageview.ShapeableImageView;

/**
 * Binds the photo image of the progress photo cell.
 */
public class ProgressPhotosPhotoCellView_ViewBinding implements Unbinder {
  private ProgressPhotosPhotoCellView target;

  public ProgressPhotosPhotoCellView_ViewBinding(ProgressPhotosPhotoCellView target) {
    // The cell is its own layout root, so it serves as both target and the view searched.
    this(target, target);
  }

  public ProgressPhotosPhotoCellView_ViewBinding(ProgressPhotosPhotoCellView target, View source) {
    this.target = target;

    target.photoImageView = Utils.findRequiredViewAsType(source, R.id.photoImageView, "field 'photoImageView'", ShapeableImageView.class);
  }

  @Override
  public void unbind() {
    // Taken into a local so the field can be nulled first, which marks the binding as cleared.
    ProgressPhotosPhotoCellView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.photoImageView = null;
  }
}
