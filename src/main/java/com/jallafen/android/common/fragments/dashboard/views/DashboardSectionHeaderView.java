/*
 * Shows a section title from the row's "text" entry and shows or hides the separator view from its
 * "separator" entry each time the row data is applied.
 */
package com.jallafen.android.common.fragments.dashboard.views;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.views.ItemView;

/**
 * Title of a dashboard section ("text"), with a separator line above it when "separator" is true.
 */
public class DashboardSectionHeaderView extends ItemView {

    protected TextView textLabelView;

    public DashboardSectionHeaderView(Context themedContext, MessageDelegate delegate) {
        super(themedContext, delegate);
    }

    @Override
    protected void setupUI(Context themedContext) {
        super.setupUI(themedContext, R.layout.view_dashboard_section_header);
        textLabelView = findViewById(R.id.textLabelView);
    }

    @Override
    public void updateMainUi() {
        textLabelView.setText((String) data.get("text"));
        // Only an actual Boolean TRUE shows the separator. A missing entry, null or FALSE hides it
        // with GONE, so it takes no space in the row.
        findViewById(R.id.separatorView).setVisibility(Boolean.TRUE.equals(data.get("separator")) ? VISIBLE : GONE);
    }
}
