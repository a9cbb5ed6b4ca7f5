/*
 * Covers the account screens reached from the main activity: the profile from the drawer's user
 * view, the progress photo grid and viewer, and the debug screen opened by a long press. The photo
 * test runs its steps in order on one pair of photos. It shares a photo, edits the caption through
 * a separately built AdjustPhotoActivity whose result is fed back by hand, then deletes both
 * photos until the grid shows again with its list hidden. text reads any TextView by id.
 */
package com.jallafen.android.common.fragments.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jallafen.android.common.AppTest;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.AdjustPhotoActivity;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.services.Debug;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;


public class AccountTest extends AppTest {

    @Test
    public void profileOpensFromDrawerHeader() {
        MainActivity activity = startMain();
        // A click on the drawer header's user view opens the profile, which must show the
        // signed-in email and a non-empty name.
        activity.findViewById(R.id.userView).performClick();
        waitUntil("the profile", () -> currentFragment(activity) instanceof ProfileFragment
                && text(activity, R.id.emailTextView).equals(EMAIL));
        assertTrue(text(activity, R.id.nameTextView).length() > 0);
    }

    @Test
    public void progressPhotosShareEditCaptionAndDelete() {
        MainActivity activity = startMain();
        ProgressPhotosFragment grid = open(activity, "wtcom://progress-photos");
        RecyclerView photos = grid.getView().findViewById(R.id.listView);
        // The grid starts with two photos; tapping the first opens the viewer at it, hence the
        // title "1 of 2".
        waitUntil("the grid", () -> photos.getChildCount() == 2);
        photos.getChildAt(0).performClick();
        waitUntil("the viewer", () -> currentFragment(activity) instanceof ViewPhotoFragment
                && currentFragment(activity).getView() != null);
        ViewPhotoFragment viewer = (ViewPhotoFragment) currentFragment(activity);
        assertEquals("1 of 2", text(activity, R.id.main_toolbar_title_text_view));

        // Back from another tab, the viewer shows the page it left.
        BottomNavigationView tabView = activity.findViewById(R.id.tab_nav_view);
        // Moving to page 2, then switching tabs away and back, checks that the viewer keeps its
        // page: the title then reads "2 of 2".
        viewer.viewPager.setCurrentItem(1);
        tabView.setSelectedItemId(1);
        waitUntil("another tab", () -> currentFragment(activity) != viewer);
        tabView.setSelectedItemId(0);
        waitUntil("the viewer again", () -> currentFragment(activity) == viewer && viewer.getView() != null);
        assertEquals("2 of 2", text(activity, R.id.main_toolbar_title_text_view));
        viewer.viewPager.setCurrentItem(0);

        // Share needs the photo's image loaded, so the wait is on its drawable.
        waitUntil("the photo", () -> ((ImageView) viewer.getCurrentViewPhotoView().findViewById(R.id.photoImageView)).getDrawable() != null);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared image goes out as a content URI stream.
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        shadowOf(activity).clickMenuItem(R.id.edit);
        // Item 0 of the edit dialog starts the adjust screen. Its intent is taken and built into
        // an activity here so the caption field can be typed into.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        ActivityController<AdjustPhotoActivity> adjust = Robolectric.buildActivity(AdjustPhotoActivity.class, edit).setup();
        EditText caption = adjust.get().findViewById(R.id.captionEditText);
        assertEquals("Week two", caption.getText().toString());
        caption.setText("Week two, stronger");
        adjust.get().findViewById(R.id.saveButtonView).performClick();
        waitUntil("the caption saved", () -> adjust.get().isFinishing());
        // The finished activity's result is delivered to the main activity by hand, as the system
        // would on return, and the viewer then shows the new caption.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, shadowOf(adjust.get()).getResultIntent());
        assertTrue(((TextView) viewer.getCurrentViewPhotoView().findViewById(R.id.captionTextView)).getText().toString().endsWith("Week two, stronger"));

        // Item 1 of the edit dialog deletes the current photo. With two photos the loop runs
        // twice, waiting after the first delete for "1 of 1".
        for (int left = 1; left >= 0; left--) {
            shadowOf(activity).clickMenuItem(R.id.edit);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            if (left > 0) waitUntil("a photo deleted", () -> text(activity, R.id.main_toolbar_title_text_view).equals("1 of 1"));
        }
        // With no photos left, the grid screen is on top again and its list is gone.
        waitUntil("the empty grid", () -> currentFragment(activity) == grid
                && grid.getView().findViewById(R.id.listView).getVisibility() == View.GONE);
    }

    @Test
    public void debugShowsStatusAndLogsEmailsAndResets() throws InterruptedException {
        signIn();
        // The activity is built through a controller kept by the test, so it can be paused and
        // resumed later.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        activity.findViewById(R.id.userView).performLongClick();
        waitUntil("the debug screen", () -> currentFragment(activity) instanceof DebugFragmentLegacy
                && activity.findViewById(R.id.emailButtonView) != null);
        String status = text(activity, R.id.statusLabelView);
        assertTrue(status.contains(EMAIL));
        // The status label changes with no input, which shows it refreshes on its own.
        waitUntil("the live status", () -> !text(activity, R.id.statusLabelView).equals(status));
        assertTrue(activity.findViewById(R.id.messageLabelView) != null);

        activity.findViewById(R.id.emailButtonView).performClick();
        // The email button starts a chooser whose wrapped intent attaches a content URI stream.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        // Paused under the chooser, the status stops refreshing; back, it refreshes again.
        main.pause();
        String paused = text(activity, R.id.statusLabelView);
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(paused, text(activity, R.id.statusLabelView));
        main.resume();
        waitUntil("the refresh again", () -> !text(activity, R.id.statusLabelView).equals(paused));

        activity.findViewById(R.id.resetButtonView).performClick();
        // Reset empties the Debug log list at once, and the message label then leaves the screen.
        assertEquals(0, Debug.getInstance().getLogs().size());
        waitUntil("the logs cleared", () -> activity.findViewById(R.id.messageLabelView) == null);
    }

    /**
     * The view found by id is cast to TextView; an id missing from the screen gives a
     * NullPointerException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
