/*
 * Displays the name of the exercise that is up next, labelled "NEXT", or "DONE" with an empty name
 * when no exercise form is set. setExerciseForm stores the form and refreshes the labels at once.
 * Both clickable areas send the same showNextButtonTap message to the message delegate with a null
 * payload, so the delegate cannot tell which one was tapped.
 */
package com.jallafen.android.common.fragments.workouts.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jallafen.android.common.R;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.views.IBView;

public class LogExercisesNavWidgetView extends IBView {

    public enum Messages {
        showNextButtonTap
    }

    @BindView(R.id.nameLabelView)
    protected TextView nameLabelView;

    @BindView(R.id.nextLabelView)
    protected TextView nextLabelView;


    private UserWorkoutBlockExerciseForm exerciseForm;


    public LogExercisesNavWidgetView(Context context) {
        super(context);
    }

    public LogExercisesNavWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LogExercisesNavWidgetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setExerciseForm(UserWorkoutBlockExerciseForm exerciseForm) {
        this.exerciseForm = exerciseForm;
        updateMainUi();
    }

    @Override
    protected void setupUI(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing true attaches the inflated layout to this view, so the returned view is this
        // widget itself.
        View v = inflater.inflate(R.layout.view_log_exercise_nav_widget, this, true);

        // Binding must happen before updateMainUi, because the label fields stay null until
        // ButterKnife fills them.
        ButterKnife.bind(this, v);
        updateMainUi();
    }

    protected void updateMainUi() {

        // A null form is the finished state: the name is cleared and the label reads "DONE".
        if (exerciseForm != null) {

            nameLabelView.setText(exerciseForm.getName());
            nextLabelView.setText("NEXT");

        } else {

            nameLabelView.setText(null);
            nextLabelView.setText("DONE");
        }

    }

    @OnClick(R.id.mainButtonView)
    protected void handleMainButtonTap() {
        notifyMessageDelegate(Messages.showNextButtonTap.name(), null);
    }

    @OnClick(R.id.nextButtonView)
    protected void handleNextButtonTap() {
        notifyMessageDelegate(Messages.showNextButtonTap.name(), null);
    }
}
