/*
 * Starts the app. After an optional pause on the splash layout, it sends a signed-in user on to
 * MainActivity and closes itself; otherwise it shows the login form in the container view.
 * onCreate tags crash reports with the user's id, reads the skipSplash extra to choose the pause,
 * and posts the routing step to a Handler so it runs after the layout is set. The menu is wired
 * through PowerInflater to the annotated skip method, which opens MainActivity without finishing
 * this screen.
 */
package com.jallafen.android.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.splash.LoginFragment;
import com.jallafen.android.common.models.User;
import com.fuzz.android.powerinflater.menuitem.PIMenuMethod;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SplashActivity extends FragmentActivity {

    public static final int REQUEST_CODE = 555;
    public static final int LOGGED_OUT = 666;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crashlytics takes a string id, so the numeric id is turned into text by concatenation;
        // with no user, no id is set.
        final User user = User.currentUser();
        if (user != null) {
            FirebaseCrashlytics.getInstance().setUserId("" + user.getUserId());
        }

        Bundle extras = getIntent().getExtras();
        boolean skipSplash = false;
        if (extras != null) {
            skipSplash = extras.getBoolean("skipSplash");
        }

        setContentView(R.layout.activity_splash);

        // A launch with skipSplash true routes at once; a missing extra or a null extras bundle
        // keeps the 1500 ms pause.
        final long delay = skipSplash ? 0 : 1500;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                FragmentManager fm = getSupportFragmentManager();
                // The callback can fire after the user left or the activity was torn down during
                // the pause, so it stops rather than start an activity or commit a fragment for a
                // dead screen.
                if (isFinishing() || fm.isDestroyed()) {
                    return;
                }

                // The user is read again here rather than reusing the one from onCreate, so the
                // sign-in state at the end of the pause decides the route.
                if (User.currentUser() != null) {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(intent, REQUEST_CODE);
                    finish();
                } else {
                    // After recreation the fragment manager restores a login fragment that was
                    // added before, so adding another would stack a duplicate. The state may be
                    // saved already when the app went to the background during the delay; the
                    // form is still shown on return.
                    if (fm.findFragmentByTag("LoginFragment") == null) {
                        LoginFragment loginFragment = new LoginFragment();
                        fm.beginTransaction().replace(R.id.container, loginFragment, "LoginFragment").commitAllowingStateLoss();
                    }
                }

            }

        }, delay);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle "Up/Home" button press in action bar
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * Called when the Activity becomes visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        PowerInflater.setNativeOnMenuItemClicks(this, this, menu);
        return true;
    }

    @PIMenuMethod
    private void onMenuItemClickSkip() {
        startActivity(new Intent(this, MainActivity.class));
    }

}
