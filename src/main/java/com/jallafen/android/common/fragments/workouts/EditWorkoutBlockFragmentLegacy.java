/*
 * Edits one block of a workout form. The workout form and a block index come in as arguments, and
 * the screen works on clones of the form and of that block. updateMainUi fills the name, type,
 * rounds and time fields from the block. The type buttons set selectedBlockTypeIndex, which drives
 * the button colours, the clearing of unused fields and which of the rounds and time wrappers are
 * visible. On save the field values are written back, the block is placed into the cloned form at
 * its index, and the form is returned through popFragment.
 */
package com.jallafen.android.common.fragments.workouts;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jallafen.android.common.R;
import com.jallafen.android.common.dialogs.HourMinuteSecondPickerDialog;
import com.jallafen.android.common.fragments.LegacyContentFragment;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.dialogviews.HourMinuteSecondView;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.google.android.material.card.MaterialCardView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.concurrent.TimeUnit;

public class EditWorkoutBlockFragmentLegacy extends LegacyContentFragment
{

    private static final String TAG = "EditWorkoutBlockFragmen";

    @PIView private SegmentedGroup    blockTypeView;
    @PIView private MaterialCardView blockTypeNormalWrapperView;
    @PIView private Button            blockTypeNormalButtonView;
    @PIView private MaterialCardView blockTypeCircuitWrapperView;
    @PIView private Button            blockTypeCircuitButtonView;
    @PIView private MaterialCardView blockTypeSupersetWrapperView;
    @PIView private Button            blockTypeSupersetButtonView;

    @PIView private EditText blockNameFieldView;
    @PIView private EditText    roundsFieldView;
    @PIView private View roundsWrapperView;
    @PIView private EditText    timeFieldView;
    @PIView private View timeWrapperView;

    /**
     * The workout form containing the block we are editing.
     */
    @PIArg
    private UserWorkoutFormObject workoutForm;

    /**
     * The block we are currently editing.
     */
    private UserWorkoutBlockForm blockForm;
    /**
     * The index of that block in the block array.
     */
    @PIArg
    private Integer blockIndex;

    /**
     * The currently selected block type index.
     */
    private Integer selectedBlockTypeIndex;



    /**
     * The name of updateWorkoutForm is the message key sent along with the edited workout form
     * when this screen is popped.
     */
    public enum Messages
    {
        updateWorkoutForm
    }


    //////////////////////////////////////
    /////////// Lifecycle /////////////
    //////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // workoutForm and blockIndex must be filled in by the time super.onCreate returns, since
        // the lines below dereference both.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_edit_workout_block;
        mTitle = this.getString(R.string.edit_block);

