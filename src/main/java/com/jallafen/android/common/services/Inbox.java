package com.jallafen.android.common.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.models.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The signed-in user's inbox from GET inbox: unread message count, alerts shown as web modals, and
 * an optional dashboard banner. The unread count triggers its message on every load, since the
 * drawer draws its badges from it when it opens (MainActivity); alerts and banner trigger theirs
 * only when they changed.
 */
public class Inbox {

    public static final String MESSAGE_UNREAD_COUNT_CHANGED = "services::inbox::unread::count::changed";
    public static final String MESSAGE_ALERTS_CHANGED = "services::inbox::alerts::changed";
    public static final String MESSAGE_BANNER_CHANGED = "services::inbox::banner::changed";

    public static class AlertItem {
        protected Long id;
        protected String url;
        protected Boolean forceShow;

        public AlertItem(JSONObject json) {
            id = json.getLong("id");
            // A missing url becomes "", so the URL comparisons below never see null.
            url = StringUtils.defaultString(json.getString("url"));
            // Only an explicit true sets forceShow; null or missing is false.
            forceShow = Boolean.TRUE.equals(json.getBoolean("force_show"));
        }

        public Boolean getForceShow() { return forceShow; }
        public String getUrl() { return url; }
    }

    public static class BannerItem {
        protected Long id;
        protected String actionUrl, imageUrl;

        public BannerItem(JSONObject json) {
            id = json.getLong("id");
            actionUrl = StringUtils.defaultString(json.getString("action_url"));
            imageUrl = StringUtils.defaultString(json.getString("image_url"));
        }

        public Long getId() { return id; }
        public String getActionUrl() { return actionUrl; }
        public String getImageUrl() { return imageUrl; }
    }

    private static Inbox instance;

    public static synchronized Inbox getInstance() {
        if (instance == null) {
            instance = new Inbox();
        }

        return instance;
    }

    protected Integer unreadCount = 0;
    protected List<AlertItem> alerts = new ArrayList<>();
    protected BannerItem banner;
    // URLs of the alerts already shown; each alert is shown once.
    private final Set<String> shownAlertUrls = new HashSet<>();

    // Last JSON of each part, to tell whether it changed.
    private String alertsJson = "[]";
    /**
     * Starts at null, like a missing banner, so a first load without a banner triggers nothing.
     */
    private String bannerJson;

    /**
     * Reloads the inbox; signed out, it is emptied instead.
     */
    public void updateUnread() {
        if (User.currentUser() == null) {
            // An empty object resets unread to 0, alerts to none and the banner to null, with the
            // usual messages.
            apply(new JSONObject());
            return;
        }

        String url = Api.getInstance().urlWithPath("inbox", null);
        Api.getInstance().get(url, null, Api.HTTPCachePolicy.Ignore, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error == null && response.getJson() instanceof JSONObject) {
                    apply((JSONObject) response.getJson());
                }
            }
        });
    }

    protected void apply(JSONObject json) {
        // Set and triggered on every load, even when the count is unchanged.
        unreadCount = json.getInteger("unread_count") != null ? json.getInteger("unread_count") : 0;
        Messenger.getInstance().trigger(MESSAGE_UNREAD_COUNT_CHANGED);

        JSONArray alertsArray = json.getJSONArray("alerts") != null ? json.getJSONArray("alerts") : new JSONArray();
        // alertsJson starts as "[]", so a first load with no alerts triggers nothing. The
        // comparison is against the raw array, so alerts hidden as shown don't count as a change.
        if (!alertsArray.toJSONString().equals(alertsJson)) {
            List<AlertItem> alerts = new ArrayList<>();
            for (int i = 0; i < alertsArray.size(); i++) {
                AlertItem alert = new AlertItem(alertsArray.getJSONObject(i));
                // Alerts already shown stay hidden even when the server still sends them.
                if (!shownAlertUrls.contains(alert.getUrl())) alerts.add(alert);
            }
            this.alerts = alerts;
            alertsJson = alertsArray.toJSONString();
            Messenger.getInstance().trigger(MESSAGE_ALERTS_CHANGED);
        }

        JSONObject bannerObject = json.getJSONObject("banner");
        String newBannerJson = bannerObject == null ? null : bannerObject.toJSONString();
        // Objects.equals handles null on either side, so a banner appearing and a banner
        // disappearing both count as changes.
        if (!Objects.equals(newBannerJson, bannerJson)) {
            banner = bannerObject == null ? null : new BannerItem(bannerObject);
            bannerJson = newBannerJson;
            Messenger.getInstance().trigger(MESSAGE_BANNER_CHANGED);
        }
    }

    /**
     * Drops the alert with this URL once it has been shown, also from later reloads.
     */
    public void alertShown(String url) {
        shownAlertUrls.add(url);
        // alertsJson is left as is, so a reload with the same alerts does not rebuild the list. A
        // changed list filters this URL out.
        alerts.removeIf(alert -> alert.getUrl().equals(url));
    }

    public Integer getUnreadCount() { return unreadCount; }

    public List<AlertItem> getAlerts() { return alerts; }

    /**
     * Null when there is no banner.
     */
    public BannerItem getBanner() { return banner; }
}
