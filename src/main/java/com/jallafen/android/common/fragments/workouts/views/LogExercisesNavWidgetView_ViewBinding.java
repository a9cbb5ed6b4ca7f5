/*
 * Connects a LogExercisesNavWidgetView to its layout. The constructor finds the two labels and
 * stores them in the target's fields. It also sets click listeners on the main and next buttons
 * that call the target's handlers. unbind reverses each of these steps, and it may run only once.
 */
package com.jallafen.android.common.fragments.workouts.views;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jallafen.android.common.R;

public class LogExercisesNavWidgetView_ViewBinding implements Unbinder {
  private LogExercisesNavWidgetView target;

  private View mainButtonView;

  private View nextButtonView;

  public LogExercisesNavWidgetView_ViewBinding(LogExercisesNavWidgetView target) {
    // With no separate source, the target view itself is the root that is searched for child
    // views.
    this(target, target);
  }

  public LogExercisesNavWidgetView_ViewBinding(final LogExercisesNavWidgetView target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has the wrong type. The
    // quoted text names the field in that error message.
    target.nameLabelView = Utils.findRequiredViewAsType(source, R.id.nameLabelView, "field 'nameLabelView'", TextView.class);
    target.nextLabelView = Utils.findRequiredViewAsType(source, R.id.nextLabelView, "field 'nextLabelView'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.mainButtonView, "method 'handleMainButtonTap'");
    mainButtonView = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks, so a double tap calls the handler
    // only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.handleMainButtonTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.nextButtonView, "method 'handleNextButtonTap'");
    nextButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.handleNextButtonTap();
      }
    });
  }

  @Override
  public void unbind() {
    LogExercisesNavWidgetView target = this.target;
    // A second unbind throws instead of failing silently, because the target reference is already
    // gone.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nameLabelView = null;
    target.nextLabelView = null;

    // The listeners are removed because they hold the target. Leaving them set would keep the
    // unbound view reachable from its buttons.
    mainButtonView.setOnClickListener(null);
    mainButtonView = null;
    nextButtonView.setOnClickListener(null);
    nextButtonView = null;
  }
}
