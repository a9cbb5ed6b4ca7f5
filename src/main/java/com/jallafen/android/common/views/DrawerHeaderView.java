/*
 * Inflates the drawer header layout into itself and wires three listeners. Each listener sends an
 * enum constant's name to the message delegate with a null payload. The view also registers with
 * the messenger for the user identity and user data keys. It redraws from User.currentUser() once
 * at setup and again whenever either key arrives, so the header follows sign-in, sign-out and
 * profile edits without the caller pushing data.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Messenger;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

import java.util.Map;

/**
 * Top of the navigation drawer: the signed-in user's picture, name and email, and a close button.
 * Tapping the user sends profileViewPressed, a long press sends showDebug and the close button
 * closeButtonPressed.
 */
public class DrawerHeaderView extends IBView implements Messenger.Observer {

    /**
     * The constants' names are the message strings sent, so renaming one changes what the delegate
     * receives.
     */
    public enum Messages {
        closeButtonPressed,
        profileViewPressed,
        showDebug
    }

    /**
     * Assigned in setupUI; updateMainUi relies on them being set first.
     */
    private ImageView imageView;
    private TextView nameLabelView;
    private TextView emailLabelView;

    public DrawerHeaderView(Context context) {
        super(context);
    }

    public DrawerHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void setupUI(Context context) {
        // With attachToRoot true, inflate adds the layout under this view and returns this view
        // itself, so the lookups below search the inflated children.
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_drawer_header, this, true);
        imageView = rootView.findViewById(R.id.imageView);
        nameLabelView = rootView.findViewById(R.id.nameLabelView);
        emailLabelView = rootView.findViewById(R.id.emailLabelView);

        rootView.findViewById(R.id.closeButtonView).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyMessageDelegate(Messages.closeButtonPressed.name(), null);
            }
        });
        View userView = rootView.findViewById(R.id.userView);
        userView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyMessageDelegate(Messages.profileViewPressed.name(), null);
            }
        });
        // Returning true consumes the long press, so the click listener does not also send
        // profileViewPressed on release.
        userView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                notifyMessageDelegate(Messages.showDebug.name(), null);
                return true;
            }
        });

        // Both keys lead to the same full redraw in handleMessage.
        Messenger.getInstance().register("services::user::identity::changed", this);
        Messenger.getInstance().register("services::user::data::changed", this);
        // Draws the current user right away, before any change message arrives.
        updateMainUi();
    }

    protected void updateMainUi() {
        User user = User.currentUser();
        // Signed out shows empty name and email text rather than stale values.
        nameLabelView.setText(user == null ? "" : user.getName());
        emailLabelView.setText(user == null ? "" : user.getEmail());
        // A load is attempted only for a signed-in user with a non-blank URL; the placeholder
        // shows while loading and again if the load fails.
        if (user != null && StringUtils.isNotBlank(user.getImageUrl())) {
            Picasso.get().load(user.getImageUrl()).placeholder(R.drawable.profile_image_placeholder)
                    .error(R.drawable.profile_image_placeholder).into(imageView);
        } else {
            // No user or no URL shows the placeholder directly.
            imageView.setImageResource(R.drawable.profile_image_placeholder);
        }
    }

    @Override
    public void handleMessage(String key, Map<String, ?> payload) {
        // Key and payload are ignored; every observed message triggers the same redraw from the
        // current user.
        updateMainUi();
    }
}
