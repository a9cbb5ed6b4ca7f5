/*
 * Dashboard carousel tile that shows a name, a details line and an image for the "item" entry in
 * the data map. updateMainUi blanks all three views first and only then fills them, so a refresh
 * without an item leaves an empty tile instead of the previous content. The image loads through
 * Picasso, with a clipboard placeholder both while loading and on error.
 */
package com.jallafen.android.common.fragments.dashboard.views;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.ItemView;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

public class DashboardCarouselItemCellView extends ItemView {

    private static final String TAG = "DashboardCarouselItemCellView";

    /*
     * UI properties
     */

    @BindView(R.id.nameLabelView)
    protected TextView nameLabelView;
    @BindView(R.id.detailsLabelView)
    protected TextView detailsLabelView;
    @BindView(R.id.itemImageView)
    protected ImageView itemImageView;

    /*
     * Initialisation
     */

    public DashboardCarouselItemCellView(Context themedContext, MessageDelegate delegate) {
        super(themedContext, delegate);
    }

    @Override
    protected void setupUI(Context themedContext) {
        super.setupUI(themedContext, R.layout.view_dashboard_carousel_item_cell);
    }

    /*
     * UI updates
     */

    @Override
    public void updateMainUi() {
        // Clearing first matters because of the early return below: without it, the previous
        // item's text and image would stay on screen.
        this.nameLabelView.setText(null);
        this.detailsLabelView.setText(null);
        this.itemImageView.setImageBitmap(null);

        Settings.DashboardCarouselItem item = (Settings.DashboardCarouselItem)this.data.get("item");
        // A missing item stops here, with the views already blank.
        if (item == null) return;

        this.nameLabelView.setText(item.getName());
        // Name and details are set exactly as returned; a null shows as empty text.
        this.detailsLabelView.setText(item.getDetails());

        // Set image
        if (StringUtils.isNotBlank(item.getImageUrl()))
            Picasso.get().load(item.getImageUrl()).placeholder(R.drawable.placeholder_clipboard).error(R.drawable.placeholder_clipboard).into(this.itemImageView);
    }
}
