/*
 * Base tile for one measurement of one exercise set, reading its exercise, set and field from the
 * data map. updateMainUi assigns exerciseForm, setForm and field, which subclasses use after
 * calling it, and shows an add/remove overlay only in editing mode. Clicks on that overlay forward
 * the data's select entry to the selection delegate. tileIdentifier labels the tile by field id
 * and set position for update notices.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.objects.forms.MeasurementFieldForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.views.ItemView;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;

import java.util.Map;

public abstract class LogExerciseSetTileView extends ItemView {

	private static final String TAG = "LogExerciseSetTileView";

	@PIView
	private View overlayView;
	@PIView private ImageView toggleIconView;

	@PIView private TextView promptView;

	/**
	 * Assigned only by updateMainUi; null before its first call.
	 */
	protected UserWorkoutBlockExerciseForm exerciseForm;
	protected UserWorkoutBlockExerciseSetForm setForm;
	protected MeasurementFieldForm field;

	public LogExerciseSetTileView(Context context,
			LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
			MessageDelegate messageDelegate) {
		super(context, selectionDelegate, messageDelegate);
	}

	@PIMethod
	private void setupOverlayView(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// data must hold a select map with action, type and value strings while the
				// overlay is clickable.
				Map selectData = (Map) data.get("select");
				String action = (String) selectData.get("action");
				String type = (String) selectData.get("type");
				String value = (String) selectData.get("value");

				getSelectionDelegate().selected(action, type, value);
			}
		});
	}

	@Override
	public void updateMainUi() {
		exerciseForm = (UserWorkoutBlockExerciseForm) data.get("exerciseForm");
		setForm = (UserWorkoutBlockExerciseSetForm) data.get("setForm");
		field = (MeasurementFieldForm) data.get("field");

		// Hidden by default so a tile outside editing mode shows no overlay and takes no overlay
		// clicks.
		overlayView.setVisibility(View.GONE);

		// editing and, when true, selected must be present Booleans; a missing one throws on
		// unboxing.
		Boolean editing = (Boolean) data.get("editing");
		if (!editing) {

			return;

		}

		overlayView.setVisibility(View.VISIBLE);

		Boolean selected = (Boolean) data.get("selected");
		// A selected tile shows a minus icon in the delete color to remove it; an unselected one
		// gets the overlay background and a plus icon with an Add prompt.
		if (selected) {

			overlayView.setBackgroundColor(Color.TRANSPARENT);
			promptView.setText("");
			toggleIconView.setImageResource(R.drawable.icon_minus_filled);
			toggleIconView.setColorFilter(getResources().getColor(
					R.color.delete_color));

		} else {

			overlayView.setBackground(getResources().getDrawable(
					R.drawable.view_tile_overlay_view_background));
			promptView.setText("Add " + data.get("title"));
			toggleIconView.setImageResource(R.drawable.icon_plus_filled);
			toggleIconView.setColorFilter(getResources().getColor(
					R.color.add_color));

		}
	}

	public Integer setIndex() {
		// Position of this set among the exercise's sets, or -1 if it is absent.
		return this.exerciseForm.getSetForms().indexOf(setForm);
	}

	protected String tileIdentifier() {
		// Example: field id 7 on the third set gives "7:2".
		return this.field.getFieldId() + ":" + setIndex();
	}
}
