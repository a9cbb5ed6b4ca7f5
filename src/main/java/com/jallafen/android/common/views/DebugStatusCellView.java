/*
 * Builds one multi-line status text from values read fresh on each updateMainUi call: the current
 * time, the signed-in user, the web base URL, network state and the number of log lines. Nothing
 * is cached between updates, so each redraw shows the state at that moment.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Debug;
import com.jallafen.android.common.services.Settings;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.fuzz.android.util.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Live app status on the debug screen (redrawn every second): time, user, server, network and log
 * size.
 */
public class DebugStatusCellView extends ItemView {

    @PIView private TextView statusLabelView;

    public DebugStatusCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_debug_status_cell);
    }

    @Override
    public void updateMainUi() {
        // Null when nobody is signed in, which the text shows as "none".
        User user = User.currentUser();
        // Locale.US keeps the digits ASCII whatever the device language is. HH gives a 24-hour
        // clock in the device's default time zone. Each part sits on its own line, with a leading
        // newline.
        statusLabelView.setText("Time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                + "\nUser: " + (user == null ? "none" : user.getUserId() + " " + user.getEmail())
                + "\nServer: " + Settings.webBaseUrl()
                + "\nNetwork: " + (NetworkUtils.haveNetworkConnection(getContext()) ? "connected" : "offline")
                + "\nLog lines: " + Debug.getInstance().getLogs().size());
    }
}
