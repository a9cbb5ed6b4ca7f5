/*
 * Binds an alternate exercise from the row's data map to a tappable row with an optional label,
 * name, summary and thumbnail. updateMainUi fills the views from "altExercise", while clicks read
 * the "tap" map only at click time, so rebinding with new data changes what the next click sends.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.exercises.ExerciseGroupExerciseCellView;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

import org.apache.commons.lang3.StringUtils;

import java.util.Map;

/**
 * An alternate exercise that can replace the one being logged ("altExercise"); a tap sends the
 * row's "tap" (action, type and "itemId", the alternate's exercise id).
 */
public class LogExerciseAltExerciseCellView extends ItemView {

    @PIView private View contentView;
    @PIView private ImageView exerciseImageView;
    @PIView private TextView labelLabelView;
    @PIView private TextView nameLabelView;
    @PIView private TextView summaryLabelView;

    public LogExerciseAltExerciseCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_alt_exercise_cell);
        contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> tap = (Map<String, String>) data.get("tap");
                // The third argument is the map's "itemId" entry, not "value"; a "tap" map without
                // it sends null, and a row with no "tap" map throws NullPointerException on click.
                notifySelectionDelegate(tap.get("action"), tap.get("type"), tap.get("itemId"));
            }
        });
    }

    @Override
    public void updateMainUi() {
        AltExercise altExercise = (AltExercise) data.get("altExercise");
        labelLabelView.setText(altExercise.getLabel());
        // A blank label (null, empty or whitespace only) is hidden with GONE, so it takes no space
        // instead of leaving an empty line.
        labelLabelView.setVisibility(StringUtils.isNotBlank(altExercise.getLabel()) ? VISIBLE : GONE);
        nameLabelView.setText(altExercise.getName());
        summaryLabelView.setText(altExercise.exerciseSummary());
        // Uses the shared thumbnail loader, which shows the default image first and loads the URL
        // only when it is not blank.
        ExerciseGroupExerciseCellView.showThumbnail(exerciseImageView, altExercise.getThumbnail());
    }
}
