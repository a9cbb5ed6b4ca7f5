/*
 * A list cell for workout editing that shows one exercise of a workout block, along with the
 * block's header, colours and a selection radio button. Its content comes from the data map:
 * updateMainUi reads blockIndex, blockForm, exerciseForm, exercise and selected, and the header
 * update reads isFirstBlock. Header taps send an editBlock selection carrying the block index.
 * Taps on the radio wrapper flip selected, redraw, and send the toggle map's action, type and
 * value with the new state appended. Drawing sets the name, description and image, colours the
 * cell by block type, then chooses header, separator and padding from the exercise's place in its
 * block.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.utils.ColorUtils;
import com.jallafen.android.common.views.HollowButtonView;
import com.jallafen.android.common.views.ItemView;
import com.fuzz.android.device.DeviceInfo;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.fuzz.android.util.StringUtils;
import com.squareup.picasso.Picasso;

import java.util.Map;

public class EditWorkoutExerciseCellView extends ItemView {

    private static final String TAG = "EditWorkoutExerciseCellView";

    @PIView private View blockSeparatorView;

    @PIView private View blockIndicatorView;
    @PIView private FrameLayout headerView;

    @PIView private LinearLayout headerTapView;
    @PIView private FrameLayout radioButtonWrapperView;

    @PIView private ImageView mainImageView;
    @PIView private ImageView dragButtonView;
    @PIView private RadioButton radioButtonView;
    @PIView private LinearLayout exerciseWrapperView;

    @PIView private TextView blockTitleLabelView;
    @PIView private TextView nameTextView;
    @PIView private TextView descriptionTextView;
    @PIView private HollowButtonView editButtonView;

    /**
     * Cached from the data map at the start of updateMainUi; the two helper methods read these, so
     * they must run after that assignment.
     */
    private Integer blockIndex;
    private UserWorkoutBlockForm blockForm;
    private UserWorkoutBlockExerciseForm exerciseForm;
    private Exercise exercise;

    public EditWorkoutExerciseCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_edit_workout_exercise_cell);

        // layout
        setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        headerTapView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // String.valueOf turns a block index of 2 into "2", and a missing entry into
                // "null".
                String blockIndexText = String.valueOf(EditWorkoutExerciseCellView.this.data.get("blockIndex"));
                notifySelectionDelegate("editBlock", "block", blockIndexText);
            }
        });
        radioButtonWrapperView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the inverse of what the radio button shows and is written back
                // to data, since updateMainUi reads it from there when redrawing.
                Boolean newState = !radioButtonView.isChecked();
                data.put("selected", newState);
                updateMainUi();

                // The data map must hold a toggle map with action, type and value entries.
                Map<String, String> toggle = (Map<String, String>)data.get("toggle");
                String action = toggle.get("action");
                String type = toggle.get("type");
                // A toggle value of "7" with the button turned on gives "7:true".
                String value = toggle.get("value") + ":" + (newState ? "true" : "false");

                notifySelectionDelegate(action, type, value);
            }
        });
    }

    @Override
    public void updateMainUi() {
        // exercise, blockForm and exerciseForm must be present, because their methods are called
        // below without null checks.
        blockIndex = (Integer)data.get("blockIndex");
        blockForm = (UserWorkoutBlockForm)data.get("blockForm");
        exerciseForm = (UserWorkoutBlockExerciseForm)data.get("exerciseForm");
        exercise = (Exercise)data.get("exercise");

        Boolean selected = (Boolean)data.get("selected");
        // A missing selected entry counts as unselected.
        selected = (selected == null) ? false : selected;
        radioButtonView.setChecked(selected);

        // content
        nameTextView.setText(exercise.getName());
        // Set forms take priority: with at least one, the exercise summary is shown; otherwise the
        // instructions if non-empty; otherwise an empty string.
        String description = (exerciseForm.getSetForms().size() > 0) ? exerciseForm.exerciseSummary() :
                (StringUtils.stringNotNullOrEmpty(exerciseForm.getInstructions()) ? exerciseForm.getInstructions() : "");
        descriptionTextView.setText(description);

        // Resetting to the default image first stops a previous exercise's picture from staying
        // when this one has no thumbnail.
        mainImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_image_sm));
        if (StringUtils.stringNotNullOrEmpty(exercise.getThumbnail())) {
            Picasso
                    .get()
                    .load(exercise.getThumbnail())
                    .placeholder(R.drawable.default_image_sm)
                    .error(R.drawable.default_image_sm)
                    .into(mainImageView)
            ;
        }

        updateBlockTypeUi();
        updateHeaderUi();
    }

    private void updateBlockTypeUi() {
        // Blocks that are neither superset nor circuit keep these "other" colours.
        int blockColor = getResources().getColor(R.color.workout_block_other_background);
        int blockSecondaryColor = getResources().getColor(R.color.workout_block_other_secondary_background);
        if (blockForm.getBlockType().equals("superset")) {
            blockColor = getResources().getColor(R.color.workout_block_superset_background);
            blockSecondaryColor = getResources().getColor(R.color.workout_block_superset_secondary_background);
        } else if (blockForm.getBlockType().equals("circuit")) {
            blockColor = getResources().getColor(R.color.workout_block_circuit_background);
            blockSecondaryColor = getResources().getColor(R.color.workout_block_circuit_secondary_background);
        }

        Boolean selected = (Boolean)data.get("selected");
        // Comparing from the Boolean side lets a null selected value count as false; only a
        // selected cell's main colour is darkened, with a delta of 12.
        if (new Boolean(true).equals(selected)) {
            blockColor = ColorUtils.darkerColorWithDelta(blockColor, 12);
        }
        setBackgroundColor(blockColor);

        // The indicator strip always uses the secondary colour, which is never darkened.
        blockIndicatorView.setBackgroundColor(blockSecondaryColor);
    }


    private void updateHeaderUi() {
        String title = blockForm.blockSummary();
        blockTitleLabelView.setText(title);
        editButtonView.setTitle("Edit block");

        // isFirstBlock must be present in the data map, since it is unboxed in the separator test
        // below.
        Boolean isFirstBlock = (Boolean)data.get("isFirstBlock");
        Boolean isFirstExercise = blockForm.blockStates(exerciseForm).contains(PlanWorkoutBlockExercise.BlockCellState.FIRST);
        Boolean isCoreBlock = UserWorkoutBlockForm.coreBlockTypes.contains(blockForm.getBlockType());

        // header visibility
        int separatorVisibility = (!isFirstBlock && isFirstExercise) ? VISIBLE : GONE;
        blockSeparatorView.setVisibility(separatorVisibility);

        // The block header shows only for core block types, and only on their first exercise.
        int visibility = (isCoreBlock && isFirstExercise) ? VISIBLE : GONE;
        headerView.setVisibility(visibility);

        // padding
        int horizontalPadding = DeviceInfo.dip(10, getContext());
        // The first exercise of a block gets no top padding, so it sits directly under the header;
        // later ones get the extra-extra-small margin.
        int topPadding = isFirstExercise ? 0 : (int)getResources().getDimension(R.dimen.xxs_margin);
        int bottomPadding = (int)getResources().getDimension(R.dimen.xs_margin);
        exerciseWrapperView.setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);
    }
}
