/*
 * Edits a repetition count held in the inherited `field`, where a negative value is shown as
 * "MAX". A tap steps the count by 1 and a long press by 10. Minus floors at 0, and plus truncates
 * the value before adding, so MAX steps up to at least 1 or 10. Typed text is stored on a focus
 * loss debounced by 150 ms, or through commitTypedReps before any button step. The value must be
 * non-null, since every path unboxes it without a check.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.utils.LongPressGestureRecognizer;
import com.jallafen.android.common.views.DSEditText;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.fuzz.android.util.StringUtils;

import org.apache.commons.lang3.math.NumberUtils;

public class LogExerciseSetTileRepsView extends LogExerciseSetTileView
		implements View.OnFocusChangeListener, LongPressGestureRecognizer.LongPressDelegate {

	@PIView private DSEditText repsFieldView;
	@PIView private TextView valueUnitView;
	@PIView private Button minusButtonView;
	@PIView private Button plusButtonView;

	private Handler debouncer = new Handler();
	private static final String TAG = "LogExerciseSetTileRepsView";

	public LogExerciseSetTileRepsView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
			MessageDelegate messageDelegate) {
		super(context, selectionDelegate, messageDelegate);
	}

	@Override
	protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_log_exercise_set_tile_reps);
	}

	@PIMethod
	private void setupRepsFieldView(DSEditText fieldView) {
		fieldView.getInputEditText().setOnFocusChangeListener(this);
		fieldView.getInputEditText().setTextAppearance(getContext(), R.style.TextAppearance_MyTheme_Headline4);
		fieldView.getInputEditText().setTextColor(getResources().getColor(R.color.tile_view_top_edit_text_text));
		fieldView.getInputEditText().setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		fieldView.getInputEditText().setGravity(Gravity.CENTER);

		// hide the default label
		fieldView.getLabel().setVisibility(GONE);
	}

	@PIMethod
	private void setupMinusButtonView(Button buttonView) {
		buttonView.setOnTouchListener(new LongPressGestureRecognizer(this));
		buttonView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				commitTypedReps();
				// 5 gives 4, 0 stays 0, and MAX (-1) gives max(-2, 0) = 0.
				Double newValue = Math.max(field.getValue() - 1, 0);
				field.setValue(newValue);
				populateField();
				notifySelectionDelegate("updated", "field", tileIdentifier());
			}
		});
	}

	@PIMethod
	private void setupPlusButtonView(Button buttonView) {
		buttonView.setOnTouchListener(new LongPressGestureRecognizer(this));
		buttonView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				commitTypedReps();
				// Truncation comes before adding, so 2.7 gives 3 and MAX (-1) gives max(0, 1) = 1.
				Double newValue = Math.max(field.getValue().intValue() + 1, 1.0);
				field.setValue(newValue);
				populateField();
				notifySelectionDelegate("updated", "field", tileIdentifier());
			}
		});
	}

	@Override
	public void onButtonLongPress(View view) {
		commitTypedReps();
		if (view == minusButtonView) {
			// 12 gives 2 and 4 gives max(-6, 0) = 0.
			Double newValue = Math.max(field.getValue() - 10, 0);
			field.setValue(newValue);
		}
		else {
			// 3 gives 13, while MAX (-1) gives max(9, 10) = 10.
			Double newValue = Math.max(field.getValue().intValue() + 10, 10.0);
			field.setValue(newValue);
		}
		populateField();
		notifySelectionDelegate("updated", "field", tileIdentifier());
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		// Debounce focus changes so only the last one within 150 ms is handled.
		debouncer.removeCallbacksAndMessages(null);
		debouncer.postDelayed(new Runnable() {
			@Override
			public void run() {
				onFocusChangeDebounced(v, hasFocus);
			}
		}, 150);
	}

	private void onFocusChangeDebounced(View v, boolean hasFocus) {
		if (hasFocus) {
			// a negative value is shown as MAX; clear it for editing
			if (field.getValue().intValue() < 0) {
				repsFieldView.setInputText("");
			}
		}
		else {
			// The "MAX" text, empty text or a negative entry parses to -1 or below and is not
			// stored, so a MAX value survives a focus pass; "8" is stored as 8.0.
			Integer value = NumberUtils.toInt(StringUtils.stringSanitize(repsFieldView.getInputText()), -1);
			if (value > -1) {
				field.setValue(new Double(value));
			}
			notifySelectionDelegate("updated", "field", tileIdentifier());
			populateField();
		}
	}

	/** A count typed into the still focused field is stored before a button steps from it. */
	private void commitTypedReps() {
		// Without focus the box holds nothing uncommitted, so no commit is needed.
		if (repsFieldView.getInputEditText().hasFocus()) {
			onFocusChangeDebounced(repsFieldView.getInputEditText(), false);
		}
	}

	@Override
	public void updateMainUi() {
		super.updateMainUi();
		populateField();
	}

	private void populateField() {
		String repsUnit;

		// intValue truncates, so 2.7 is shown as 2.
		Integer value = field.getValue().intValue();

		// Only exactly 1 is singular; 0, 2 and MAX all use "reps".
		if (value == 1) {
			repsUnit = "rep";
		}
		else {
			repsUnit = "reps";
		}

		// Unlike the unit label, the text is rewritten on every call, so any partial input is
		// replaced by the stored count.
		if (value > 0) {
			repsFieldView.setInputText("" + value);
		}
		else if (value < 0) {
			repsFieldView.setInputText("MAX");
		}
		else {
			repsFieldView.setInputText("0");
		}

		if (!valueUnitView.getText().equals(repsUnit)) {
			valueUnitView.setText(repsUnit);
		}
	}

}
