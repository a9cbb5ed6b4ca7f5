package com.jallafen.android.common.fragments.dashboard.views;

import android.content.Context;

import com.jallafen.android.common.R;
import com.jallafen.android.common.interfaces.MessageDelegate;

/**
 * The event row with a full-width image, for the dashboard's large list style; same data and
 * messages as the small cell.
 */
public class DashboardEventLargeCellView extends DashboardEventSmallCellView {

    /**
     * Everything but the layout comes from the small cell, including the message enum whose names
     * it sends.
     */
    public DashboardEventLargeCellView(Context themedContext, MessageDelegate delegate) {
        super(themedContext, delegate);
    }

    @Override
    protected int layoutResource() {
        return R.layout.view_dashboard_event_large_cell;
    }
}
