package com.jallafen.android.common.app;

import android.content.Intent;

import androidx.core.view.WindowInsetsCompat;

import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.activities.SplashActivity;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Inbox;
import com.jallafen.android.common.services.Messenger;
import com.jallafen.android.common.services.Settings;
import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import java.util.Map;

/**
 * The application: app-wide state (window insets, the resumed MainActivity), the icon fonts, and
 * the services started at launch. It also keeps the signed-in user's data loaded and signs out
 * when the server rejects the user's token (HTTP 401).
 */
public class Application extends android.app.Application implements Messenger.Observer {

    /**
     * Null until onCreate runs.
     */
    private static Application instance;
    private static WindowInsetsCompat insets;
    /**
     * Holds whatever was last set, until it is set again with null.
     */
    private static MainActivity mainActivity;

    public static Application getInstance() {
        return instance;
    }

    /**
     * Null until MainActivity receives its first insets.
     */
    public static WindowInsetsCompat getInsets() {
        return insets;
    }

    public static void setInsets(WindowInsetsCompat windowInsets) {
        insets = windowInsets;
    }

    /**
     * The resumed MainActivity, or null.
     */
    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    public static void setCurrentActivity(MainActivity activity) {
        mainActivity = activity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Set up before any screen draws a "fal-" or "fas-" icon.
        Iconify.with(new PrefixedFontAwesomeModule("fal", "fas"));

        // Registered before the loads below, so a 401 from them already signs out.
        Messenger.getInstance().register(Api.MESSAGE_API_RECEIVED_RESPONSE_401, this);
        Messenger.getInstance().register(User.MESSAGE_IDENTITY_CHANGED, this);

        Settings.getInstance().load();
        loadUserData();
    }

    @Override
    public void handleMessage(String key, Map<String, ?> payload) {
        // Ignored when signed out, so further 401s do not sign out again or restart the login
        // screen.
        if (key.equals(Api.MESSAGE_API_RECEIVED_RESPONSE_401) && User.currentUser() != null) {
            User.logout();

            // Back to the login screen.
            if (mainActivity != null) {
                mainActivity.startActivity(new Intent(mainActivity, SplashActivity.class).putExtra("skipSplash", true));
                // Finished so going back does not return to the signed-in screen. With no
                // MainActivity set, the user is signed out but stays on the current screen.
                mainActivity.finish();
            }
        } else if (key.equals(User.MESSAGE_IDENTITY_CHANGED)) {
            loadUserData();
        }
    }

    /**
     * Loads what belongs to the signed-in user, or drops it after a sign-out.
     */
    private void loadUserData() {
        // Runs again on every identity change, so each step must also handle being signed out.
        UserPlan.refresh();
        UserSettingsCache.getSharedInstance().load();
        Inbox.getInstance().updateUnread();
    }

    /**
     * The light ("fal-") and solid ("fas-") icon names, e.g. "fal-fa-home", drawn with the glyphs
     * and font of the bundled Font Awesome. One descriptor serves both prefixes: Iconify keeps only
     * the first descriptor per font file.
     */
    private static class PrefixedFontAwesomeModule implements IconFontDescriptor {
        private final Icon[] icons;

        PrefixedFontAwesomeModule(String... prefixes) {
            FontAwesomeIcons[] glyphs = FontAwesomeIcons.values();
            // Each prefix takes all glyphs plus the two extra volume names. With N glyphs, prefix
            // p fills indexes p*(N+2) to p*(N+2)+N+1.
            int count = glyphs.length + 2;
            icons = new Icon[prefixes.length * count];
            for (int p = 0; p < prefixes.length; p++) {
                for (int i = 0; i < glyphs.length; i++) {
                    icons[p * count + i] = new PrefixedIcon(prefixes[p] + "-" + glyphs[i].key(), glyphs[i].character());
                }
                // Newer names the media cells' mute button uses, drawn with the bundled glyphs.
                icons[p * count + glyphs.length] = new PrefixedIcon(prefixes[p] + "-fa-volume", FontAwesomeIcons.fa_volume_up.character());
                icons[p * count + glyphs.length + 1] = new PrefixedIcon(prefixes[p] + "-fa-volume-mute", FontAwesomeIcons.fa_volume_off.character());
            }
        }

        @Override
        public String ttfFileName() {
            // The same font file as the bundled module, so the glyph characters match.
            return new FontAwesomeModule().ttfFileName();
        }

        @Override
        public Icon[] characters() {
            return icons;
        }
    }

    private static class PrefixedIcon implements Icon {
        private final String key;
        private final char character;

        PrefixedIcon(String key, char character) {
            this.key = key;
            this.character = character;
        }

        @Override
        public String key() {
            return key;
        }

        @Override
        public char character() {
            return character;
        }
    }
}
