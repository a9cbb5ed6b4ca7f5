/*
 * Edits a set's weight with a text field and minus/plus buttons, storing the result in field and
 * reporting each change to the selection delegate. A tap steps by MetricConversionStrategy's
 * weight increment and a long press by ten increments, with decreases floored at 0. Typed text is
 * saved when the field loses focus, after a 150 ms debounce, or at once before any button step.
 * populateField redraws the number and unit from field's value after each change.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.utils.LongPressGestureRecognizer;
import com.jallafen.android.common.views.DSEditText;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.fuzz.android.util.StringUtils;

import org.apache.commons.lang3.math.NumberUtils;

public class LogExerciseSetTileWeightView extends LogExerciseSetTileView
        implements View.OnFocusChangeListener, LongPressGestureRecognizer.LongPressDelegate {

    private static final String TAG = "LogExerciseSetTileWeightView";

    /**
     * Coalesces focus changes so only the last one within 150 ms is handled.
     */
    private Handler debouncer = new Handler();

    @PIView
    private DSEditText weightFieldView;
    @PIView
    private TextView valueUnitView;
    @PIView
    private Button minusButtonView;
    @PIView
    private Button plusButtonView;

    public LogExerciseSetTileWeightView(Context context,
                                        LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
                                        MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_set_tile_weight);
    }

    @PIMethod
    private void setupWeightFieldView(DSEditText fieldView) {
        fieldView.getInputEditText().setOnFocusChangeListener(this);
        fieldView.setAsDecimal();
        fieldView
                .getInputEditText()
                .setTextAppearance(getContext(),
                        R.style.TextAppearance_MyTheme_Headline4);
        fieldView
                .getInputEditText()
                .setTextColor(
                        getResources().getColor(
                                R.color.tile_view_top_edit_text_text));
        fieldView.getInputEditText().setTextAlignment(
                TEXT_ALIGNMENT_CENTER);
        fieldView.getInputEditText().setGravity(android.view.Gravity.CENTER);
        fieldView.getLabel().setVisibility(View.GONE);
    }

    @PIMethod
    private void setupMinusButtonView(Button buttonView) {
        // The recognizer gets this view as its delegate for long presses, while taps are handled
        // by the click listener below.
        buttonView.setOnTouchListener(new LongPressGestureRecognizer(this));
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commitTypedWeight();
                Double increment = MetricConversionStrategy.getWeightIncrementValue();

                // Floored at 0: with an increment of 2.5, a value of 1.0 becomes 0, not -1.5.
                Double value = Math.max(field.getValue() - increment, 0);
                field.setValue(value);

                populateField();
                notifySelectionDelegate("updated", "field", tileIdentifier());
            }
        });
    }

    @PIMethod
    private void setupPlusButtonView(Button buttonView) {
        buttonView.setOnTouchListener(new LongPressGestureRecognizer(this));
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commitTypedWeight();
                Double increment = MetricConversionStrategy.getWeightIncrementValue();

                Double value = field.getValue();
                // No upper bound is applied to the step up.
                value = value + increment;
                field.setValue(value);

                populateField();
                notifySelectionDelegate("updated", "field", tileIdentifier());
            }
        });
    }

    public void onButtonLongPress(View v) {
        commitTypedWeight();
        // Ten increments per long press, e.g. 25 for an increment of 2.5.
        Double increment = MetricConversionStrategy.getWeightIncrementValue() * 10.0;

        // Any view other than the minus button steps up.
        if (v == minusButtonView) {

            Double minusValue = Math.max(field.getValue() - increment, 0);
            field.setValue(minusValue);

        } else {

            Double plusValue = field.getValue();
            plusValue = plusValue + increment;
            field.setValue(plusValue);

        }

        populateField();
        notifySelectionDelegate("updated", "field", tileIdentifier());
    }

    public void onFocusChange(final View v, final boolean hasFocus) {
        debouncer.removeCallbacksAndMessages(null);
        debouncer.postDelayed(new Runnable() {
            @Override
            public void run() {
                onFocusChangeDebounced(v, hasFocus);
            }
        }, 150L);

    }

    private void onFocusChangeDebounced(final View v, final boolean hasFocus) {
        // Gaining focus needs no action; the typed text is read only when focus leaves.
        if (hasFocus) {
            return;
        }

        // Unparsable text becomes -1, which leaves the stored value unchanged.
        Double typedValue = NumberUtils.toDouble(StringUtils.stringSanitize(this.weightFieldView.getInputText()), -1d);

        if (typedValue > -1) {

            // The typed number is converted by MetricConversionStrategy before storing, since
            // field holds the value that populateField formats for display.
            typedValue =
                    MetricConversionStrategy.convertDisplayWeightNumber(typedValue);

            this.field.setValue(typedValue);

        }

        // Reported even when nothing was stored; the redraw then replaces rejected text with the
        // stored value.
        notifySelectionDelegate("updated", "field", tileIdentifier());
        populateField();
    }

    /** A weight typed into the still focused field is stored before a button steps from it. */
    private void commitTypedWeight() {
        // Runs the debounced handler at once, so the step that follows starts from the typed
        // weight.
        if (weightFieldView.getInputEditText().hasFocus()) {
            onFocusChangeDebounced(weightFieldView.getInputEditText(), false);
        }
    }

    public void updateMainUi() {
        super.updateMainUi();
        populateField();
    }

    private void populateField() {
        // Zero or negative values show as "0" rather than being formatted.
        String displayValue = "0";
        if (field.getValue() > 0) {
            displayValue = MetricConversionStrategy.displayWeightValue(field.getValue());
        }

        String unit = MetricConversionStrategy.displayWeightUnit(field.getValue());

        // Writes are skipped when the field already shows the same text.
        if (!this.weightFieldView.getInputText().equals("" + displayValue)) {
            this.weightFieldView.setInputText("" + displayValue);
        }

        if (!this.valueUnitView.getText().equals(unit)) {
            this.valueUnitView.setText(unit);
        }
    }
}
