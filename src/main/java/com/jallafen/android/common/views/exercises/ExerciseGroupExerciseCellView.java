package com.jallafen.android.common.views.exercises;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.views.ItemView;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

import java.util.Map;

/**
 * An exercise of the library ("exercise"): thumbnail, name and summary; the list sends the row's
 * "tap". Unless "isBrowsing", a check box shows "isSelected" and sends the row's "toggle". The
 * host flips "isSelected" in the row map, so the box is redrawn from it right after.
 */
public class ExerciseGroupExerciseCellView extends ItemView {

    @PIView private ImageView exerciseImageView;
    @PIView private TextView nameLabelView;
    @PIView private TextView summaryLabelView;
    @PIView private CheckBox selectionCheckBoxView;

    public ExerciseGroupExerciseCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_exercise_group_exercise_cell);
        selectionCheckBoxView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's "toggle" map holds action, type and value. The host flips "isSelected"
                // in this same row map while handling the call.
                Map<String, String> toggle = (Map<String, String>) data.get("toggle");
                notifySelectionDelegate(toggle.get("action"), toggle.get("type"), toggle.get("value"));
                // Redraw after the delegate has run so the box shows the host's "isSelected", not
                // only the state the click left.
                updateMainUi();
            }
        });
    }

    @Override
    public void updateMainUi() {
        Exercise exercise = (Exercise) data.get("exercise");
        nameLabelView.setText(exercise.getName());
        summaryLabelView.setText(exercise.exerciseSummary());
        showThumbnail(exerciseImageView, exercise.getThumbnail());

        // A missing "isBrowsing" counts as false, so the box is shown.
        selectionCheckBoxView.setVisibility(Boolean.TRUE.equals(data.get("isBrowsing")) ? GONE : VISIBLE);
        selectionCheckBoxView.setChecked(Boolean.TRUE.equals(data.get("isSelected")));
    }

    /**
     * Loads an exercise thumbnail, or shows the default image when there is no URL.
     */
    public static void showThumbnail(ImageView view, String url) {
        // The default is set first so a reused row drops its earlier image when this one has no
        // URL.
        view.setImageResource(R.drawable.default_image_sm);
        if (StringUtils.isNotBlank(url))
            Picasso.get().load(url).placeholder(R.drawable.default_image_sm).error(R.drawable.default_image_sm).into(view);
    }
}
