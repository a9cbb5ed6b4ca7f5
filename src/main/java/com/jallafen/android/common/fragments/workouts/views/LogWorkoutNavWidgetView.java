/*
 * Steps through a workout form one exercise at a time. Each exercise is addressed by a section and
 * row index path into the form's blocks and their exercises. setWorkoutForm resumes at the form's
 * last viewed exercise, or else at its next exercise, and passes that path to showExercise.
 * showExercise records the path as last viewed, displays the exercise and notifies the delegate.
 * The display shows the name, a bold set progress such as "1/3" followed by the directions
 * rendered as HTML, the image and a NEXT or DONE label. A next tap counts one pass through the
 * current exercise, reports progress, and then either stays on that exercise or advances.
 */
package com.jallafen.android.common.fragments.workouts.views;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.views.IBView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

public class LogWorkoutNavWidgetView extends IBView  {

    public enum Messages {
        mainButtonTap,
        didUpdateProgress,
        didShowExercise
    }

    @BindView(R.id.nameLabelView)
    protected TextView nameLabelView;

    @BindView(R.id.descriptionLabelView)
    protected TextView descriptionLabelView;

    @BindView(R.id.exerciseImageView)
    protected ImageView exerciseImageView;

    @BindView(R.id.nextLabelView)
    protected TextView nextLabelView;

    /**
     * The plan is used only to look up exercise directions, so it should be set before an exercise
     * is shown.
     */
    private PlanWorkout planWorkout;
    /**
     * The form is shared with the delegate. The last viewed path is stored on it, not in this
     * view.
     */
    private UserWorkoutFormObject workoutForm;
    private UserWorkoutBlockExerciseForm exerciseForm;


    public LogWorkoutNavWidgetView(Context context) {
        super(context);
    }

    public LogWorkoutNavWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LogWorkoutNavWidgetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPlanWorkout(PlanWorkout planWorkout) {
        this.planWorkout = planWorkout;
    }

    public void setWorkoutForm(UserWorkoutFormObject workoutForm) {
        this.workoutForm = workoutForm;

        if (workoutForm == null) {
            return;
        }

        // Resuming at the last viewed exercise reopens the widget where the user left off. Only
        // without one does it fall back to the form's next exercise.
        UserWorkoutFormObject.IndexPath exerciseIndexPath = workoutForm.getLastViewedExercise();

        if (exerciseIndexPath == null) {
            // These Crashlytics breadcrumbs record which source supplied the path, to help explain
            // later crash reports.
            FirebaseCrashlytics.getInstance().log("exerciseIndexPath source 2");
            exerciseIndexPath = workoutForm.nextExerciseIndexPath();
        } else {
            FirebaseCrashlytics.getInstance().log("exerciseIndexPath source 1");

        }

        if (exerciseIndexPath != null) {
            FirebaseCrashlytics.getInstance().log("exerciseIndexPath values: " + exerciseIndexPath.getSection() + ":" + exerciseIndexPath.getRow());

        }

        // A null path reaches showExercise, which clears the display.
        showExercise(exerciseIndexPath);
    }

    public void setExerciseForm(UserWorkoutBlockExerciseForm exerciseForm) {
        this.exerciseForm = exerciseForm;
        updateMainUi();
    }

    @Override
    protected void setupUI(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.view_log_workout_nav_widget, this, true);

