/*
 * Drives one run from SplashActivity to the next activity under Robolectric, using native graphics
 * and a fixed phone-sized screen, then draws that activity's window into a PNG and prints its
 * visible texts. The server comes from TestApplication, which starts it before the app does. This
 * class stops the server itself at the end, because it does not extend AppTest and so has no
 * @After to do so. The login form is filled only if its email field exists after the splash's
 * pause, so a run where the splash forwards straight on still goes on to capture the next screen.
 */
package com.jallafen.android.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jallafen.android.common.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as its host would: SplashActivity against the stand-in server, the given email
 * and password typed into the login form, the button pressed, the next screen started. Then it
 * saves target/screenshots/&lt;Activity&gt;.png and prints the visible texts.
 * mvn test -Dtest=Launch [-Demail=... -Dpassword=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Gives the splash 1.5 s of looper time, so its delayed step can show the login form
        // before the fields are looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        View email = activity.findViewById(R.id.emailContainerView);
        // Null when no login form is shown, for example for a kept user; then nothing is typed or
        // clicked.
        if (email != null) {
            ((EditText) email.findViewById(R.id.editText)).setText(System.getProperty("email", AppTest.EMAIL));
            ((EditText) activity.findViewById(R.id.passwordContainerView).findViewById(R.id.editText))
                    .setText(System.getProperty("password", AppTest.PASSWORD));
            activity.findViewById(R.id.loginButton).performClick();
        }
        Activity shown = activity;
        // Robolectric records a started activity's intent instead of launching it, so the test
        // polls for that record for up to 15 s.
        AppTest.waitUntil("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Builds the recorded activity by its class name with the same intent, so the intent's
        // extras reach it.
        shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Runs about 3 s of wall time, advancing the looper 100 ms per 50 ms sleep, so server
        // replies and delayed posts both settle before the capture.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }

        View root = shown.getWindow().getDecorView();
        // Takes the decor view's laid-out size; with the @Config qualifiers of 411x891 dp at
        // xxhdpi (3x), that is about 1233x2673 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + shown.getClass().getSimpleName() + ".png");
        // Creates the folder if needed; if it cannot be made, opening the stream below throws.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        printTexts(root);
        TestApplication.server.stop();
    }

    private static void printTexts(View view) {
        // An early return skips INVISIBLE and GONE views together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextViews too, so their labels and typed texts are printed;
        // empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