        // Edits go to the clone() results, not to the argument objects, so the caller sees changes
        // only through the popFragment message on save. The block is cloned out of the already
        // cloned form, and blockIndex must be a valid position in its block list.
        this.workoutForm = this.workoutForm.clone();
        this.blockForm = this.workoutForm.getBlocks().get(this.blockIndex).clone();
    }


    //////////////////////////////////
    /////////// Callbacks /////////////
    //////////////////////////////////

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound by this point, so the fields can be filled from blockForm.
        this.updateMainUi();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing after the base call leaves this screen with no options menu items.
        menu.clear();
    }

    @PIMethod
    private void onClickBlockTypeNormalButtonView()
    {
        // The values 0, 1 and 2 are positions in UserWorkoutBlockForm.coreBlockTypes, which the
        // field clearing, the visibility update and save all read back, so this button-to-index
        // mapping must match that list's order.
        this.selectedBlockTypeIndex = 0;
        this.updateBlockTypesUI();
        // Runs before the visibility update so that fields about to be hidden are already emptied;
        // it also zeroes blockForm's time right away, not only on save.
        this.updateEditTextFields();
        this.updateRoundsAndTimeUiVisibility();
    }

    @PIMethod
    private void onClickBlockTypeCircuitButtonView()
    {
        this.selectedBlockTypeIndex = 1;
        this.updateBlockTypesUI();
        this.updateEditTextFields();
        this.updateRoundsAndTimeUiVisibility();
    }

    @PIMethod
    private void onClickBlockTypeSupersetButtonView()
    {
        this.selectedBlockTypeIndex = 2;
        this.updateBlockTypesUI();
        this.updateEditTextFields();
        this.updateRoundsAndTimeUiVisibility();
    }

    @PIMethod
    private void onClickSaveButtonView()
    {
        // Appending an empty string turns the Editable into a String, so an empty field saves an
        // empty name.
        this.blockForm.setName(this.blockNameFieldView.getText() + "");
        this.blockForm.setBlockType(UserWorkoutBlockForm.coreBlockTypes.get(this.selectedBlockTypeIndex));

        // An empty rounds field saves 0; non-empty text goes through Long.valueOf, which throws
        // NumberFormatException for text it cannot parse.
        if(this.roundsFieldView.getText() != null && this.roundsFieldView.getText().length() > 0)
            this.blockForm.setRounds(Long.valueOf(this.roundsFieldView.getText() + ""));
        else
            this.blockForm.setRounds(0L);

        // Circuit also has time.
        // Normal and Superset should not show time.
        if(!this.blockForm.getBlockType().equals("circuit"))
            this.blockForm.setTime(0L);

        // Save the updated block form at the correct index.
        this.workoutForm.getBlocks().set(this.blockIndex, this.blockForm);

        // Hands the edited form back to the previous screen under the updateWorkoutForm key.
        this.getMainActivity().popFragment(Messages.updateWorkoutForm.name(), this.workoutForm);

    }

    @PIMethod
    private void onClickTimeButtonView()
    {
        // The listener writes the picked time straight into the cloned blockForm; it reaches the
        // workout form only when save runs.
        HourMinuteSecondPickerDialog dialog = new HourMinuteSecondPickerDialog(this.getContext(),
                new HourMinuteSecondPickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(HourMinuteSecondView view)
                    {
                        int hours = view.getCurrentHour();
                        int minutes = view.getCurrentMinute();
                        int seconds = view.getCurrentSecond();
                        // Total seconds; for example 1 hour, 2 minutes and 3 seconds gives 3600 +
                        // 120 + 3 = 3723.
                        Long totalSeconds = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;
                        blockForm.setTime(totalSeconds);

                        // getTimerTime is given milliseconds, hence the multiply by 1000; a total
                        // of zero empties the field.
                        if(totalSeconds > 0)
                            timeFieldView.setText(DateUtils.getTimerTime(blockForm.getTime() * 1000));
                        else
                            timeFieldView.setText(null);
                    }
                });
        // A block with no time yet opens the picker at zero.
        Long time = this.blockForm.getTime();
        if (time == null)
            time = 0L;

        dialog.setTotalTimeMillis(time * 1000);
        dialog.setTitle(this.getContext().getString(R.string.alert_select_time));
        dialog.show();
    }


    //////////////////////////////////
    /////////// UI Methods /////////////
    //////////////////////////////////

    @Override
    protected void updateMainUi()
    {
        super.updateMainUi();

        this.blockNameFieldView.setText(this.blockForm.getName());
        // Precondition: the block's type is an entry of coreBlockTypes, because the index found
        // here is passed to coreBlockTypes.get later.
        this.selectedBlockTypeIndex = UserWorkoutBlockForm.coreBlockTypes.indexOf(this.blockForm.getBlockType());

        this.updateBlockTypesUI();

        // Null or zero rounds show as an empty field, and save turns an empty field back into 0.
        if(this.blockForm.getRounds() != null && this.blockForm.getRounds() > 0)
            this.roundsFieldView.setText(this.blockForm.getRounds() + "");
        else
            this.roundsFieldView.setText("");

        // Time is stored in seconds and displayed through getTimerTime in milliseconds.
        if(this.blockForm.getTime() != null && this.blockForm.getTime() > 0)
            this.timeFieldView.setText(DateUtils.getTimerTime(this.blockForm.getTime() * 1000));
        else
            this.timeFieldView.setText("");

        this.updateRoundsAndTimeUiVisibility();
    }

    private void updateBlockTypesUI()
    {
        // All three are reset first so that exactly one button ends up in the selected colours;
        // any index other than 0 or 1 falls through to the superset button.
        this.setDefaultButtonColors(this.blockTypeNormalButtonView, this.blockTypeNormalWrapperView);
        this.setDefaultButtonColors(this.blockTypeCircuitButtonView, this.blockTypeCircuitWrapperView);
        this.setDefaultButtonColors(this.blockTypeSupersetButtonView, this.blockTypeSupersetWrapperView);

        if(this.selectedBlockTypeIndex == 0)
            this.setSelectedButtonColors(this.blockTypeNormalButtonView, this.blockTypeNormalWrapperView);
        else if(this.selectedBlockTypeIndex == 1)
            this.setSelectedButtonColors(this.blockTypeCircuitButtonView, this.blockTypeCircuitWrapperView);
        else
            this.setSelectedButtonColors(this.blockTypeSupersetButtonView, this.blockTypeSupersetWrapperView);

    }

    private void updateEditTextFields()
    {
        // Clears the values the selected type does not use: superset keeps rounds and drops time,
        // normal drops both, and circuit leaves both untouched.
        String selectedBlockType = UserWorkoutBlockForm.coreBlockTypes.get(this.selectedBlockTypeIndex);
        if(selectedBlockType.equals("superset"))
        {
            this.timeFieldView.setText("");
            this.blockForm.setTime(0L);
        }
        else if(selectedBlockType.equals("normal"))
        {
            this.roundsFieldView.setText("");
            this.timeFieldView.setText("");
            this.blockForm.setTime(0L);
        }
    }


    /**
     * Shows the rounds or time fields base on whether we have a circuit.
     * Note we use View.INVISIBLE so that the layout is not mangled.
     */
    protected void updateRoundsAndTimeUiVisibility()
    {
        // Both wrappers are hidden first, then only the ones the selected type uses are shown
        // again.
        this.roundsWrapperView.setVisibility(View.INVISIBLE);
        this.timeWrapperView.setVisibility(View.INVISIBLE);
        String selectedBlockType = UserWorkoutBlockForm.coreBlockTypes.get(this.selectedBlockTypeIndex);

        // As long as the block type is circuit, we can have rounds and time.
        if(selectedBlockType.equals("circuit"))
        {
            this.roundsWrapperView.setVisibility(View.VISIBLE);
            this.timeWrapperView.setVisibility(View.VISIBLE);
        }
        // As long as the block type is superset, we can have rounds.
        else if(selectedBlockType.equals("superset"))
        {
            this.roundsWrapperView.setVisibility(View.VISIBLE);
        }
    }

    private void setDefaultButtonColors(Button button, MaterialCardView wrapper)
    {
        // Unselected look: text and card background come from the edit_block_cell_button colour
        // resources.
        button.setTextColor(getResources().getColor(R.color.edit_block_cell_button_text));
        wrapper.setCardBackgroundColor(getResources().getColor(R.color.edit_block_cell_button_background));
    }

    private void setSelectedButtonColors(Button button, MaterialCardView wrapper)
    {
        // Selected look: white text on a main_color card.
        button.setTextColor(Color.WHITE);
        wrapper.setCardBackgroundColor(getResources().getColor(R.color.main_color));
    }
}
