package com.jallafen.android.common.fragments.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSource;
import com.jallafen.android.common.fragments.ScreenFragment;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.interfaces.ScreenDataSourceDelegate;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.fuzz.android.powerinflater.view.PIView;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * A user's picture, name and email.
 */
public class ProfileFragment extends ScreenFragment {
    private static final String TAG = "ProfileFragment";

    @PIView private ImageView profileImageView;
    @PIView private TextView nameTextView;
    @PIView private TextView emailTextView;

    public ProfileFragment() {
        this.fragmentLayout = R.layout.fragment_profile;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getDataSource() != null && getDataSource().canShowData()) {
            updateMainUi();
        } else {
            // Put with putSerializable by the drawer; Bundle.get also takes a putLong.
            setDataSource(new ProfileDataSource(this, this, (Long) getArguments().get("userId")));
        }
    }

    @Override
    public void updateMainUi() {
        super.updateMainUi();
        if (getView() == null || getDataSource() == null || !getDataSource().canShowData()) return;

        User user = getDataSource().user;
        nameTextView.setText(user.getName());
        emailTextView.setText(user.getEmail());
        profileImageView.setImageResource(R.drawable.profile_image_placeholder);
        if (StringUtils.isNotBlank(user.getImageUrl())) {
            Picasso.get().load(user.getImageUrl()).placeholder(R.drawable.profile_image_placeholder).into(profileImageView);
        }
    }

    @Override
    public ProfileDataSource getDataSource() {
        return (ProfileDataSource) super.getDataSource();
    }

    private class ProfileDataSource extends ScreenDataSource {
        private static final int REQUEST_USER = 1;

        private Long userId;
        private User user;

        public ProfileDataSource(ScreenDataSourceDelegate delegate, MessageDelegate messageDelegate, Long userId) {
            super(delegate, messageDelegate);
            this.userId = userId;
            // Deferred so setDataSource has stored this source before any delegate callback.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            }, 10);
        }

        @Override
        public void requestData() {
            if (isLoading(REQUEST_USER)) return;
            setLoading(REQUEST_USER);
            clearLoaded(REQUEST_USER);
            clearFailed(REQUEST_USER);
            notifyDelegateRequestStarted("user");

            User.show(userId, null, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    clearLoading(REQUEST_USER);
                    setLoaded(REQUEST_USER);
                    user = (User) ((Api.ApiResponse) result).getResult();
                    notifyDelegateDataUpdated("user");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    clearLoading(REQUEST_USER);
                    setFailed(REQUEST_USER);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                    notifyDelegateRequestResolved("user");
                }
            });
        }

        @Override
        public Boolean canShowData() {
            return user != null;
        }
    }
}
