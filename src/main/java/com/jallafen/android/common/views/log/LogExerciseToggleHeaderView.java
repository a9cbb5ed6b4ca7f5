package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.views.ItemView;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * A header that shows or hides the rows after it ("leadingText", "trailingText", chevron by
 * "expanded"). A tap sends the "message" of its "tap" map with this row's own data map, which the
 * host finds by identity.
 */
public class LogExerciseToggleHeaderView extends ItemView {

    @PIView private View contentView;
    @PIView private TextView leadingLabelView;
    @PIView private TextView trailingLabelView;
    @PIView private TextView chevronLabelView;

    public LogExerciseToggleHeaderView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_toggle_header);
        contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the data map itself, not a copy: the host finds the row by identity, so a
                // copy would match no row. The message name comes from the row, so one view serves
                // several toggles.
                notifyMessageDelegate((String) ((Map) data.get("tap")).get("message"), data);
            }
        });
    }

    @Override
    public void updateMainUi() {
        leadingLabelView.setText((String) data.get("leadingText"));
        trailingLabelView.setText((String) data.get("trailingText"));
        // A down triangle when expanded, a right one when collapsed. A missing "expanded" counts
        // as collapsed.
        chevronLabelView.setText(Boolean.TRUE.equals(data.get("expanded")) ? "\u25be" : "\u25b8");
    }
}
