/*
 * Connects a LogWorkoutNavWidgetView to its layout. The constructor looks up the name,
 * description, image and next labels and writes them into the target's fields. It then sets
 * debounced click listeners on the main and next buttons that forward to the target's tap
 * handlers. unbind clears all four fields and both listeners, and a second call throws.
 */
package com.jallafen.android.common.fragments.workouts.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jallafen.android.common.R;

public class LogWorkoutNavWidgetView_ViewBinding implements Unbinder {
  private LogWorkoutNavWidgetView target;

  private View mainButtonView;

  private View nextButtonView;

  public LogWorkoutNavWidgetView_ViewBinding(LogWorkoutNavWidgetView target) {
    // The one-argument form searches the target's own children for every id.
    this(target, target);
  }

  public LogWorkoutNavWidgetView_ViewBinding(final LogWorkoutNavWidgetView target, View source) {
    this.target = target;

    // Each lookup throws at binding time if its id is absent or the view has another type. The
    // quoted name appears in that error message.
    target.nameLabelView = Utils.findRequiredViewAsType(source, R.id.nameLabelView, "field 'nameLabelView'", TextView.class);
    target.descriptionLabelView = Utils.findRequiredViewAsType(source, R.id.descriptionLabelView, "field 'descriptionLabelView'", TextView.class);
    target.exerciseImageView = Utils.findRequiredViewAsType(source, R.id.exerciseImageView, "field 'exerciseImageView'", ImageView.class);
    target.nextLabelView = Utils.findRequiredViewAsType(source, R.id.nextLabelView, "field 'nextLabelView'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.mainButtonView, "method 'handleMainButtonTap'");
    mainButtonView = view;
    // The debouncing listener ignores a tap that arrives in the same burst as a previous one, so a
    // quick double tap on either button advances only once.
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
    LogWorkoutNavWidgetView target = this.target;
    // The target is cleared before the fields are, so any later unbind call fails at this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nameLabelView = null;
    target.descriptionLabelView = null;
    target.exerciseImageView = null;
    target.nextLabelView = null;

    // The button references are kept only so their listeners can be removed here. This lets the
    // target be released even if the buttons outlive it.
    mainButtonView.setOnClickListener(null);
    mainButtonView = null;
    nextButtonView.setOnClickListener(null);
    nextButtonView = null;
  }
}
