/*
 * Holds the server-driven settings in one lazily created instance. The constructor seeds it from
 * the response cache, and load() later fetches fresh data. apply() rebuilds every field from a
 * JSON object, falling back to defaults for missing keys. Nested types parse tabs, dashboard and
 * i18n text. objectOrEmpty() hands nested constructors an empty object instead of null, so they
 * never face a missing section.
 */
package com.jallafen.android.common.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * App settings served by GET settings: tabs, drawer menu, feature flags, dashboard layout and
 * i18n strings. The copy cached by the last run applies at once; load() refreshes it and triggers
 * "services::settings::data::changed". Until then the defaults below keep every getter non-null.
 */
public class Settings {

    public static final String MESSAGE_DATA_CHANGED = "services::settings::data::changed";

    /**
     * The server URL: the "server.url" System property when set, else the server_url resource,
     * with no trailing "/".
     */
    public static String webBaseUrl() {
        // A "server.url" System property takes precedence over the bundled resource.
        String url = System.getProperty("server.url", Application.getInstance().getString(R.string.server_url));
        // removeEnd strips a single trailing slash, so a value ending in "//" keeps one.
        return StringUtils.removeEnd(url, "/");
    }

    public static String apiBaseUrl() {
        return webBaseUrl() + "/api";
    }


    /*
     * === Nested types
     */

    /**
     * A bottom tab: icon is an Iconify name such as "fa-home", shown with the "fal-" prefix.
     */
    public static class MenuItem {
        protected String name, icon, url, title;

        public MenuItem(JSONObject json) {
            name  = StringUtils.defaultString(json.getString("name"));
            icon  = StringUtils.defaultString(json.getString("icon"));
            url   = StringUtils.defaultString(json.getString("url"));
            // A tab with no title shows its name. Any other missing string becomes "".
            title = StringUtils.defaultString(json.getString("title"), name);
        }

        public String getName() { return name; }
        public String getIcon() { return icon; }
        public String getUrl() { return url; }
        public String getTitle() { return title; }
    }

    public static class Dashboard {
        protected DashboardList list;
        protected DashboardCarousel carousel;

        public Dashboard(JSONObject json) {
            // The list section is always built, from an empty object when absent, so getList() is
            // never null.
            list = new DashboardList(objectOrEmpty(json, "list"));
            if (json.getJSONObject("carousel") != null) {
                carousel = new DashboardCarousel(json.getJSONObject("carousel"));
            }
        }

        public DashboardList getList() { return list; }

        /**
         * Null when the dashboard has no carousel.
         */
        public DashboardCarousel getCarousel() { return carousel; }
    }

    /**
     * Style 0 shows small event cells, any other value large ones.
     */
    public static class DashboardList {
        protected Integer style = 0;

        public DashboardList(JSONObject json) {
            if (json.getInteger("style") != null) style = json.getInteger("style");
        }

        public Integer getStyle() { return style; }
    }

    public static class DashboardCarousel {
        protected List<DashboardCarouselItem> items = new ArrayList<>();

        public DashboardCarousel(JSONObject json) {
            JSONArray array = json.getJSONArray("items");
            // Without "items" the carousel is empty rather than null.
            for (int i = 0; array != null && i < array.size(); i++) {
                items.add(new DashboardCarouselItem(array.getJSONObject(i)));
            }
        }

        public List<DashboardCarouselItem> getItems() { return items; }
    }

    public static class DashboardCarouselItem {
        protected String targetUrl, name, details, imageUrl;

        public DashboardCarouselItem(JSONObject json) {
            targetUrl = StringUtils.defaultString(json.getString("target_url"));
            name      = StringUtils.defaultString(json.getString("name"));
            details   = StringUtils.defaultString(json.getString("details"));
            imageUrl  = StringUtils.defaultString(json.getString("image_url"));
        }

        public String getTargetUrl() { return targetUrl; }
        public String getName() { return name; }
        public String getDetails() { return details; }
        public String getImageUrl() { return imageUrl; }
    }

    /**
     * Server-chosen wording: format("No %{exercise.other} Found") gives "No Exercises Found".
     * Unknown keys are left as the key; "%s" and the like are then filled from args.
     */
    public static class I18n {
        /**
         * Matches "%{key}", capturing everything up to the first closing brace as the key.
         */
        private static final Pattern KEY = Pattern.compile("%\\{([^}]+)\\}");

        protected JSONObject table = new JSONObject();

        public I18n(JSONObject json) {
            // The built-in default is put first, so a server entry for the same key replaces it.
            table.put("exercise.other", "Exercises");
            table.putAll(json);
        }

        public String format(String template, Object... args) {
            Matcher matcher = KEY.matcher(template);
            StringBuffer result = new StringBuffer();
            while (matcher.find()) {
                String value = table.getString(matcher.group(1));
                // quoteReplacement makes any '$' or '\' in a value literal text rather than a
                // group reference.
                matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group(1)));
            }
            matcher.appendTail(result);

