/*
 * Edits free-text notes for either a workout form or an exercise form passed in as arguments. The
 * workout flag only picks the title and hint text. Which form is read and written depends on which
 * one is non-null, with the workout form checked first. setupNotes fills the input from the
 * existing notes, and save writes the text back into that same form object, then goes back.
 */
package com.jallafen.android.common.fragments.workouts;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.util.StringUtils;

public class NotesFragment extends AppFragment
{
    private static final String TAG = "NotesFragment";

    @PIView private EditText notesInput;
    @PIView private TextView titleTextVew;
    @PIArg(argName = "WorkoutForm")
    private UserWorkoutFormObject mWorkoutForm;
    @PIArg(argName = "ExerciseForm")
    private UserWorkoutBlockExerciseForm mExerciseForm;
    @PIArg(argName = "workout")
    private boolean isWorkout = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        // isWorkout must already hold its argument value here; it defaults to false, which gives
        // the exercise title.
        mTitle = this.getString(isWorkout ? R.string.workout_notes : R.string.exercise_notes);


        mLayout = R.layout.fragment_notes;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isWorkout) {
            titleTextVew.setText("Add Workout Notes");
            notesInput.setHint("Enter notes for this workout...");
        } else {
            titleTextVew.setText("Add Exercise Notes");
            notesInput.setHint("Enter notes for this exercise...");
        }
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    @Override
    public void actionBarForFragment(boolean animated) {
        super.actionBarForFragment(animated);
        // The bottom bar is hidden only on the non-animated call.
        if (!animated) {
            this.getMainActivity().hideBottomBar();
        }
    }

    /**
     * Bound to the notesInput view by id. Null or empty notes leave the input as laid out, and
     * workout notes win when both forms are set.
     */
    @PIMethod(id = R.id.notesInput)
    private void setupNotes(EditText input) {
        if (mWorkoutForm != null && StringUtils.stringNotNullOrEmpty(mWorkoutForm.getNotes()))
            input.setText(mWorkoutForm.getNotes());
        else if (mExerciseForm != null && StringUtils.stringNotNullOrEmpty(mExerciseForm.getUserNotes()))
            input.setText(mExerciseForm.getUserNotes());
    }

    @PIMethod
    private void onClickSaveButton() {
        // The text goes into the argument form object itself, and an empty input saves an empty
        // string; when neither form is set nothing is stored.
        String notes = notesInput.getText().toString();
        if (mWorkoutForm != null)
            mWorkoutForm.setNotes(notes);
        else if (mExerciseForm != null)
          mExerciseForm.setUserNotes(notes);

        // Going back is the only way this screen finishes; no result message is sent.
        this.getMainActivity().onBackPressed();
    }

}
