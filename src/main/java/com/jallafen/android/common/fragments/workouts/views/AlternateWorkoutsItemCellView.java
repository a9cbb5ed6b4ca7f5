/*
 * Shows one alternate workout as a selectable cell, with its label and an optional image loaded
 * through Picasso. The workout is read from the inherited data map under the "alternateWorkout"
 * key. setupUI inflates the cell layout and gives the inner rounded view a faint tinted fill.
 * setSelected shows the outer rounded view and colours the title only while the cell is selected.
 */
package com.jallafen.android.common.fragments.workouts.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import butterknife.BindView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.views.ItemView;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

public class AlternateWorkoutsItemCellView extends ItemView {

    private static final String TAG = "AlternateWorkoutsItemCellView";

    @BindView(R.id.roundCornerOuterView)
    protected View roundCornerOuterView;

    @BindView(R.id.roundCornerInnerView)
    protected View roundCornerInnerView;

    @BindView(R.id.workoutImageView)
    protected ImageView workoutImageView;

    @BindView(R.id.titleLabelView)
    protected TextView titleLabelView;


    public AlternateWorkoutsItemCellView(Context context, MessageDelegate messageDelegate) {
        super(context, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        super.setupUI(context, R.layout.view_alternate_workouts_item_cell);

        int tintColor = getResources().getColor(R.color.main_color);
        // An alpha of 51 out of 255 is 20% opacity, so the fill shows the main colour faintly.
        tintColor = ColorUtils.setAlphaComponent(tintColor, 51);
        Drawable fillDrawable = getResources().getDrawable(R.drawable.alternate_workout_item_fill);
        fillDrawable.setTint(tintColor);
        roundCornerInnerView.setBackground(fillDrawable);
    }

    @Override
    public void updateMainUi() {
        // The map entry must hold an AlternateWorkout. A missing entry casts to null, and the
        // getLabel call below then throws.
        PlanWorkout.AlternateWorkout alternateWorkout = (PlanWorkout.AlternateWorkout)data.get("alternateWorkout");
        titleLabelView.setText(alternateWorkout.getLabel());

        // A blank URL clears the image view and any load still pending for it, so a recycled cell
        // does not keep or later receive the previous workout's image.
        if (StringUtils.isNotBlank(alternateWorkout.getImageUrl())) {
            Picasso.get().load(alternateWorkout.getImageUrl()).into(workoutImageView);
        } else {
            Picasso.get().cancelRequest(workoutImageView);
            workoutImageView.setImageDrawable(null);
        }
    }

    @Override
    public void setSelected(boolean selected) {

        // The superclass call comes first so that isSelected() below already reports the new
        // state.
        super.setSelected(selected);

        // GONE removes the outer view from layout, so an unselected cell is drawn with the inner
        // fill only.
        roundCornerOuterView.setVisibility(isSelected() ? View.VISIBLE : View.GONE);

        int primaryColor = getResources().getColor(R.color.main_color);
        int greyColor = getResources().getColor(R.color.header_text_view_text);

        // The title switches between the main colour when selected and the header grey otherwise.
        titleLabelView.setTextColor(isSelected() ? primaryColor : greyColor );


    }
}
