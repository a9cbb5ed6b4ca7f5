/*
 * Full-size view of one progress photo with a caption built from its date. Each of the three
 * constructors inflates the layout through PowerInflater, which provides the @PIView fields.
 * setData then stores the map, takes its "photo" entry and redraws at once, so the view reflects
 * only the most recent map. getImage returns whatever drawable the image view holds at that
 * moment.
 */
package com.jallafen.android.common.fragments.account.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.UserProgressPhoto;
import com.jallafen.android.common.utils.DateUtils;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.squareup.picasso.Picasso;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ViewPhotoView extends FrameLayout {

    private static final String TAG = "ViewPhotoView";

    /*
     * UI properties
     */

    @PIView
    private TextView captionTextView;
    @PIView
    private ImageView photoImageView;

    protected UserProgressPhoto photo;
    /**
     * Raw map from setData; only its "photo" key is read here.
     */
    protected Map data;

    /*
     * Initialisation
     */

    public ViewPhotoView(Context context) {
        super(context);
        setupUI(context);
    }

    public ViewPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public ViewPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_photo_view);
    }

    /*
     * Data
     */

    public void setData(Map data) {
        this.data = data;

        // The cast expects a UserProgressPhoto or null under "photo"; a value of any other type
        // throws ClassCastException.
        this.photo = (UserProgressPhoto)data.get("photo");

        updateMainUi();
    }

    /*
     * UI updates
     */

    private void updateMainUi() {
        if (this.photo != null && StringUtils.isNotBlank(this.photo.getProgressUrl())) {
            // Set image download and ImageView
            Picasso.get().load(this.photo.getProgressUrl()).error(R.drawable.default_image_sm).into(this.photoImageView);
        }

        // The label is the formatted update date, with " - " and the caption appended when the
        // caption is not blank. getMillis() / 1000 passes whole seconds, so 1,600,000,000,500 ms
        // becomes 1,600,000,000.
        String dateLabel = StringUtils.isNotBlank(this.photo.getCaption()) ? DateUtils.getBirthday(this.photo.getUpdatedAt().getMillis() / 1000) + " - " + this.photo.getCaption() : DateUtils.getBirthday(this.photo.getUpdatedAt().getMillis() / 1000);
        this.captionTextView.setText(dateLabel);
    }

    /*
     * Public methods
     */

    public Drawable getImage() {
        // Returns the drawable currently shown, which is the downloaded picture only once Picasso
        // has finished; before that, or after a failure, it is whatever the view held or the error
        // image.
        return this.photoImageView.getDrawable();
    }
}
