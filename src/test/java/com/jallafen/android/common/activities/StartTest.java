package com.jallafen.android.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTest;
import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.dashboard.DashboardFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Settings;

import androidx.test.core.app.ApplicationProvider;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Covers SplashActivity's start paths: the timed pause before the login form, which must hold up
 * through recreation and stopping; sign-in, first refused and then accepted; password recovery;
 * sign-up; and the form checks that answer with alerts. Tests that do not need the pause use
 * skipSplash, which sets the skipSplash extra. The helper next reads the activity the splash
 * started and builds it, and text reads the loading dialog's message. Each step idles the main
 * looper or waits with waitUntil, so posted work and server replies are handled before any assert.
 */
public class StartTest extends AppTest {

    @Test
    public void splashShowsLoginAfterItsPauseAndSkipsToMainForAKeptUser() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(splash.getSupportFragmentManager().findFragmentByTag("LoginFragment"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The form appears between 1400 and 1500 ms of looper time, so the pause is more than 1.4
        // s and at most 1.5 s.
        assertNotNull(splash.getSupportFragmentManager().findFragmentByTag("LoginFragment"));

        // Turning the device or leaving the app during the pause still ends on the login form.
        ActivityController<SplashActivity> turned = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Recreated 500 ms into the pause; within 1500 ms more, the new instance must show the
        // form.
        turned.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNotNull(turned.get().getSupportFragmentManager().findFragmentByTag("LoginFragment"));
        // Stopped with its state saved, so the pause runs out while the activity is in the
        // background.
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup().pause().saveInstanceState(new Bundle()).stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        left.restart().resume();
        // Checked right after resume, with no idle, so the form has to be in place as soon as the
        // activity comes back.
        assertNotNull(left.get().getSupportFragmentManager().findFragmentByTag("LoginFragment"));

        signIn();
        // With a signed-in user, the skipped splash starts MainActivity and finishes itself.
        SplashActivity kept = skipSplash();
        assertEquals(MainActivity.class.getName(), shadowOf(kept).getNextStartedActivity().getComponent().getClassName());
        assertTrue(kept.isFinishing());
    }

    @Test
    public void signInShowsTheServersRefusalThenOpensMain() {
        SplashActivity splash = skipSplash();
        type(splash, R.id.emailContainerView, EMAIL);
        type(splash, R.id.passwordContainerView, "wrong");
        splash.findViewById(R.id.loginButton).performClick();
        // The toast carries the refusal text, while the loading dialog's message reads Login
        // Failed.
        waitUntil("the refusal", () -> "Invalid email or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Login Failed", text(ShadowDialog.getLatestDialog()));

        type(splash, R.id.passwordContainerView, PASSWORD);
        splash.findViewById(R.id.loginButton).performClick();
        // The helper next also checks that the splash started MainActivity and finished.
        MainActivity main = next(splash);
        waitUntil("the dashboard", () -> currentFragment(main) instanceof DashboardFragment);
        assertEquals(EMAIL, User.currentUser().getEmail());
    }

    @Test
    public void forgotPasswordRefusesAnInvalidEmailAndRecoversAKnownOne() {
        SplashActivity splash = skipSplash();
        recover(splash, "not-an-email");
        // No wait is needed here: an invalid address gets its toast within the idle done in
        // recover.
        assertEquals(splash.getString(R.string.alert_invalid_email), ShadowToast.getTextOfLatestToast());

        recover(splash, EMAIL);
        // Once the server replies, the loading dialog for a known email shows
        // recovery_email_sent_message.
        waitUntil("the recovery message", () -> splash.getString(R.string.recovery_email_sent_message).equals(text(ShadowDialog.getLatestDialog())));

        recover(splash, "nobody@example.com");
        waitUntil("the failure", () -> "Recovery Failed".equals(text(ShadowDialog.getLatestDialog())));
        // An unknown email ends with Recovery Failed in the dialog and the server's reason in a
        // toast.
        assertEquals("No account uses that email.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signUpGoesBackToLoginOrSignsTheNewAccountIn() {
        SplashActivity splash = skipSplash();
        // The register button shows only once the loaded settings allow registration, so the test
        // waits for it.
        waitUntil("registration", () -> splash.findViewById(R.id.registerButton).getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.registerButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // On the sign-up form, the login button goes back to the login form and removes
        // SignupFragment.
        splash.findViewById(R.id.loginButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(splash.getSupportFragmentManager().findFragmentByTag("SignupFragment"));

        splash.findViewById(R.id.registerButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(splash, R.id.nameContainerView, "Ann Lee Smith");
        type(splash, R.id.emailContainerView, "ann@example.com");
        type(splash, R.id.passwordContainerView, "secret");
        splash.findViewById(R.id.signupButton).performClick();
        // The new account is signed in, and the splash moves straight on to MainActivity.
        MainActivity main = next(splash);
        waitUntil("the dashboard", () -> currentFragment(main) instanceof DashboardFragment);
        assertEquals("ann@example.com", User.currentUser().getEmail());
        assertEquals("Ann Lee Smith", User.currentUser().getName());
    }

    @Test
    public void loginAndSignupChecksShowTheirDialogs() throws Exception {
        SplashActivity splash = skipSplash();
        // Each row holds an email, a password and the alert expected for them; both fields are
        // typed again in every row. The last row checks that whitespace inside the email is
        // refused.
        Object[][] login = {{"", "", R.string.alert_login_empty_field}, {"", "x", R.string.alert_login_empty_email},
                {EMAIL, "", R.string.alert_login_empty_password}, {"a b@example.com", "x", R.string.alert_login_contains_whitespace}};
        for (Object[] check : login) {
            type(splash, R.id.emailContainerView, (String) check[0]);
            type(splash, R.id.passwordContainerView, (String) check[1]);
            assertEquals(splash.getString((Integer) check[2]), submit(splash, R.id.loginButton));
        }

        waitUntil("registration", () -> splash.findViewById(R.id.registerButton).getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.registerButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each row holds a name, an email, a password and the alert expected for them. A blank
        // name gives alert_no_first_name and the single word Ann gives alert_no_last_name, so a
        // name needs at least two words.
        Object[][] signup = {{"", "", "", R.string.alert_no_email}, {"", "a@example.com", "", R.string.alert_no_password},
                {" ", "a@example.com", "x", R.string.alert_no_first_name}, {"Ann", "a@example.com", "x", R.string.alert_no_last_name}};
        for (Object[] check : signup) {
            type(splash, R.id.nameContainerView, (String) check[0]);
            type(splash, R.id.emailContainerView, (String) check[1]);
            type(splash, R.id.passwordContainerView, (String) check[2]);
            assertEquals(splash.getString((Integer) check[3]), submit(splash, R.id.signupButton));
        }

        // Registration closed on the server hides the button once the settings are reloaded.
        splash.getSupportFragmentManager().popBackStack();
        ((JSONObject) FieldUtils.readField(server, "db", true)).getJSONObject("settings").put("allow_registration", false);
        // Registration is switched off in the server's db JSON, read through its private field,
        // and then Settings is reloaded so the app fetches the change.
        Settings.getInstance().load();
        // Hidden as INVISIBLE, not GONE.
        waitUntil("registration hidden", () -> splash.findViewById(R.id.registerButton).getVisibility() == View.INVISIBLE);
    }

    /** Launches SplashActivity with no pause: the login form, or MainActivity for a kept user. */
    private static SplashActivity skipSplash() {
        // Builds an explicit intent with the skipSplash extra set to true.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), SplashActivity.class).putExtra("skipSplash", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // idle() runs the posted work without moving the clock, so whatever shows here arrived
        // without the pause.
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    /**
     * Each container wraps an EditText with the id editText, so the container id picks the field.
     */
    private static void type(SplashActivity splash, int containerId, String text) {
        ((EditText) splash.findViewById(containerId).findViewById(R.id.editText)).setText(text);
    }

    /** Presses the button and returns the message of the alert it shows. */
    private static String submit(SplashActivity splash, int buttonId) {
        splash.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the message of the most recent AlertDialog, so each check depends on the click
        // showing a new one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void recover(SplashActivity splash, String email) {
        splash.findViewById(R.id.forgotPasswordButton).performClick();
        // The forgot-password dialog's custom view is the EditText for the email.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        // Pressing the positive button submits the typed email.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity the splash starts and builds it. */
    private static MainActivity next(SplashActivity splash) {
        waitUntil("MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The splash must have finished itself as it handed over to MainActivity.
        assertTrue(splash.isFinishing());
        // Built with the recorded intent, so the splash's extras reach MainActivity.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The loading dialog's message. */
    private static String text(Dialog dialog) {
        // Takes the layout inside the dialog's content view and reads its second child as the
        // message TextView; a dialog with another layout fails this cast or index.
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) layout.getChildAt(1)).getText().toString();
    }
}
