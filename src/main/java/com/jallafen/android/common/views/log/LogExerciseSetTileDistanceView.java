/*
 * Edits a distance stored in the inherited `field` through a decimal text box whose label shows
 * the unit. The inherited setForm converts between stored and displayed distances and holds the
 * current unit. Leaving the box, after a 150 ms debounce, converts the sanitized text through
 * setForm and stores it. The edit button focuses and empties the box, and the unit button commits
 * pending text before switching setForm's unit and redisplaying.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.utils.ViewUtils;
import com.jallafen.android.common.views.DSEditTextDistance;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.fuzz.android.util.StringUtils;

public class LogExerciseSetTileDistanceView extends LogExerciseSetTileView
		implements View.OnFocusChangeListener, DSEditTextDistance.EditTextDistanceDelegate {

	@PIView private DSEditTextDistance distanceFieldView;
	@PIView private Button editButtonView;

	private Handler debouncer = new Handler();
	private static final String TAG = "LogExerciseSetTileDistanceView";

	public LogExerciseSetTileDistanceView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
			MessageDelegate messageDelegate) {
		super(context, selectionDelegate, messageDelegate);
	}

	@Override
	protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_log_exercise_set_tile_distance);
	}

	@PIMethod
	private void setupDistanceFieldView(DSEditTextDistance fieldView) {
		fieldView.getInputEditText().setOnFocusChangeListener(this);
		fieldView.setEditTextDistanceDelegate(this);
		fieldView.setAsDecimal();
	}

	@PIMethod
	private void setupEditButtonView(Button buttonView) {
		buttonView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The box is emptied so a fresh number can be typed; leaving it empty stores
				// nothing, and populateField then restores the shown distance.
				ViewUtils.showKeyboard(view.getContext());
				distanceFieldView.getInputEditText().requestFocus();
				distanceFieldView.getInputEditText().setText("");
			}
		});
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
			// nothing to do
		}
		else {
			String distanceString = StringUtils.stringSanitize(distanceFieldView.getInputText());
			// Empty text, including text that sanitizes to nothing, keeps the previous distance.
			if (distanceString.length() > 0) {
				// The text is read in the unit currently selected in setForm.
				Double distance = setForm.extractFromDisplayDistance(distanceString);
				field.setValue(distance);
			}
			notifySelectionDelegate("updated", "field", tileIdentifier());
			populateField();
		}
	}

	@Override
	public void onDistanceUnitPress(View view) {
		// Typed text must be committed before the unit switches, or it would be read in the new
		// unit. The null view is harmless because onFocusChangeDebounced never reads v.
		onFocusChangeDebounced(null, false);
		setForm.switchCurrentDistanceUnitType();
		populateField();
	}

	@Override
	public void updateMainUi() {
		super.updateMainUi();
		populateField();
	}

	private void populateField() {
		// Text and label both come from setForm after any switch, so they show its current unit.
		String distanceString = setForm.displayDistanceValue();
		String distanceUnit = setForm.displayDistanceUnit();

		if (!distanceFieldView.getInputText().equals(distanceString)) {
			distanceFieldView.setInputText(distanceString);
		}

		if (!distanceFieldView.getLabel().equals(distanceUnit)) {
			distanceFieldView.setLabel(distanceUnit);
		}
	}

}
