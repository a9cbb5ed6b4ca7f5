/*
 * Shows two switches, for the user's push notification and metric unit settings, and a sign-out
 * button. SettingsDataSource starts from the cached settings and, shortly after it is created,
 * fetches the server's copy; each update redraws the switches through updateMainUi. Flipping a
 * switch saves that one key through UserSettingsCache. A failed save shows a toast and flips the
 * switch back without saving again. Signing out logs the user out and replaces the activity with
 * SplashActivity.
 */
package com.jallafen.android.common.fragments.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.SplashActivity;
import com.jallafen.android.common.adapters.ScreenDataSource;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.fragments.ScreenFragment;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.interfaces.ScreenDataSourceDelegate;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;

import java.util.HashMap;
import java.util.Map;

import org.jdeferred.FailCallback;

/**
 * The user's push notification and metric unit settings, saved to the server as they are
 * switched, and sign out.
 */
public class SettingsFragment extends ScreenFragment {
    private static final String TAG = "SettingsFragment";

    @PIView private CompoundButton pushNotificationsSwitchView;
    @PIView private CompoundButton metricUnitsSwitchView;

    public SettingsFragment() {
        this.fragmentLayout = R.layout.fragment_settings;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A data source that survived the view rebuild already holds settings, so the switches are
        // filled straight away. Otherwise a new one is made, which shows the cached settings and
        // then refreshes them.
        if (getDataSource() != null && getDataSource().canShowData()) {
            updateMainUi();
        } else {
            setDataSource(new SettingsDataSource(this, this));
        }
    }

    @Override
    public void updateMainUi() {
        super.updateMainUi();
        // Nothing is drawn before the view exists or before any settings, cached or fetched, are
        // known.
        if (getView() == null || getDataSource() == null || !getDataSource().canShowData()) return;

        // The listeners are set after the values, so showing them saves nothing.
        UserSettingsCache.UserSettings settings = getDataSource().settings;
        pushNotificationsSwitchView.setOnCheckedChangeListener(null);
        metricUnitsSwitchView.setOnCheckedChangeListener(null);
        pushNotificationsSwitchView.setChecked(settings.isPush_notifications());
        metricUnitsSwitchView.setChecked(settings.isUses_metric());
        // A new listener is made for each key on every redraw, replacing the one just removed.
        pushNotificationsSwitchView.setOnCheckedChangeListener(saveListener("push_notifications"));
        metricUnitsSwitchView.setOnCheckedChangeListener(saveListener("uses_metric"));
    }

    /** Saves the switched value under that key; a failure switches it back. */
    private CompoundButton.OnCheckedChangeListener saveListener(final String key) {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
                // Only the switched key is sent, for example {"uses_metric": true}.
                Map<String, Object> changes = new HashMap<String, Object>();
                changes.put(key, isChecked);
                UserSettingsCache.getSharedInstance().save(changes).fail(new FailCallback() {
                    @Override
                    public void onFail(Object rejection) {
                        // A failure that arrives after the fragment has left its activity is
                        // dropped, since there is no context for the toast.
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(), "Failed to save your settings. Please try again later.", Toast.LENGTH_LONG).show();
                        // The listener is removed around the revert so that switching back does
                        // not send a second save. A fresh listener for the same key is attached
                        // afterwards.
                        button.setOnCheckedChangeListener(null);
                        button.setChecked(!isChecked);
                        button.setOnCheckedChangeListener(saveListener(key));
                    }
                });
            }
        };
    }

    /** Forgets the user, then shows the login screen in place of the main one. */
    @PIMethod
    private void onClickSignOutButtonView() {
        User.logout();
        Intent intent = new Intent(getActivity(), SplashActivity.class);
        intent.putExtra("skipSplash", true);
        startActivity(intent);
        // Finishing this activity removes the signed-out main screen, so back does not return to
        // it.
        getActivity().finish();
    }

    @Override
    public SettingsDataSource getDataSource() {
        // Narrows the base data source to this screen's type; in this class setDataSource is only
        // called with a SettingsDataSource.
        return (SettingsDataSource) super.getDataSource();
    }

    /**
     * Holds the settings to show. It starts with the cache's data and replaces it with the
     * server's answer when a fetch succeeds.
     */
    private class SettingsDataSource extends ScreenDataSource {
        private UserSettingsCache.UserSettings settings;

        public SettingsDataSource(ScreenDataSourceDelegate delegate, MessageDelegate messageDelegate) {
            super(delegate, messageDelegate);
            // The cached settings show at once; the server's replace them.
            settings = UserSettingsCache.getSharedInstance().getData();
            // Posted so the fetch starts only after setDataSource has stored this source.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            }, 10);
        }

        @Override
        public void requestData() {
            notifyDelegateRequestStarted("settings");
            Api.getInstance().get(Api.getInstance().urlWithPath("user_settings", null), null, Api.HTTPCachePolicy.PriorityFresh, new Api.ApiResolvedCallback() {
                @Override
                public void onResolved(Throwable error, Api.ApiResponse response) {
                    // On error the cached settings stay in place and no update is sent. The
                    // delegate still hears that the request ended.
                    if (error == null) {
                        settings = new UserSettingsCache.UserSettings((JSONObject) response.getJson());
                        notifyDelegateDataUpdated("settings");
                    }
                    notifyDelegateRequestResolved("settings");
                }
            });
        }

        @Override
        public Boolean canShowData() {
            // False while settings is null, that is, when the cache returned none and no fetch has
            // succeeded yet.
            return settings != null;
        }
    }
}
