/*
 * A navigation-bar view that shows the current user's profile image and sends taps to its message
 * delegate as a profileButtonPressed message. setupUI inflates the layout, binds imageView, hooks
 * the click and registers with the shared Messenger for the user-data-changed message, then draws
 * once. Each later such message redraws through handleMessage.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Messenger;
import com.squareup.picasso.Picasso;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class NavbarProfileView extends IBView implements Messenger.Observer {

    @BindView(R.id.imageView) protected ImageView imageView;

    public enum Messages {
        profileButtonPressed,
    }

    public NavbarProfileView(Context context) {
        super(context);
    }

    public NavbarProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavbarProfileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void  setupUI(Context context) {
        // Attaching to this view means the inflated root is this view itself, which ButterKnife
        // then binds.
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_navbar_profile, this, true);
        ButterKnife.bind(this, rootView);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message name is the enum constant's name, and no data travels with it.
                notifyMessageDelegate(Messages.profileButtonPressed.name(), null);
            }
        });

        // This name must match the one compared in handleMessage, or updates would be ignored.
        Messenger.getInstance().register("services::user::data::changed", this);

        updateMainUi();
    }

    protected void updateMainUi() {
        User user = User.currentUser();
        // With no signed-in user the image is cleared rather than left showing a previous profile.
        if (user == null) {
            imageView.setImageDrawable(null);
            return;
        }

        // Picasso shows the placeholder while loading and again if the download fails.
        if (StringUtils.isNotBlank(user.getImageUrl())) {
            Picasso
                    .get()
                    .load(user.getImageUrl())
                    .placeholder(R.drawable.profile_image_placeholder)
                    .error(R.drawable.profile_image_placeholder)
                    .into(imageView);
        }
    }


    @Override
    public void handleMessage(String name, Map<String, ?> data) {
        if (name.equals("services::user::data::changed")) {
            updateMainUi();
        }
    }
}
