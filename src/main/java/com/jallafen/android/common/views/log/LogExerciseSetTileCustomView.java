/*
 * Edits one numeric value held in the inherited `field` through a text box and minus/plus buttons,
 * and shows the field's name above it. A tap steps the value by 1 and a long press steps it by 10.
 * Minus never goes below 0, and a null value counts as 0 throughout. Typed text is stored when
 * focus leaves the box, after a 150 ms debounce, or at once through commitTypedValue before any
 * button step. Every change ends in populateField and an "updated" notice to the selection
 * delegate.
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

public class LogExerciseSetTileCustomView extends LogExerciseSetTileView
		implements View.OnFocusChangeListener, LongPressGestureRecognizer.LongPressDelegate {

	@PIView private DSEditText customFieldView;
	@PIView private Button minusButtonView;
	@PIView private Button plusButtonView;
	@PIView private TextView customNameView;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the view, and each
	 * tile has its own queue of pending focus callbacks.
	 */
	private Handler debouncer = new Handler();
	private static final String TAG = "LogExerciseSetTileCustomView";

	public LogExerciseSetTileCustomView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
										MessageDelegate messageDelegate) {
		super(context, selectionDelegate, messageDelegate);
	}

	@Override
	protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_log_exercise_set_tile_custom);
	}

	@PIMethod
	private void setupCustomFieldView(DSEditText fieldView) {
		// Focus changes on the inner edit text go through onFocusChange, so losing focus is what
		// parses and stores typed text.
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
				// The typed number is stored first so the step starts from it: with 7 typed over a
				// stored 3, minus gives 6, not 2.
				commitTypedValue();
				// Null counts as 0 and the result is clamped, so 3 gives 2 and 0.4 gives max(-0.6,
				// 0) = 0.
				Double newValue = Math.max((field.getValue() == null ? 0 : field.getValue()) - 1, 0);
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
				commitTypedValue();
				// There is no upper bound, and a null value becomes 1.
				Double newValue = (field.getValue() == null ? 0 : field.getValue()) + 1;
				field.setValue(newValue);
				populateField();
				notifySelectionDelegate("updated", "field", tileIdentifier());
			}
		});
	}

	@Override
	public void onButtonLongPress(View view) {
		commitTypedValue();
		// Any view other than the minus button adds 10: from 4, minus gives max(-6, 0) = 0 and
		// plus gives 14.
		if (view == minusButtonView) {
			Double newValue = Math.max((field.getValue() == null ? 0 : field.getValue()) - 10, 0);
			field.setValue(newValue);
		}
		else {
			field.setValue((field.getValue() == null ? 0 : field.getValue()) + 10);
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
				// Runs on the Handler's looper 150 ms later with the v and hasFocus of the last
				// callback that was not cancelled.
				onFocusChangeDebounced(v, hasFocus);
			}
		}, 150);
	}

	private void onFocusChangeDebounced(View v, boolean hasFocus) {
		if (hasFocus) {
			// nothing to do
		}
		else {
			// Unparsable text gives -1, as do "", "abc" and "1.5". Negative input such as "-3"
			// fails the check as well, so nothing is stored, and populateField then puts the
			// stored value back into the box.
			Integer value = NumberUtils.toInt(StringUtils.stringSanitize(customFieldView.getInputText()), -1);
			if (value > -1) {
				field.setValue(new Double(value));
			}
			// The delegate is told even when the text was rejected and the value is unchanged.
			notifySelectionDelegate("updated", "field", tileIdentifier());
			populateField();
		}
	}

	/** A value typed into the still focused field is stored before a button steps from it. */
	private void commitTypedValue() {
		// Without focus there is no uncommitted text, so the stored value is already current.
		if (customFieldView.getInputEditText().hasFocus()) {
			onFocusChangeDebounced(customFieldView.getInputEditText(), false);
		}
	}

	@Override
	public void updateMainUi() {
		super.updateMainUi();
		populateField();
	}

	private void populateField() {
		String customFieldName = field.getName();
		// intValue truncates for display: 2.7 shows as "2".
		Integer customFieldValue = (field.getValue() == null) ? 0 : field.getValue().intValue();

		// Each view is written only when its text differs, so an unchanged value leaves the edit
		// text as it is.
		if (!customNameView.getText().equals(customFieldName)) {
			customNameView.setText(customFieldName);
		}

		if (!customFieldView.getInputText().equals("" + customFieldValue)) {
			customFieldView.setInputText("" + customFieldValue);
		}
	}

}