        ButterKnife.bind(this, v);
        updateMainUi();
    }

    protected void updateMainUi() {

        // Every field is cleared first, so a null form, or a form without an image URL, leaves
        // nothing from the previous exercise on screen.
        nameLabelView.setText(null);
        descriptionLabelView.setText(null);
        exerciseImageView.setImageDrawable(null);

        if (this.exerciseForm == null) {
            return;
        }

        // Set the exercise name
        nameLabelView.setText(exerciseForm.getName());

        // Calculate the progress for this exercise (current iteration/total iterations)
        String iterationsString = "";
        int totalIterations = exerciseForm.getSetForms().size();

        if (totalIterations > 0) {
            // The pass number is capped at the set count. With 3 sets, a view count of 0 shows
            // "1/3", and a view count of 3 shows min(4, 3), which is "3/3", not "4/3".
            int currentIteration = Math.min(exerciseForm.getExerciseViewCount() + 1, totalIterations);
            iterationsString = currentIteration + "/" + totalIterations;
            // The progress is wrapped in strong tags so it renders bold once the text is parsed as
            // HTML below.
            iterationsString = "<strong>" + iterationsString + ": </strong> ";
        }

        // Get the description
        PlanWorkoutBlockExercise planExercise = null;

        if (planWorkout != null) {
            planExercise = planWorkout.exerciseWithId(exerciseForm.getPlanExerciseId());
        }

        String exerciseDescription = iterationsString;

        // Directions from the plan take priority. Without a plan match, an exercise with sets uses
        // its summary, and one without sets uses its instructions.
        if (planExercise != null) {
            exerciseDescription += planExercise.exerciseDirections();

        } else {

            // Description fallback
            if (totalIterations > 0) {
                exerciseDescription += exerciseForm.exerciseSummary();

            } else {
                exerciseDescription += (exerciseForm).getInstructions();
            }
        }

        // Prep html
        Spanned exerciseDescriptionHtml;

        // On API 24 and later, FROM_HTML_MODE_COMPACT places single line breaks between block
        // elements. Older releases only offer the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // v2 for 24+
            exerciseDescriptionHtml = Html.fromHtml(exerciseDescription, Html.FROM_HTML_MODE_COMPACT);
        } else {
            // v1 for pre 24
            exerciseDescriptionHtml = Html.fromHtml(exerciseDescription);
        }

        descriptionLabelView.setText(exerciseDescriptionHtml);


        // Set the display image
        if (StringUtils.isNotBlank(exerciseForm.getExerciseImageUrl())) {
            Picasso.get()
                    .load(exerciseForm.getExerciseImageUrl())
                    .placeholder(R.drawable.placeholder_clipboard)
                    .error(R.drawable.placeholder_clipboard)
                    .into(exerciseImageView);
        }

        if (workoutForm.nextExerciseIndexPath() == null) {
            nextLabelView.setText("DONE");
        } else {
            nextLabelView.setText("NEXT");
        }
        nextLabelView.setText("DONE");

        // The label ends up "NEXT" only when the form has a next exercise that still has remaining
        // sets. Otherwise the "DONE" set just above stays.
        if (workoutForm != null && workoutForm.nextExerciseIndexPath() != null) {
            UserWorkoutFormObject.IndexPath nextIndexPath = workoutForm.nextExerciseIndexPath();
            // The section of the next path selects the block, and its row selects the exercise
            // within that block.
            UserWorkoutBlockForm nextBlock = workoutForm.getBlocks().get(nextIndexPath.getSection());
            UserWorkoutBlockExerciseForm nextExercise = nextBlock.getExercises().get(nextIndexPath.getRow());

            if (nextExercise.remainingSetCount() > 0) {
                nextLabelView.setText("NEXT");
            }
        }
    }

    public void showExercise(UserWorkoutFormObject.IndexPath workoutIndexPath) {

        // When there is no path, no form or no block, the display is cleared through
        // setExerciseForm(null), and no didShowExercise message is sent.
        if (workoutIndexPath == null || workoutForm == null || workoutForm.getBlocks().size() < 1) {
            setExerciseForm(null);
            return;
        }

        // The path is stored on the form before display, so a later setWorkoutForm or next tap
        // resumes from this exercise.
        workoutForm.setLastViewedExercise(workoutIndexPath);

        UserWorkoutBlockForm block = workoutForm.getBlocks().get(workoutIndexPath.getSection());

        UserWorkoutBlockExerciseForm exerciseForm = null;

        // A null block leaves the exercise null, which clears the display. The delegate is still
        // notified with the path.
        if (block != null) {
            exerciseForm = block.getExercises().get(workoutIndexPath.getRow());
        }

        setExerciseForm(exerciseForm);

        notifyMessageDelegate(Messages.didShowExercise.name(), workoutIndexPath);
    }

    @OnClick(R.id.mainButtonView)
    protected void handleMainButtonTap() {
        if (workoutForm == null) {
            return;
        }

        // The payload is the form's last viewed path, which can be null if no exercise has been
        // shown yet.
        notifyMessageDelegate(Messages.mainButtonTap.name(), workoutForm.getLastViewedExercise());
    }

    @OnClick(R.id.nextButtonView)
    protected void handleNextButtonTap() {
        if (workoutForm == null) {
            return;
        }

        UserWorkoutFormObject.IndexPath currentIndexPath = workoutForm.getLastViewedExercise();

        // This uses the same fallback as setWorkoutForm, so a first tap acts on the exercise that
        // would be shown initially.
        if (currentIndexPath == null) {
            currentIndexPath = workoutForm.nextExerciseIndexPath();
        }

        if (currentIndexPath == null) {
            return;
        }

        UserWorkoutBlockForm currentBlock = workoutForm.getBlocks().get(currentIndexPath.getSection());
        UserWorkoutBlockExerciseForm currentExercise = currentBlock.getExercises().get(currentIndexPath.getRow());

        // Count this pass through the exercise
        currentBlock.incrementViewCount(currentExercise);


        // The delegate is told after the count changes, so it sees the updated progress for this
        // path.
        notifyMessageDelegate(Messages.didUpdateProgress.name(), currentIndexPath);

        // Up to this point, the UI showed the current exercise. Depending on the block type,
        // we may now want to go to the next exercise, or stay on this one.

        // Where are we at on the current block type?
        Boolean isCyclical = currentBlock.isBlockTypeCyclical();
        Integer loopIndex = currentExercise.getExerciseViewCount();
        Integer repeatCount = currentExercise.getSetForms().size();

        // A non-cyclical block repeats one exercise until its view count reaches its set count.
        // With 3 sets it stays on that exercise while the count is 1 or 2 and advances at 3. A
        // cyclical block advances on every tap.
        if (!isCyclical && repeatCount > loopIndex) {
            // We aren't done looping this exercise, stay here
            showExercise(currentIndexPath);
            return;
        }

        // When the form reports no next path, showExercise receives null and clears the display.
        showExercise(workoutForm.nextExerciseIndexPath());
    }


}
