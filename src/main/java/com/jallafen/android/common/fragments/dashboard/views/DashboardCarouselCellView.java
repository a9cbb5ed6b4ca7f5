/*
 * Fills a horizontal strip with one item view per entry of the "carousel" value in the cell's
 * data. A tap on an item goes to the message delegate, with that item as the payload. Each update
 * clears the strip and rebuilds it.
 */
package com.jallafen.android.common.fragments.dashboard.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.ItemView;

import java.util.HashMap;

/**
 * Horizontal strip of carousel items from the "carousel" data entry; tapping an item sends it to
 * the delegate.
 */
public class DashboardCarouselCellView extends ItemView {

    /**
     * Sent as a string via name(), i.e. "showCarouselItem".
     */
    public enum Messages {
        showCarouselItem
    }

    protected LinearLayout itemsView;

    public DashboardCarouselCellView(Context themedContext, MessageDelegate delegate) {
        super(themedContext, delegate);
    }

    @Override
    protected void setupUI(Context themedContext) {
        super.setupUI(themedContext, R.layout.view_dashboard_carousel_cell);
        itemsView = findViewById(R.id.itemsView);
    }

    @Override
    public void updateMainUi() {
        // Cleared first, so repeated updates do not stack items.
        itemsView.removeAllViews();
        Settings.DashboardCarousel carousel = (Settings.DashboardCarousel) data.get("carousel");
        // Without a carousel, the strip stays empty.
        if (carousel == null) return;

        // 240 dp in pixels; at density 2.0 each item is 480 px wide.
        int width = (int) (getResources().getDisplayMetrics().density * 240);
        for (final Settings.DashboardCarouselItem item : carousel.getItems()) {
            // Created with no delegate of its own; taps are reported by the listener set below.
            DashboardCarouselItemCellView itemView = new DashboardCarouselItemCellView(getContext(), null);
            HashMap<String, Object> itemData = new HashMap<>();
            itemData.put("item", item);
            itemView.setData(itemData);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The captured item is the payload, so the receiver gets the tapped entry
                    // itself.
                    notifyMessageDelegate(Messages.showCarouselItem.name(), item);
                }
            });
            itemsView.addView(itemView, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }
}
