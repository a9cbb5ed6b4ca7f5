package com.jallafen.android.common;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import androidx.fragment.app.Fragment;

import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.NavigationMediator;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.StandInServer;

/**
 * Runs the app under Robolectric against a fresh stand-in server on a free port, which
 * TestApplication starts before the app's own start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static final String EMAIL = "demo@example.com";
    public static final String PASSWORD = "password123";

    protected StandInServer server;

    @Before
    public void startServer() {
        // TestApplication.onCreate has already started this test's server before the app's own
        // start, so this only takes the reference.
        server = TestApplication.server;
        // Picasso.get() takes its context from this provider, which Robolectric does not start by
        // itself.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopServer() {
        // Cleared so nothing after this test reads the address of a stopped server.
        System.clearProperty("server.url");
        server.stop();
    }

    /**
     * Runs the main looper, with real time passing for the server's replies and as much looper
     * time for the app's delayed posts, until the condition holds.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // At most 15 s of wall time. Each round moves the looper 20 ms and sleeps 20 ms, so looper
        // time keeps pace with real time.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked only after an idle, so even a condition that already holds costs one 20 ms
            // step.
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws, so a caller never goes on past a timeout.
        fail("Timed out waiting for " + what);
    }

    /** Signs in, starts MainActivity and waits for its first tab's screen. */
    protected MainActivity startMain() {
        signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The view check waits until the first screen has created its view as well as being
        // attached.
        waitUntil("the first tab", () -> currentFragment(activity) != null && currentFragment(activity).getView() != null);
        return activity;
    }

    public static Fragment currentFragment(MainActivity activity) {
        // Null until a screen has been pushed into the host.
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    /** Opens a route the way the app's links do and waits for its screen's view. */
    public static <T extends Fragment> T open(MainActivity activity, String url) {
        Fragment fragment = NavigationMediator.fragmentForUrl(url, true);
        activity.pushFragment(fragment);
        // Compared by identity, so another screen of the same class does not count.
        waitUntil(url, () -> currentFragment(activity) == fragment && fragment.getView() != null);
        // Unchecked cast. A wrong T fails only where the caller uses the result.
        @SuppressWarnings("unchecked") T shown = (T) fragment;
        return shown;
    }

    protected void signIn() {
        JSONObject credentials = new JSONObject();
        credentials.put("email", EMAIL);
        credentials.put("password", PASSWORD);
        User.login(credentials);
        // The settings requested at the app's start can come after the sign-in; the tabs need them.
        waitUntil("sign-in", () -> User.currentUser() != null && !Settings.getInstance().getTabs().isEmpty());
    }
}
