/*
 * A list row view that shows an image, a name and detail text for a plan or an exercise, with
 * either a caret or a checkbox on its right. Child views are tied to layout ids by @PIView
 * annotations, and @PIMethod methods style the image, caret and rating bar and react to the
 * checkbox. Checking the box by a tap on the checkbox, a tap on its container or a call to
 * setChecked recolours the row through updateBackground. A change of state is also reported to the
 * registered listener. When that background is chosen, the disabled flag outranks the checked
 * state.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Plan;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.fuzz.android.util.ViewUtils;
import com.fuzz.android.widget.PressStateFrameLayout;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class GroupCell extends RelativeLayout {

    /**
     * Told of every checkbox state change together with the cell it happened in, so one listener
     * can serve many rows.
     */
    public interface OnCheckStateChangedListener {
        void onCheckStateChanged(final GroupCell cell, final boolean isChecked);
    }

    /**
     * Set by setPressStateDisabled; while true, updateBackground removes the background whatever
     * the checkbox shows.
     */
    private boolean mIsDisabled;

    @PIView(id = R.id.objImageComplex)
    protected AsyncImageView cellImage;
    @PIView(id = R.id.objNameComplex)
    protected TextView cellName;
    @PIView(id = R.id.objDetailsComplex)
    protected TextView cellDetails;
    @PIView(id = R.id.playImage)
    protected ImageView playImage;

    @PIView(id = R.id.caretImage)
    private ImageView caretImage;
    @PIView(id = R.id.checkboxWrapper)
    private ViewGroup checkboxWrapper;
    @PIView(id = R.id.objCheckComplex)
    private CheckBox checkBox;
    @PIView(id = R.id.detailRating)
    private RatingBar detailRating;
    @PIView(id = R.id.accessoryWrapper)
    private ViewGroup accessoryWrapper;

    /**
     * Stays 0 until setupCellImage sets it, and setImageURL uses it as both placeholder and error
     * image.
     */
    private int placeholderResource;

    private OnCheckStateChangedListener mOnCheckedChangedListener;
    private DateTime mDate;

    public GroupCell(Context context) {
        super(context);

        setUI(context);
    }

    /**
     * Takes a caller-chosen layout instead of the default one.
     */
    public GroupCell(Context context, int xmlLayout) {
        super(context);

        setupUI(context, xmlLayout);
    }

    public GroupCell(Context context, AttributeSet attrs) {
        super(context, attrs);

        setUI(context);
    }

    public GroupCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setUI(context);
    }

    protected void setUI(Context context) {
        setupUI(context, R.layout.view_object_item_complex);
    }

    protected void setupUI(Context context, int xmlLayout) {
        PowerInflater.inflate(this, context, xmlLayout);
        // Starts with the light background, the same one updateBackground picks for an unchecked,
        // enabled row.
        setBackgroundResource(R.drawable.cell_background_light);
    }

    public void setPlan(Plan plan) {
        cellName.setText(plan.getName().trim());
        // The details line joins three plan values; for example a recommended length of 12, three
        // days and difficulty "Beginner" give "12 Days / 3 Days per week / Beginner".
        cellDetails.setText(plan.getRecommendedLength() + " Days / " + plan.getDays().size() + " Days per week / " + plan.getDifficultyLevel());
        detailRating.setVisibility(View.GONE);
    }


    public void setDetailExerciseObject(final Exercise exercise) {
        // A null exercise throws NullPointerException with this message before any view is
        // touched.
        Objects.requireNonNull(exercise, "Exercise was null");
        cellName.setText(exercise.getName().trim());
        if (StringUtils.isNotBlank(exercise.getExerciseDescription())) {
            cellDetails.setText(exercise.getExerciseDescription());
            cellDetails.setVisibility(View.VISIBLE);
        } else {
            // A blank or missing description clears the text and hides the view so the row doesn't
            // keep an empty line or a previous exercise's text.
            cellDetails.setText("");
            cellDetails.setVisibility(View.GONE);
        }
    }

    public void setImageURL(final String imageURL) {
        // With no image view bound, nothing is loaded and no resources are read.
        if (cellImage == null) {
            return ;
        }
        cellImage
                .resize(
                        (int) getResources().getDimension(R.dimen.ex_item_image_width),
                        (int) getResources().getDimension(R.dimen.ex_item_image_height))
                .setPlaceHolder(placeholderResource)
                .setError(placeholderResource)
                .setImage(imageURL)
                .load();
    }

    public void setText(String text) {
        cellName.setText(text);
    }

    public String getText() {
        return cellName.getText().toString();
    }

    public void setSelectMode(boolean isSelect) {
        // The caret and the checkbox wrapper are given opposite conditions, so they switch
        // together when select mode changes.
        ViewUtils.setViewVisibilityWithCondition(!isSelect, caretImage);
        ViewUtils.setViewVisibilityWithCondition(isSelect, checkboxWrapper);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setChecked(boolean isChecked) {
        // The background is updated here and, on a change, by the checked-change handler, so a
        // tap on the checkbox changes the row colour too.
        checkBox.setChecked(isChecked);
        // Runs even when the state is unchanged, since CompoundButton.setChecked only notifies its
        // listener on an actual change.
        updateBackground();
    }

    public void setDate(DateTime date) {
        mDate = date;
    }

    public DateTime getDate() {
        return mDate;
    }

    @PIMethod
    private void onClickCheckContainer(PressStateFrameLayout checkContainer) {
        // Flipping the checkbox triggers onCheckedChangedCheckBox, which updates the background
        // and informs the listener.
        checkBox.setChecked(!checkBox.isChecked());
    }


    public void setOnCheckedChangeListener(OnCheckStateChangedListener listener) {
        mOnCheckedChangedListener = listener;
    }

    @PIMethod(id = R.id.objCheckComplex)
    private void onCheckedChangedCheckBox(CheckBox check, boolean isChecked) {
        // Reached for taps and for programmatic changes alike, so the listener sees both.
        updateBackground();
        if (mOnCheckedChangedListener != null) {
            mOnCheckedChangedListener.onCheckStateChanged(this, isChecked);
        }
    }

    @PIMethod(id = R.id.objImageComplex)
    protected void setupCellImage(AsyncImageView cellImage){
        placeholderResource = R.drawable.default_image_sm;
        cellImage.setBackgroundResource(R.color.cell_normal_medium_background_color);
    }

    @PIMethod
    private void setupCaretImage(ImageView caretImage){
        // Tints the caret with the accessory colour.
        caretImage.setColorFilter(
                getResources().getColor(R.color.accessory_color));
    }

    @PIMethod(id = R.id.playImage)
    protected void setupPlayImage(ImageView playImage) {
    }

    @PIMethod
    private void setupDetailRating(RatingBar detailRating) {
        // Each early return leaves the rating bar's default look when its progress drawable isn't
        // a layered one with both a background and a progress layer.
        if (detailRating.getProgressDrawable() == null) {
            return;
        }

        if (!(detailRating.getProgressDrawable() instanceof LayerDrawable)) {
            return;
        }

        final LayerDrawable progressDrawable = (LayerDrawable)detailRating.getProgressDrawable();
        final Drawable ratingBG = progressDrawable.findDrawableByLayerId(android.R.id.background);
        final Drawable ratingProg = progressDrawable.findDrawableByLayerId(android.R.id.progress);

        if (ratingBG == null) {
            return;
        }

        if (ratingProg == null) {
            return;
        }

        final int onColor = getResources().getColor(R.color.star_rating_on_color);
        final int offColor = getResources().getColor(R.color.star_rating_off_color);
        // SRC_ATOP paints the colour only over the drawable's own pixels, so the star shapes stay
        // and only their colour changes: off colour for empty stars, on colour for filled ones.
        ratingBG.setColorFilter(offColor, PorterDuff.Mode.SRC_ATOP);
        ratingProg.setColorFilter(onColor, PorterDuff.Mode.SRC_ATOP);
    }

    public void setPressStateDisabled(final boolean isDisabled) {
        mIsDisabled = isDisabled;
        updateBackground();
    }

    private void updateBackground() {
        // Resource 0 removes the background entirely; the checkBox null check lets this run even
        // when that view isn't bound.
        if (mIsDisabled) {
            setBackgroundResource(0);
        } else if (checkBox != null && checkBox.isChecked()) {
            setBackgroundResource(R.drawable.cell_background_medium);
        } else {
            setBackgroundResource(R.drawable.cell_background_light);
        }
    }
}
