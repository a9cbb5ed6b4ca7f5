package com.jallafen.android.common.utils;

import android.webkit.CookieManager;

import com.jallafen.android.common.services.Settings;

/**
 * Keeps the web pages' cookies for the server in the app's own store, so a session started in one
 * web view survives the web view's cookie store being reset.
 */
public class FuzzyCookieMonster {

    private static final String PREFS_KEY = "FuzzyCookieMonster.cookies";

    /**
     * Copies the web view's cookies for the server into the app's store.
     */
    public static void webviewToAsync() {
        String cookies = CookieManager.getInstance().getCookie(Settings.webBaseUrl());
        // getCookie gives null when the view has no cookies. The last stored set is then kept
        // rather than cleared.
        if (cookies != null) {
            StaticPrefs.putString(PREFS_KEY, cookies);
        }
    }

    /**
     * Puts the stored cookies back into the web view's store.
     */
    public static void asyncToWebview() {
        String cookies = StaticPrefs.getString(PREFS_KEY, "");
        CookieManager manager = CookieManager.getInstance();
        // The stored form is "a=1; b=2". Each pair is set on its own because setCookie takes one
        // cookie.
        for (String cookie : cookies.split(";")) {
            if (cookie.trim().length() > 0) {
                manager.setCookie(Settings.webBaseUrl(), cookie.trim());
            }
        }
        // flush writes the restored cookies to persistent storage.
        manager.flush();
    }
}
