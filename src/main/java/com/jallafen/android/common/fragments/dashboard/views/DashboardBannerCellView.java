/*
 * Dashboard banner cell. updateMainUi shows the image of the "banner" entry from the base class's
 * data map. A tap on the container sends an openBanner message to the delegate, and the delegate
 * decides what opening the banner does.
 */
package com.jallafen.android.common.fragments.dashboard.views;

import android.content.Context;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.jallafen.android.common.R;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.services.Inbox;
import com.jallafen.android.common.views.ItemView;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

public class DashboardBannerCellView extends ItemView {

    /**
     * Constants reach the delegate as name() strings, so renaming one changes the message the
     * receiver matches on.
     */
    public enum Messages {
        openBanner
    }

    /*
     * UI properties
     */

    @BindView(R.id.imageView)
    protected ImageView imageView;

    /*
     * Initialisation
     */

    public DashboardBannerCellView(Context themedContext, MessageDelegate delegate) {
        super(themedContext, delegate);
    }

    @Override
    protected void setupUI(Context themedContext) {
        super.setupUI(themedContext, R.layout.view_dashboard_banner_cell);
    }

    /*
     * UI updates
     */

    @Override
    public void updateMainUi() {
        Inbox.BannerItem banner = (Inbox.BannerItem) this.data.get("banner");
        // A missing banner or blank URL clears the image instead of leaving it, so a view that
        // showed an earlier banner drops that picture.
        if (banner != null && !StringUtils.isBlank(banner.getImageUrl()))
            Picasso.get().load(banner.getImageUrl()).into(this.imageView);
         else
            this.imageView.setImageDrawable(null);
    }

    /*
     * User actions
     */

    @OnClick(R.id.containerView)
    protected void handleButtonTap() {
        // No payload is sent; the receiver has to know for itself which banner this cell holds.
        notifyMessageDelegate(Messages.openBanner.name(), null);
    }
}
