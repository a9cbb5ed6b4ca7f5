/*
 * Two-way binding between a workout form's score and editable fields. setWorkoutForm pushes the
 * score type, values and Rx flag into the views while the binding flag is raised. The listeners
 * added in setupUI send user edits out through the message delegate only while that flag is down.
 * Nothing here writes an edit back into the form.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.views.IBView;
import com.jallafen.android.common.views.plans.PlanWorkoutScoringCellView;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Score entry of a workout being logged. A score type of two parts ("rounds_and_reps") gets two
 * fields. Edits are sent as "updatedNumberValue" (scoreValueOne / scoreValueTwo, a Double or null
 * when empty) and "updatedToggleValue" (isRx), each with {"propName", "newValue"}.
 */
public class LogWorkoutScoreView extends IBView {

    @PIView private TextView titleLabelView;
    @PIView private EditText valueOneFieldView;
    @PIView private EditText valueTwoFieldView;
    @PIView private CheckBox rxCheckBoxView;

    /** True while the fields are filled from the form, so nothing is sent back. */
    private boolean binding;

    public LogWorkoutScoreView(Context context) {
        super(context);
    }

    public LogWorkoutScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_workout_score);
        valueOneFieldView.addTextChangedListener(numberWatcher("scoreValueOne"));
        valueTwoFieldView.addTextChangedListener(numberWatcher("scoreValueTwo"));
        rxCheckBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!binding) notifyValue("updatedToggleValue", "isRx", isChecked);
            }
        });
    }

    private TextWatcher numberWatcher(final String propName) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Without this check, filling the fields in setWorkoutForm would echo each value
                // back as if the user had typed it.
                if (binding) return;
                Double value = null;
                try {
                    // Double.valueOf accepts text such as "12.5" or " 3 "; text such as "", "." or
                    // "-" throws and leaves the value null.
                    value = Double.valueOf(s.toString());
                } catch (NumberFormatException e) {
                    // empty or partial input clears the value
                }
                // Sent on every change, including cleared or unparseable text, so the receiver
                // gets null rather than keeping a stale number.
                notifyValue("updatedNumberValue", propName, value);
            }
        };
    }

    /**
     * Each call builds a new map holding the property name and value; newValue may be null, a
     * Double or a Boolean.
     */
    private void notifyValue(String message, String propName, Object newValue) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("propName", propName);
        payload.put("newValue", newValue);
        notifyMessageDelegate(message, payload);
    }

    public void setWorkoutForm(UserWorkoutFormObject workoutForm) {
        String scoreType = workoutForm.getScoreType();
        // A form without a score type leaves all views and the binding flag untouched.
        if (scoreType == null) return;

        // Raised before the setText and setChecked calls below, because those calls fire the text
        // watchers and the check listener immediately.
        binding = true;
        // For example "rounds_and_reps" splits into "rounds" and "reps" and shows two fields; a
        // type without "_and_" gives one part and hides the second field.
        String[] parts = scoreType.split("_and_");
        titleLabelView.setText("Score: " + PlanWorkoutScoringCellView.scoreTitle(scoreType));
        valueOneFieldView.setHint(PlanWorkoutScoringCellView.scoreTitle(parts[0]));
        valueTwoFieldView.setHint(parts.length > 1 ? PlanWorkoutScoringCellView.scoreTitle(parts[1]) : "");
        valueTwoFieldView.setVisibility(parts.length > 1 ? VISIBLE : GONE);
        showValue(valueOneFieldView, workoutForm.getScoreValueOne());
        // Runs even for the hidden second field, so an old value there is cleared when the new
        // form has none.
        showValue(valueTwoFieldView, workoutForm.getScoreValueTwo());
        rxCheckBoxView.setChecked(Boolean.TRUE.equals(workoutForm.getRx()));
        binding = false;
    }

    /** Leaves a field that already shows the value alone, so typing is not disturbed. */
    private static void showValue(EditText field, Double value) {
        // For example 12.0 shows as "12" and 12.5 as "12.5"; the pattern drops trailing zeros and
        // keeps at most two decimals.
        String text = value == null ? "" : new DecimalFormat("0.##").format(value);
        if (!text.equals(field.getText().toString())) field.setText(text);
    }
}