            // String.format runs only when args are given, so a bare '%' in text without args is
            // never parsed. "%d Sets" with 3 gives "3 Sets".
            return args.length > 0 ? String.format(result.toString(), args) : result.toString();
        }
    }


    /*
     * === Instance
     */

    private static Settings instance;

    /**
     * The first call also reads the cached settings from disk on the calling thread.
     */
    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }

        return instance;
    }

    protected List<MenuItem> tabs = new ArrayList<>();
    protected List<JSONObject> mainMenu = new ArrayList<>();
    protected Boolean allowRegistration = false;
    protected Boolean trainerMode = false;
    protected Boolean hideNoScheduledWorkoutsCTA = false;
    protected Boolean allowEditingWorkouts = false;
    protected Boolean hideAllStats = false;
    protected Dashboard dashboard = new Dashboard(new JSONObject());
    protected I18n i18n = new I18n(new JSONObject());

    /**
     * Applies the cached copy only when it is a JSON object. Otherwise the field defaults stay.
     */
    private Settings() {
        JSON cached = Cache.getInstance().getJson(url());
        if (cached instanceof JSONObject) {
            apply((JSONObject) cached);
        }
    }

    /**
     * Fetches fresh settings (falling back to the cached copy offline), keeps them and triggers
     * the change message.
     */
    public void load() {
        Api.getInstance().get(url(), null, Api.HTTPCachePolicy.PriorityFresh, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                // On error or a non-object body, the previous values stay and no change message is
                // sent.
                if (error == null && response.getJson() instanceof JSONObject) {
                    apply((JSONObject) response.getJson());
                    Messenger.getInstance().trigger(MESSAGE_DATA_CHANGED);
                }
            }
        });
    }

    /**
     * New lists are built and then swapped in whole, so a caller holding an earlier list never
     * sees it half rebuilt.
     */
    protected void apply(JSONObject json) {
        List<MenuItem> tabs = new ArrayList<>();
        JSONArray tabsJson = json.getJSONArray("tabs");
        for (int i = 0; tabsJson != null && i < tabsJson.size(); i++) {
            tabs.add(new MenuItem(tabsJson.getJSONObject(i)));
        }
        this.tabs = tabs;

        List<JSONObject> mainMenu = new ArrayList<>();
        JSONArray menuJson = json.getJSONArray("main_menu");
        for (int i = 0; menuJson != null && i < menuJson.size(); i++) {
            mainMenu.add(menuJson.getJSONObject(i));
        }
        this.mainMenu = mainMenu;

        // Boolean.TRUE.equals turns a missing or null flag into false. Because apply replaces
        // every field, a flag dropped from fresh data resets to false.
        allowRegistration = Boolean.TRUE.equals(json.getBoolean("allow_registration"));
        trainerMode = Boolean.TRUE.equals(json.getBoolean("trainer_mode"));
        hideNoScheduledWorkoutsCTA = Boolean.TRUE.equals(json.getBoolean("hide_no_scheduled_workouts_cta"));
        allowEditingWorkouts = Boolean.TRUE.equals(json.getBoolean("allow_editing_workouts"));
        hideAllStats = Boolean.TRUE.equals(json.getBoolean("hide_all_stats"));
        dashboard = new Dashboard(objectOrEmpty(json, "dashboard"));
        i18n = new I18n(objectOrEmpty(json, "i18n"));
    }

    /**
     * Same as Api.urlWithPath("settings", null), without creating Api off the main thread.
     */
    private static String url() {
        // Builds the same path as apiBaseUrl(), so load() and the constructor share one cache key.
        return apiBaseUrl() + "/settings";
    }

    /**
     * Returns a new empty object for an absent key, so nested parsers see defaults instead of
     * null.
     */
    private static JSONObject objectOrEmpty(JSONObject json, String key) {
        return json.getJSONObject(key) != null ? json.getJSONObject(key) : new JSONObject();
    }


    /*
     * === Getters
     */

    public List<MenuItem> getTabs() { return tabs; }

    /**
     * Drawer entries, each with "name" and "target".
     */
    public List<JSONObject> getMainMenu() { return mainMenu; }

    public Boolean getAllowRegistration() { return allowRegistration; }
    public Boolean getTrainerMode() { return trainerMode; }
    public Boolean getHideNoScheduledWorkoutsCTA() { return hideNoScheduledWorkoutsCTA; }
    public Boolean getAllowEditingWorkouts() { return allowEditingWorkouts; }
    /**
     * Unboxes safely, since apply and the field default never leave hideAllStats null.
     */
    public boolean hideAllStats() { return hideAllStats; }
    public Dashboard getDashboard() { return dashboard; }
    public I18n getI18n() { return i18n; }
}
