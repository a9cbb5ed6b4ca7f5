/*
 * Shows a set's time measurement as hour, minute and second fields, driven by a start/pause
 * stopwatch. The field's stored seconds plus the time since start give the elapsed time. With no
 * prescribed value the display counts up; otherwise it counts down from the original value and
 * pauses itself at zero. updateCounters derives wallTime and updateMainUi draws it, while start,
 * pause, the picker dialog and field edits write seconds back to field before both run again.
 * While running, startTickTime holds the start instant and a 333 ms timer repeats that pair; pause
 * folds the run into the field value and clears it.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.dialogs.HourMinuteSecondPickerDialog;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.services.Alarm;
import com.jallafen.android.common.utils.timer.HandlerTimer;
import com.jallafen.android.common.utils.timer.TimerCallback;
import com.jallafen.android.common.views.DSEditText;
import com.jallafen.android.common.views.dialogviews.HourMinuteSecondView;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class LogExerciseSetTileTimeView extends LogExerciseSetTileView implements
		View.OnFocusChangeListener {

	private static final String TAG = "LogExerciseSetTileTimeView";

	/**
	 * Shared by the three fields' focus listeners, so one pending focus change replaces any other.
	 */
	private Handler debouncer = new Handler();

	@PIView private DSEditText secondsFieldView;
	@PIView private DSEditText minutesFieldView;
	@PIView private DSEditText hoursFieldView;
	@PIView private Button startButtonView;
	@PIView private IconTextView startTextView;

	private boolean isRunning = false;
	/**
	 * Instant of the last start in epoch millis; null whenever the timer is paused.
	 */
	private Long startTickTime = null;
	/**
	 * Milliseconds the fields show, recomputed by updateCounters: the elapsed time when counting
	 * up, the remaining time when counting down.
	 */
	private Long wallTime = 0l;
	private HandlerTimer mTimer = new HandlerTimer();

	public LogExerciseSetTileTimeView(Context context,
			LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
			MessageDelegate messageDelegate) {
		super(context, selectionDelegate, messageDelegate);
	}

	protected void setupUI(Context context) {
		PowerInflater.inflate(this, context,
				R.layout.view_log_exercise_set_tile_time);

		// One button toggles the stopwatch; updateMainUi swaps its icon to match isRunning.
		startButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isRunning) {
					start();
				} else {
					pause();
				}
			}
		});
	}

	@Override
	public void setData(Map data) {
		super.setData(data);
		// Recompute wallTime from the new data before the fields are redrawn from it.
		updateCounters();
		updateMainUi();
	}

	@PIMethod
	private void setupSecondsFieldView(DSEditText fieldView) {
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
		// Seconds align to the view start, hours below to the view end and minutes to the center,
		// with each field also centered by gravity.
		fieldView.getInputEditText().setTextAlignment(
                TEXT_ALIGNMENT_VIEW_START);
		fieldView.getInputEditText().setGravity(android.view.Gravity.CENTER);

		fieldView.getLabel().setVisibility(View.GONE);
	}

	@PIMethod
	private void setupMinutesFieldView(DSEditText fieldView) {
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
	private void setupHoursFieldView(DSEditText fieldView) {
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
                TEXT_ALIGNMENT_VIEW_END);
        fieldView.getInputEditText().setGravity(android.view.Gravity.CENTER);
		fieldView.getLabel().setVisibility(View.GONE);
	}

	@PIMethod
	private void setupEditButtonView(Button buttonView) {
		buttonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pause timer
				pause();

				// Instantiate and show dialog
				HourMinuteSecondPickerDialog dialog = new HourMinuteSecondPickerDialog(
						getContext(), new HourMinuteSecondPickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(HourMinuteSecondView hourMinuteSecondView) {
						Integer hour = hourMinuteSecondView.getCurrentHour();
						Integer minute = hourMinuteSecondView.getCurrentMinute();
						Integer second = hourMinuteSecondView.getCurrentSecond();

						// Example: 1 h 2 m 5 s gives 3600 + 120 + 5 = 3725 seconds.
						Integer totalSeconds = hour * 60 * 60 + minute * 60 + second;
						Boolean hasPrescribedValue = field.hasPrescribedValue();

						// If the prescribed value is set, the entered value becomes the original value
						Integer originalValue = hasPrescribedValue ? totalSeconds : 0;

						// If the prescribed value isn't set, then we can update the value that we
						// put in the text field. Otherwise, reset it.
						Integer value = !hasPrescribedValue ? totalSeconds : 0;

						// With a prescribed value the countdown restarts from the picked length
						// with nothing elapsed; without one the picked time becomes the elapsed
						// value and the countdown length stays 0.
						field.setOriginalValue(new Double(originalValue));
						field.setValue(new Double(value));

						updateCounters();
						updateMainUi();
						notifySelectionDelegate("updated", "field", tileIdentifier());
					}
				});
				// pause redraws but does not recompute, so the dialog opens on the time last
				// computed for display.
				dialog.setTotalTimeMillis(wallTime);
				dialog.setTitle(getContext().getString(R.string.alert_pick_time));
				dialog.show();
			}
		});
	}

	public void onFocusChange(final View v, final boolean hasFocus) {
		// Dropping every pending callback means that in a burst of focus changes within 150 ms,
		// such as focus leaving one field and entering another, only the last one runs.
		debouncer.removeCallbacksAndMessages(null);
		debouncer.postDelayed(new Runnable() {
			@Override
			public void run() {
				onFocusChangeDebounced(v, hasFocus);
			}
		}, 150L);
	}

	private void onFocusChangeDebounced(View v, boolean hasFocus) {
		if (hasFocus) {

			// Pausing on focus stops the ticks from overwriting what the user types.
			pause();

		} else {

			// What the fields showed: for a countdown the remaining time, not the stored value.
			Integer originalTotalSeconds = new Integer(wallTime.intValue() / 1000);
			// Split as in updateMainUi, e.g. 3725 s gives h 1, m 2, s 5.
			Integer s = originalTotalSeconds % 60;
			Integer m = (originalTotalSeconds / 60) % 60;
			Integer h = (originalTotalSeconds / (60 * 60));

			// If the field is empty, restore the original values.
			if (((EditText) v).getText().toString().length() < 1) {

				// Only the field that lost focus is tested for emptiness, but all three are
				// rewritten from wallTime and nothing is saved.
				if (!this.secondsFieldView.getInputText().equals("" + s)) {
					this.secondsFieldView.setInputText("" + String.format("%02d", s));
				}

				if (!this.minutesFieldView.getInputText().equals("" + m)) {
					this.minutesFieldView.setInputText("" + String.format("%02d", m));
				}

				if (!this.hoursFieldView.getInputText().equals("" + h)) {
					this.hoursFieldView.setInputText("" + String.format("%02d", h));
				}

				return;
			}

			// Otherwise, we read the values from the input fields and put them
			// as the new values in the data source.
			Integer second = NumberUtils.toInt(this.secondsFieldView.getInputText(), 0);
			Integer minute = NumberUtils.toInt(this.minutesFieldView.getInputText(), 0);
			Integer hour = NumberUtils.toInt(this.hoursFieldView.getInputText(), 0);

			Integer totalSeconds = hour * 60 * 60 + minute * 60 + second;
			Boolean hasPrescribedValue = field.hasPrescribedValue();

			// If the prescribed value is set, the entered value becomes the original value
			Integer originalValue = hasPrescribedValue ? totalSeconds : 0;

			// If the prescribed value isn't set, then we can update the value that we
			// put in the text field. Otherwise, reset it.
			Integer value = !hasPrescribedValue ? totalSeconds : 0;

			this.field.setOriginalValue(new Double(originalValue));
			this.field.setValue(new Double(value));

			// Recompute and redraw so the fields show two-digit values again, then report the
			// change under this tile's identifier.
			updateCounters();
			updateMainUi();
			notifySelectionDelegate("updated", "field", tileIdentifier());
		}
	}

	public void updateMainUi() {
		super.updateMainUi();

		// Example: 3725000 ms gives 3725 s, shown as 01, 02, 05; hours are not wrapped, so 100 h
		// or more shows three digits.
		Integer wallTimeSeconds = new Integer(wallTime.intValue() / 1000);

		Integer s = wallTimeSeconds % 60;
		Integer m = (wallTimeSeconds / 60) % 60;
		Integer h = (wallTimeSeconds / (60 * 60));

		secondsFieldView.setInputText("" + String.format("%02d", s));
		minutesFieldView.setInputText("" + String.format("%02d", m));
		hoursFieldView.setInputText("" + String.format("%02d", h));

		if (isRunning) {

			// Iconify markup for a Font Awesome icon, shown while running so the button offers
			// pause.
			this.startTextView.setText("{fas-fa-pause}");

		} else {

			this.startTextView.setText("{fas-fa-play}");

		}
	}

	public void start() {
		// A second start while running would reset startTickTime and lose the time since the first
		// start.
		if (isRunning) {

			return;

		}

		this.startTickTime = Long.valueOf(System.currentTimeMillis());
		this.isRunning = true;
		// Each tick runs updateCounters then updateMainUi, about three times a second.
		mTimer.start(333L);
		mTimer.setCallback(new TimerCallback() {
			public void onStop() {
			}

			public void onStart() {
			}

			public void onTick() {
				updateCounters();
				updateMainUi();
			}
		});

		// Draw at once rather than wait for the first tick; this also gives the alarm check below
		// the current remaining time.
		updateCounters();
		updateMainUi();

		// Alarm.
		Integer bufferMillis = Alarm.SERVICES_ALARM_ALERT_DURATION_SECONDS * 1000;
		// Only a countdown with more than the alert buffer left arms the alarm, passing the
		// remaining time less the buffer; e.g. with a 10 s buffer, 60000 ms left passes 50000.
		if (field.hasPrescribedValue() && wallTime > bufferMillis) {

			Long alarmWallTime = wallTime - bufferMillis;
			Alarm.getInstance().arm(alarmWallTime, exerciseForm.getName());

		}
	}

	private void pause() {
		// Without this guard startTickTime would be null here and unboxing it in the subtraction
		// would throw.
		if (!isRunning) {

			return;

		}

		// Capture current elapsed time
		Long elapsedTimeMillis = Long.valueOf(System.currentTimeMillis())
				- this.startTickTime;

		// Update the model
		Double startingTimeSeconds = field.getValue();
		// Folds the run into the stored seconds and keeps fractions: 30 s stored plus a 12500 ms
		// run gives 42.5.
		field.setValue((startingTimeSeconds * 1000 + elapsedTimeMillis)
				/ 1000.0);

		// Alarm
		Alarm.getInstance().disarm();

		// Stop timer
		mTimer.stop();
		// Cleared after the fold so updateCounters adds no further run time; the redraw below uses
		// the wallTime last computed.
		isRunning = false;
		startTickTime = null;

		updateMainUi();
	}

	private void updateCounters() {
		// Run time since start, or 0 while paused, because pause has already folded the run into
		// field's value.
		Long currentTickTime = this.startTickTime != null ? System
				.currentTimeMillis() - this.startTickTime : 0L;

		boolean countingUp = !field.hasPrescribedValue();

		// Both values are stored in seconds and truncated to whole seconds before scaling, so 42.5
		// s counts as 42000 ms.
		Long originalTimeMillis = new Double(field.getOriginalValue())
				.longValue() * 1000;
		Long valueMillis = new Double(field.getValue()).longValue() * 1000;

		// Example countdown: original 90 s, stored 30 s and a 10000 ms run give 40000 elapsed and
		// a wallTime of 50000.
		Long elapsedMillis = currentTickTime + valueMillis;

		// If we're counting up, the wall time is the elapsed millis. Otherwise, the wall time is the
		// original millis minus what has elapsed.
		wallTime = countingUp ? elapsedMillis : originalTimeMillis - elapsedMillis;

		// Clamp the value at 0l just in case we overshot.
		if (!countingUp && wallTime < 0) {

			wallTime = 0L;

		}

		// Clamp value at original value
		if (!countingUp && wallTime > originalTimeMillis) {

			// Reached only when elapsed is negative, so the countdown never shows more than its
			// original length.
			wallTime = originalTimeMillis;

		}

		// Stop timer when counting down.
		if (!countingUp && isRunning && wallTime <= 0) {

			// pause folds the overshoot into field's value, but wallTime stays clamped at 0 here.
			pause();

		}
	}
}
