/*
 * Finds a group cell's image and name views by id within a source view and stores them in the
 * cell's fields. Unbind sets those fields and the stored cell back to null, and a second unbind
 * throws.
 */
package com.jallafen.android.common.fragments.groups.views;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jallafen.android.common.R;
import com.google.android.material.imageview.ShapeableImageView;

/**
 * Binds the image and name of a group cell.
 */
public class GroupsGroupCellView_ViewBinding implements Unbinder {
  private GroupsGroupCellView target;

  public GroupsGroupCellView_ViewBinding(GroupsGroupCellView target) {
    // With one argument, the cell itself is the view searched for its child views.
    this(target, target);
  }

  public GroupsGroupCellView_ViewBinding(GroupsGroupCellView target, View source) {
    this.target = target;

    target.groupImageView = Utils.findRequiredViewAsType(source, R.id.groupImageView, "field 'groupImageView'", ShapeableImageView.class);
    target.nameTextView = Utils.findRequiredViewAsType(source, R.id.nameTextView, "field 'nameTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    GroupsGroupCellView target = this.target;
    // The target is cleared on the first unbind, so this check is what makes a repeated call fail.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.groupImageView = null;
    target.nameTextView = null;
  }
}
