/*
 * Follows unread messages from the inbox to a reply. The drawer's Messages item shows the Inbox
 * unread count as a badge, and the legacy conversation list shows one conversation. Opening it
 * loads four messages and clears the badge, and sending a reply adds a fifth and empties the
 * input. The badge view is fetched once and kept, so later waits read the same view.
 */
package com.jallafen.android.common.fragments.conversations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.jallafen.android.common.AppTest;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.services.Inbox;

import org.junit.Test;
import org.robolectric.Robolectric;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

public class MessagesTest extends AppTest {

    @Test
    public void conversationsOpenOneAndReplyWhileTheBadgeFollows() {
        // As on a start: the inbox is loaded before the main screen exists; opening the drawer shows its badge.
        signIn();
        // The count is awaited before the activity is built, so the badge must show a count that
        // was already present when the drawer was set up, not only later updates.
        waitUntil("the inbox", () -> Inbox.getInstance().getUnreadCount() == 2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The third drawer item is checked by title to be Messages before its action view is used.
        MenuItem messagesItem = ((NavigationView) activity.findViewById(R.id.drawer_nav_view)).getMenu().getItem(2);
        assertEquals("Messages", messagesItem.getTitle().toString());
        View badge = messagesItem.getActionView().findViewById(R.id.countWrapperView);
        waitUntil("the unread badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", ((TextView) badge.findViewById(R.id.countTextView)).getText().toString());

        ((NavigationView) activity.findViewById(R.id.drawer_nav_view)).getMenu().performIdentifierAction(messagesItem.getItemId(), 0);
        waitUntil("the conversations", () -> currentFragment(activity) instanceof ConversationsFragmentLegacy
                && currentFragment(activity).getView() != null
                && ((StickyListHeadersListView) activity.findViewById(R.id.listView)).getListChildCount() == 1);
        StickyListHeadersListView list = activity.findViewById(R.id.listView);
        // The conversation's title ends with its unread count in parentheses.
        assertTrue(((TextView) list.getListChildAt(0).findViewById(R.id.titleTextView)).getText().toString().endsWith("(2)"));

        ((WrapperView) list.getListChildAt(0)).getItem().performClick();
        waitUntil("the conversation", () -> currentFragment(activity) instanceof ConversationFragmentLegacy
                && ((StickyListHeadersListView) activity.findViewById(R.id.listView)).getAdapter().getCount() == 4);
        // Reading the conversation brings the unread count to zero, and the badge is hidden rather
        // than showing 0.
        waitUntil("the badge cleared", () -> badge.getVisibility() == View.GONE);

        ((EditText) activity.findViewById(R.id.replyInputView)).setText("See you then!");
        activity.findViewById(R.id.sendButtonView).performClick();
        StickyListHeadersListView messages = activity.findViewById(R.id.listView);
        waitUntil("the reply", () -> messages.getAdapter().getCount() == 5);
        assertEquals("", ((EditText) activity.findViewById(R.id.replyInputView)).getText().toString());
    }
}
