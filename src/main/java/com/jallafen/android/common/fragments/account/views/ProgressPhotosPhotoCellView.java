/*
 * Grid cell that shows one progress photo. updateMainUi reads the "photo" entry from the base
 * class's data map and passes its progress URL to Picasso, which loads it into the image view and
 * falls back to the small default image if the download fails.
 */
package com.jallafen.android.common.fragments.account.views;

import android.content.Context;

import butterknife.BindView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.UserProgressPhoto;
import com.jallafen.android.common.views.ItemView;
import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

public class ProgressPhotosPhotoCellView extends ItemView {

    private static final String TAG = "ProgressPhotosPhotoCellView";

    /*
     * UI properties
     */

    @BindView(R.id.photoImageView)
    protected ShapeableImageView photoImageView;

    /*
     * Initialisation
     */

    public ProgressPhotosPhotoCellView(Context themedContext, MessageDelegate delegate) {
        super(themedContext, delegate);
    }

    @Override
    protected void setupUI(Context themedContext) {
        // The layout id passed here must contain photoImageView, or the @BindView field cannot be
        // resolved.
        super.setupUI(themedContext, R.layout.view_progress_photos_photo_cell);
    }

    @Override
    public void updateMainUi() {
        UserProgressPhoto photo = (UserProgressPhoto) this.data.get("photo");
        // With no photo or a blank URL nothing is loaded, so the image view keeps whatever image
        // it already had.
        if (photo != null && StringUtils.isNotBlank(photo.getProgressUrl())) {
            // Set image download and ImageView
            Picasso.get().load(photo.getProgressUrl()).error(R.drawable.default_image_sm).into(photoImageView);
        }
    }
}
