/*
 * ButterKnife binding for DashboardSavedWorkoutCellView. The constructor finds the two labels and
 * the close button in the source view, assigns them to the target's fields, and wires a debounced
 * click to handleCloseButtonViewTap. unbind undoes this by clearing the target's fields and the
 * button's listener.
 */
package com.jallafen.android.common.fragments.dashboard.views;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jallafen.android.common.R;

public class DashboardSavedWorkoutCellView_ViewBinding implements Unbinder {
  private DashboardSavedWorkoutCellView target;

  private View closeButtonView;

  public DashboardSavedWorkoutCellView_ViewBinding(DashboardSavedWorkoutCellView target) {
    // The single-argument form searches the target's own view tree.
    this(target, target);
  }

  public DashboardSavedWorkoutCellView_ViewBinding(final DashboardSavedWorkoutCellView target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or of another type; the quoted text names
    // the field in that error.
    target.savedWorkoutLabelView = Utils.findRequiredViewAsType(source, R.id.savedWorkoutLabelView, "field 'savedWorkoutLabelView'", TextView.class);
    target.savedWorkoutSubLabelView = Utils.findRequiredViewAsType(source, R.id.savedWorkoutSubLabelView, "field 'savedWorkoutSubLabelView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.closeButtonView, "method 'handleCloseButtonViewTap'");
    closeButtonView = view;
    // DebouncingOnClickListener drops taps that arrive in quick succession, so a fast double tap
    // does not send repeated delete messages.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.handleCloseButtonViewTap();
      }
    });
  }

  @Override
  public void unbind() {
    DashboardSavedWorkoutCellView target = this.target;
    // A second unbind call fails here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.savedWorkoutLabelView = null;
    target.savedWorkoutSubLabelView = null;

    // Removing the listener releases the anonymous listener's reference to the target.
    closeButtonView.setOnClickListener(null);
    closeButtonView = null;
  }
}
