package com.jallafen.android.common.fragments.dashboard.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.views.ItemView;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

/**
 * Compact row for a calendar event ("event"): image, title and status. A tap asks to show the
 * event; the actions button, shown only when the event has actions, asks for its action sheet.
 */
public class DashboardEventSmallCellView extends ItemView {

    /**
     * The large cell sends these same names, so the dashboard needs only this enum.
     */
    public enum Messages {
        showEvent,
        showActions
    }

    protected ImageView eventImageView;
    protected TextView titleLabelView;
    protected TextView detailLabelView;
    protected View actionsButtonView;

    public DashboardEventSmallCellView(Context themedContext, MessageDelegate delegate) {
        super(themedContext, delegate);
    }

    /**
     * The layout; the large cell swaps it and keeps everything else.
     */
    protected int layoutResource() {
        return R.layout.view_dashboard_event_small_cell;
    }

    @Override
    protected void setupUI(Context themedContext) {
        super.setupUI(themedContext, layoutResource());
        eventImageView = findViewById(R.id.eventImageView);
        titleLabelView = findViewById(R.id.titleLabelView);
        detailLabelView = findViewById(R.id.detailLabelView);
        actionsButtonView = findViewById(R.id.actionsButtonView);

        // The message names are this class's for both cells: the dashboard compares with them only.
        findViewById(R.id.contentView).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The payload is the Event object itself, not its id.
                notifyMessageDelegate(Messages.showEvent.name(), data.get("event"));
            }
        });
        actionsButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyMessageDelegate(Messages.showActions.name(), data.get("event"));
            }
        });
    }

    @Override
    public void updateMainUi() {
        Event event = (Event) data.get("event");
        titleLabelView.setText(event.getText());
        detailLabelView.setText(statusText(event));
        // GONE rather than INVISIBLE, so the row's layout closes the gap when there are no
        // actions.
        actionsButtonView.setVisibility(event.getActions().isEmpty() ? GONE : VISIBLE);

        // Reset first so a reused cell never keeps the previous event's picture, above all when
        // this event has no image URL and nothing is loaded.
        eventImageView.setImageResource(R.drawable.placeholder_clipboard);
        if (StringUtils.isNotBlank(event.getImageUrl()))
            Picasso.get().load(event.getImageUrl()).placeholder(R.drawable.placeholder_clipboard).error(R.drawable.placeholder_clipboard).into(eventImageView);
    }

    private static String statusText(Event event) {
        // Checked before completion, so a webview event reads "Reminder" even when completed.
        if (event.getAffinity().equals("webview")) return "Reminder";
        // A summary counts as completed whatever its completed flag says.
        if (event.getAffinity().equals("summary") || event.getCompleted()) return "\u2713 Completed";
        return "Scheduled";
    }
}
