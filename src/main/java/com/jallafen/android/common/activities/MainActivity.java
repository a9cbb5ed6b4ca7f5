/*
 * The main screen hosts one fragment at a time in a drawer layout and keeps a separate back stack
 * of screens for each bottom tab, keyed by tab index. Settings supplies the drawer entries and
 * tabs, NavigationMediator turns their URLs into fragments, and URLs it cannot map are handed to
 * the system. Pushes, pops and tab switches all end in showFragment, which replaces the hosted
 * fragment and refreshes the toolbar icon and insets, while updateChromeUi shows or hides the top
 * and bottom bars for each stack entry. Messenger broadcasts and delegate messages from the drawer
 * header and web modal drive tab rebuilds, badges, banners, alerts and timer dialogs, and window
 * insets gate modal loading and web view preloading.
 */
package com.jallafen.android.common.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.ui.AppBarConfiguration;

import com.activeandroid.manager.DBManagerRuntime;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.account.DebugFragmentLegacy;
import com.jallafen.android.common.fragments.account.ProfileFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutDataSource;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.interfaces.BannerInterface;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.push.PushUtils;
import com.jallafen.android.common.receivers.NetworkReceiver;
import com.jallafen.android.common.services.Inbox;
import com.jallafen.android.common.services.Messenger;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.NavigationMediator;
import com.jallafen.android.common.views.DrawerHeaderView;
import com.jallafen.android.common.views.WebModalView;
import com.fuzz.android.activities.BackstackHandler;
import com.fuzz.android.dialogs.DialogModule;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.IconDrawable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Two handleMessage overloads arrive here: MessageDelegate messages from the drawer header and web
 * modal carry a single Object, while Messenger broadcasts carry a keyed map payload.
 */
public class MainActivity extends AppCompatActivity implements MessageDelegate, Messenger.Observer {

    private static final String TAG = "MainActivity";

    private WebModalView modalView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView drawerView;
    private BottomNavigationView tabView;
    private FragmentContainerView containerView;
    private AppBarConfiguration appBarConfiguration;
    /**
     * Set once the web modal reports a finished load; from then on loadModal skips every alert
     * that is not force-shown, for as long as this activity lives.
     */
    private boolean didShowAlert;
    /**
     * Index of the selected tab and the key into stacks; its default of 0 matches the item that
     * updateTabControllers selects.
     */
    private int currentTabId;

    /**
     * Rebuilt from scratch by updateTabControllers, which drops every open stack. It stays null
     * until a user is present, because the method returns before assigning it when there is no
     * current user (handleIntent then goes back to the login screen).
     */
    private Map<Integer, Stack<StackItem>> stacks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        drawerView = findViewById(R.id.drawer_nav_view);
        tabView = findViewById(R.id.tab_nav_view);
        containerView = findViewById(R.id.nav_host_fragment);

        modalView = findViewById(R.id.modal_view);
        modalView.setMessageDelegate(this);

        // Order matters: initTabs builds stacks through updateTabControllers, and handleIntent at
        // the end of onCreate reads stacks to decide whether a user is present.
        initDrawerMenu();
        initTabs();

        // Each registered key is dispatched by handleMessage(String, Map) below; a key not listed
        // here never reaches it.
        Messenger.getInstance().register("services::user::identity::changed", this);
        Messenger.getInstance().register("services::settings::data::changed", this);
        Messenger.getInstance().register("services::alarm::timer::expired", this);
        Messenger.getInstance().register("ui::screens::webview::events::navigation", this);
        Messenger.getInstance().register("services::inbox::unread::count::changed", this);
        Messenger.getInstance().register("services::inbox::alerts::changed", this);
        Messenger.getInstance().register("services::inbox::banner::changed", this);

        DBManagerRuntime.restartManagers();

        // Registered here and unregistered in onDestroy, so the shared receiver is bound exactly
        // for this activity's lifetime.
        registerReceiver(NetworkReceiver.getSharedReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        PushUtils.checkPushRegistration();


        // Load tag manager container
        TagManager tagManager = TagManager.getInstance(this);
        tagManager.setVerboseLoggingEnabled(true);
        // Prefers a saved or network container and falls back to the bundled R.raw.gtm_default
        // container.
        PendingResult<ContainerHolder> pending =
                tagManager.loadContainerPreferNonDefault("GTM-XXXXXXX", R.raw.gtm_default);

        // The onResult method will be called as soon as one of the following happens:
        //     1. a saved container is loaded
        //     2. if there is no saved container, a network container is loaded
        //     3. the 2-second timeout occurs
        pending.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                containerHolder.getContainer();
            }
        }, 2, TimeUnit.SECONDS);

        // The window draws edge to edge, so insets are applied by hand: the listener stores them
        // in Application and then repads views, loads the modal, updates banners and preloads web
        // views. loadModal, updateSafeAreaInsets and preloadWebViews all return early while
        // Application.getInsets() is null, so this listener is what first enables them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(drawerView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                Application.setInsets(insets);
                updateSafeAreaInsets();
                loadModal();
                updateBannerUi();
                preloadWebViews();
                return insets;
            }
        });

        // Runs last so that stacks has already been built by initTabs.
        handleIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();

        Application.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clears the shared reference only while Application still reports this activity, so a
        // newer activity that has already registered itself is not wiped out.
        if (Application.getMainActivity() == this) {
            Application.setCurrentActivity(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(NetworkReceiver.getSharedReceiver());

        if (Application.getMainActivity() == this) {
            Application.setCurrentActivity(null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    @Override
    public boolean onSupportNavigateUp() {
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in order: an open drawer closes; then a top WebFragment with history
        // goes back one page; then, if the stack is deeper than its root, the top fragment may
        // veto through BackstackHandler before being popped; only at a tab's root does the default
        // back behaviour run.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        Stack<StackItem> stack = stacks.get(currentTabId);
        Fragment fragment = stack.elementAt(stack.size() - 1).fragment;
        if (fragment instanceof WebFragment) {
            WebFragment webFragment = (WebFragment)fragment;
            if (webFragment.canGoBack()) {
                webFragment.goBack();
                return;
            }
        }

        if (stack.size() > 1) {
            // The BackstackHandler veto is only asked when there is something to pop; a root
            // fragment's handler is never consulted.
            if ((fragment instanceof BackstackHandler) && ((BackstackHandler) fragment).onBackPressed()) {
                return;
            }

            popFragment();
        } else {
            super.onBackPressed(); // normal behaviour
        }
    }

    @Override
    public void handleMessage(String message, Object object) {
        // Messages are matched by enum constant name, so the sender's enum and these comparisons
        // must use the same constants.
        if (message.equals(DrawerHeaderView.Messages.closeButtonPressed.name())) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (message.equals(DrawerHeaderView.Messages.profileViewPressed.name())) {
            drawerLayout.closeDrawer(GravityCompat.START);

            Bundle arguments = new Bundle();
            arguments.putSerializable("userId", User.currentUser().getUserId());
            Fragment fragment = new ProfileFragment();
            fragment.setArguments(arguments);
            // The profile for the current user's id is pushed with fullscreen forced on, so the
            // tab bar is hidden for it.
            pushFragment(fragment, true);
        } else if (message.equals(DrawerHeaderView.Messages.showDebug.name())) {
            pushFragment(new DebugFragmentLegacy());
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (message.equals(WebModalView.Messages.didFinishLoading.name())) {
            // The modal only becomes visible once its content has loaded, and marks that an alert
            // was shown so loadModal skips non-forced alerts from now on.
            modalView.setVisibility(View.VISIBLE);
            didShowAlert  = true;
        } else if (message.equals(WebModalView.Messages.didFailLoading.name())) {
            modalView.setVisibility(View.GONE);
        } else if (message.equals(WebModalView.Messages.close.name())) {
            modalView.setVisibility(View.GONE);
            // Hiding first matters because loadModal returns while the modal is visible; since
            // didShowAlert is already true, only a force-show alert will load again.
            loadModal();
        } else if (message.equals(WebModalView.Messages.navigate.name())) {
            modalView.setVisibility(View.GONE);

            String url = (String)object;
            Fragment fragment = NavigationMediator.fragmentForUrl(url, false);
            if (fragment != null) {
                pushFragment(fragment);
            } else {
                // Open default intent
                try {
                    // Any exception, such as no installed app handling the URI, is dropped and
                    // nothing opens.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) { }
            }
        } else if (message.equals(WebModalView.Messages.sendText.name())) {
            String text = (String)object;

            // Share the text
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.setType("text/plain");
            // A null chooser title lets the system use its default.
            startActivity(Intent.createChooser(sendIntent, null));
        } else {
            // Messages not matched above are only logged, with their payload appended.
            Log.i(TAG, message + ":" + object);
        }
    }

    // === Messenger

    @Override
    public void handleMessage(String key, Map<String, ?> payload) {
        if (key.equals("services::user::identity::changed")) {
            // Only a sign-out (no current user) rebuilds the tabs here, which empties the tab bar
            // and clears preloaded web views.
            if (User.currentUser() == null) {
                updateTabControllers();
            }
        } else if (key.equals("services::settings::data::changed")) {
            // A settings change rebuilds every tab, discarding all open stacks and returning to
            // tab 0.
            updateTabControllers();
        } else if (key.equals("services::alarm::timer::expired")) {
            // No dialog is built for an activity that is already finishing.
            if (isFinishing()) {
                return;
            }

            // For alarmType "rest" the text reads "Your rest timer is done!".
            final String message = "Your " + (String) payload.get("alarmType") + " timer is done!";
            final String title = Application.getInstance().getApplicationContext().getString(R.string.rest_timer_finished_title);
            new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(title)
                    .setMessage(message)
                    .setNeutralButton("Close", new android.content.DialogInterface.OnClickListener() {
                        // The Close button does nothing of its own; AlertDialog dismisses itself
                        // when a button is tapped.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create().show();
            return;
        } else if (key.equals("ui::screens::webview::events::navigation")) {
            // A web page navigation can change whether the top WebFragment can go back, so the up
            // or menu icon is recomputed.
            updateNavigationUi();
        } else if (key.equals("services::inbox::unread::count::changed")) {
            // Refreshes the toolbar icon, which shows the dotted menu variant whenever the unread
            // count is not zero.
            updateNavigationUi();

            Integer unread = Inbox.getInstance().getUnreadCount();

            // Update drawer nav
            List<JSONObject> drawerMenu = Settings.getInstance().getMainMenu();
            // Drawer items were added with ids equal to their index in this same settings list, so
            // position i here maps to entry i; the loop stops at whichever of the two lists is
            // shorter.
            for (int i = 0; i < drawerMenu.size() && i < drawerView.getMenu().size(); i++) {
                JSONObject item = drawerMenu.get(i);

                MenuItem menuItem = drawerView.getMenu().getItem(i);
                View countWrapperView = menuItem.getActionView().findViewById(R.id.countWrapperView);
                TextView countTextView = menuItem.getActionView().findViewById(R.id.countTextView);

                String url = item.getString("target");

                countWrapperView.setVisibility(View.GONE);
                if (isMessageUrl(url) && unread > 0) {
                    countWrapperView.setVisibility(View.VISIBLE);
                    countTextView.setText("" + unread);
                }
            }
        } else if (key.equals("services::inbox::alerts::changed")) {
            loadModal();
        } else if (key.equals("services::inbox::banner::changed")) {
            updateBannerUi();
        }
    }

    // === MainActivity

    /** Initializes the drawer menu. */
    private void initDrawerMenu() {
        // Each entry's index becomes its menu item id, and the listener below maps back through
        // this captured list; the badge action view is what the unread-count handler fills in.
        final List<JSONObject> drawerMenu = Settings.getInstance().getMainMenu();
        for (int i = 0; i < drawerMenu.size(); i++) {
            JSONObject item = drawerMenu.get(i);
            String title = item.getString("name");
            drawerView.getMenu()
                    .add(Menu.NONE, i, Menu.NONE, title)
                    .setActionView(R.layout.view_menu_item_badge);
        }

        drawerView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                JSONObject menuItem = drawerMenu.get(item.getItemId());
                String url = menuItem.getString("target");

                // URLs NavigationMediator cannot map are opened through the system with
                // ACTION_VIEW; mapped ones are pushed onto the current tab's stack.
                Fragment fragment = NavigationMediator.fragmentForUrl(url, true);
                if (fragment == null) {
                    // Open default intent
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else {
                    pushFragment(fragment);
                }

                drawerLayout.closeDrawer(GravityCompat.START);
                // Returning false leaves the tapped item unhighlighted in the drawer, since
                // entries act as actions rather than a selection.
                return false;
            }
        });


    }

    /** Initializes tabs. */
    private void initTabs() {
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);

        // Configure drawer and tab functionality
        appBarConfiguration = new AppBarConfiguration.Builder(tabView.getMenu()).setOpenableLayout(drawerLayout).build();

        // Opening the drawer asks Inbox to refresh its unread count; both callbacks invalidate the
        // options menu.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_toggle_open, R.string.drawer_toggle_close) {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                Inbox.getInstance().updateUnread();
                supportInvalidateOptionsMenu();
            }
        };

        // With the built-in indicator off, the toolbar shows whatever icon and click listener
        // updateNavigationUi installs on this toggle.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerLayout.addDrawerListener(drawerToggle);

        View header = drawerView.getHeaderView(0);
        DrawerHeaderView drawerHeaderView = header.findViewById(R.id.drawerHeaderView);
        // Close, profile and debug taps in the header come back through handleMessage(String,
        // Object).
        drawerHeaderView.setMessageDelegate(this);

        tabView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The item is checked by hand because the listener returns false, which would
                // otherwise leave the selection unchanged.
                menuItem.setChecked(true);
                switchToTab(menuItem.getItemId());
                return false;
            }
        });

        // Runs after the tab listener is set, because its setSelectedItemId(0) call goes through
        // that listener to switchToTab(0) and builds tab 0's root screen.
        updateTabControllers();


        // Check for a workout and navigate to log workout if it exists.
        UserWorkoutFormObject userWorkout =  LogWorkoutDataSource.loadSavedUserWorkoutForm();
        // Runs after the tabs are built so tab 0's stack and root exist; a saved in-progress
        // workout is then pushed fullscreen on top of that root.
        if (LogWorkoutDataSource.loadWorkoutInProgressFlag() && userWorkout != null) {
            Bundle arguments = new Bundle();
            arguments.putSerializable("workoutForm", userWorkout);
            Fragment fragment = new LogWorkoutFragment();
            fragment.setArguments(arguments);
            pushFragment(fragment, true);
        }

    }

    /** Update navigation UI. */
    private void updateNavigationUi() {
        // Shows a back arrow when the top WebFragment has page history or the stack holds more
        // than its root, and tapping it runs onBackPressed. Otherwise it shows the menu icon, with
        // a dot when there are unread messages, and tapping it toggles the drawer.
        if (stacks == null) return;
        Stack<StackItem> stack = stacks.get(currentTabId);
        Fragment fragment = stack.elementAt(stack.size() - 1).fragment;
        Boolean canGoBack = false;
        if (fragment instanceof WebFragment) {
            if (((WebFragment) fragment).canGoBack()) {
                canGoBack = true;
            }
        }

        if (canGoBack || stack.size() > 1) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            drawerToggle.syncState();
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            drawerToggle.syncState();
            if (Inbox.getInstance().getUnreadCount() == 0) {
                Drawable menuIcon = getResources().getDrawable(R.drawable.icon_menu_normal);
                drawerToggle.setHomeAsUpIndicator(menuIcon);
            } else {
                Drawable menuIcon = getResources().getDrawable(R.drawable.icon_menu_dot);
                drawerToggle.setHomeAsUpIndicator(menuIcon);
            }
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    } else {
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                }
            });
        }
    }

    /** Update banner UI. */
    private void updateBannerUi() {
        if (stacks == null) return;
        // The banner goes to every BannerInterface fragment in every tab's stack, not only the
        // visible one, so a screen is already current when its tab is shown again.
        for (Stack<StackItem> stack : stacks.values()) {
            for (StackItem item : stack) {
                if (item.fragment instanceof BannerInterface) {
                    ((BannerInterface) item.fragment).updateBannerUi(Inbox.getInstance().getBanner());
                }
            }
        }
    }

    /** Update chrome UI.
     * @param stack Stack to update.
     * @param stackItem Item to update.
     * @param wantsFullscreen Fullscreen value. */
    private void updateChromeUi(Stack<StackItem> stack, StackItem stackItem, Boolean wantsFullscreen) {
        // Null means derive the value from the stack: fullscreen when this item or any entry below
        // it asked for it.
        if (wantsFullscreen == null) {
            wantsFullscreen = hasFullscreenAncestor(stack, stackItem);
        }

        Fragment fragment = stackItem.fragment;
        // A WebFragment decides both bars by itself and overrides any fullscreen value; for other
        // fragments, fullscreen hides only the tab bar and the toolbar stays visible.
        if (fragment instanceof WebFragment) {
            WebFragment webFragment = (WebFragment)fragment;
            if (webFragment.allowsNavbar()) {
                showTopBar();
            } else {
                hideTopBar();
            }
            if (webFragment.allowsTabbar()) {
                showBottomBar();
            } else {
                hideBottomBar();
            }
        } else if (wantsFullscreen) {
            showTopBar();
            hideBottomBar();
        } else {
            showTopBar();
            showBottomBar();
        }
    }

    /** Update tab controllers. */
    private void updateTabControllers() {
        // The menu is cleared first, so with no user the tab bar ends up empty.
        tabView.getMenu().clear();

        if (User.currentUser() == null) {
            FirebaseCrashlytics.getInstance().log("updateTabControllers: (empty)");
            clearPreloadWebViews();
            return;
        }

        List<Settings.MenuItem> tabs = Settings.getInstance().getTabs();

        // The tab bar is capped at getMaxItemCount, while stacks below gets one entry for every
        // configured tab; entries past the cap are reachable only through their index.
        for (int i = 0; i < tabs.size() && i < tabView.getMaxItemCount(); i++) {
            Settings.MenuItem item = tabs.get(i);
            tabView.getMenu().add(Menu.NONE, i, Menu.NONE, item.getName());

            try {
                // Each icon is rendered as gray on a 256 by 256 bitmap using the configured icon
                // name with a "fal-" prefix; any exception, such as a name the icon library does
                // not know, leaves that tab without an icon.
                IconDrawable iconDrawable = new IconDrawable(this, "fal-" + item.getIcon()).color(Color.GRAY);
                Bitmap bmp = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                iconDrawable.draw(canvas);
                Drawable tabIcon = new BitmapDrawable(bmp);
                tabView.getMenu().getItem(i).setIcon(tabIcon);
            } catch (Exception e) { }
        }

        // A fresh map discards every previous stack and its fragments; each tab index starts empty
        // and switchToTab creates its root screen on first selection.
        stacks = new HashMap<>();
        for (int i = 0; i < tabs.size(); i++) {
            stacks.put(i, new Stack<StackItem>());
        }

        // Because stacks were just emptied, switchToTab(0) cannot take its same-tab shortcut and
        // builds tab 0's root even when tab 0 was already current.
        tabView.setSelectedItemId(0);

        FirebaseCrashlytics.getInstance().log("updateTabControllers: (" + tabView.getMenu().size() + ")");

        // Returns early without doing anything until insets have arrived.
        preloadWebViews();
    }

    /** Update safe area insets. */
    private void updateSafeAreaInsets() {
        WindowInsetsCompat insets = Application.getInsets();
        if (insets == null) {
            return;
        }

        // The drawer is padded on all four sides; the container never gets top padding and gets
        // the bottom inset only while the tab bar is GONE, so a visible tab bar leaves it with
        // zero bottom padding.
        drawerView.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        if (tabView.getVisibility() == View.GONE) {
            containerView.setPadding(insets.getSystemWindowInsetLeft(), 0,
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        } else {
            containerView.setPadding(insets.getSystemWindowInsetLeft(), 0,
                    insets.getSystemWindowInsetRight(), 0);
        }
    }

    /** Switches tab.
     * @param tabId Id of tab to switch to. */
    private void switchToTab(Integer tabId) {
        // Reselecting the current tab resets it in place: a deeper stack is cleared to its root,
        // and a lone WebFragment is rewound to the start of its history. Both cases return without
        // re-showing the fragment; an empty stack falls through to build its root.
        if (currentTabId == tabId) {
            if (stacks.get(tabId).size() > 1) {
                clearStack();
                return;
            } else if (stacks.get(tabId).size() == 1) {
                Fragment fragment = stacks.get(tabId).lastElement().fragment;
                if (fragment instanceof WebFragment) {
                    WebFragment webFragment = (WebFragment)fragment;
                    // Go back to the start of the web history
                    while (webFragment.canGoBack()) {
                        webFragment.goBack();
                    }
                }
                return;
            }
        }

        currentTabId = tabId;

        Fragment fragment;
        // An existing stack restores its top screen with chrome derived from the stack. An empty
        // one gets a root fragment from the tab's URL, stored with a null fullscreen value, so the
        // root never forces fullscreen.
        if (stacks.get(tabId).size() > 0) {
            Stack<StackItem> stack = stacks.get(tabId);
            StackItem stackItem = stack.lastElement();
            updateChromeUi(stack, stackItem, null);
            fragment = stackItem.fragment;
        } else {
            String url = Settings.getInstance().getTabs().get(tabId).getUrl();
            fragment = NavigationMediator.fragmentForUrl(url, true);
            stacks.get(tabId).push(new StackItem(fragment));
        }

        showFragment(fragment);
    }

    /** Returns flag indicating whether fragment is visible.
     * @param fragment Fragment.
     * @return Flag. */
    public Boolean isVisible(Fragment fragment) {
        // Compares identity with the top of the current tab's stack only, so a fragment that sits
        // on top of another tab's stack reports false.
        Stack<StackItem> stack = stacks.get(currentTabId);
        return stack.get(stack.size() - 1).fragment == fragment;
    }

    /** Pushes provided fragment on the stack.
     * @param fragment Fragment to push. */
    public void pushFragment(Fragment fragment) {
        // The new screen inherits fullscreen from the current top entry or any entry below it. For
        // example, with [root, A(fullscreen true)], pushing B also hides the tab bar.
        Stack<StackItem> stack = stacks.get(currentTabId);

        pushFragment(fragment, hasFullscreenAncestor(stack, stack.elementAt(stack.size() - 1)));
    }

    /** Pushes provided fragment on the stack.
     * @param fragment Fragment to push.
     * @param wantsFullscreen Fullscreen value. */
    public void pushFragment(Fragment fragment, Boolean wantsFullscreen) {
        // A WebFragment whose "Url" argument ends with "/dashboard/me/account/" is not pushed but
        // opened by the system. The auth token is appended only when host, scheme and port match
        // the web base URL; for example, ".../dashboard/me/account/" with no "?" becomes
        // ".../dashboard/me/account/?auth_token=" followed by the token.
        if (fragment instanceof WebFragment) {
            // Open the account page in the system browser:
            Bundle args = fragment.getArguments();
            if (args != null && args.containsKey("Url")) {
                String url = args.getString("Url");
                if (url != null && url.endsWith("/dashboard/me/account/")) {
                    if (isWebBaseUrl(url)) {
                        String query = url.contains("?") ? "&" : "?";
                        url = url + query + "auth_token=" + User.currentUser().getAuthToken();
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return;
                }
            }
        }

        Stack<StackItem> stack = stacks.get(currentTabId);
        StackItem stackItem = new StackItem(fragment, wantsFullscreen);

        // The entry keeps the fullscreen value exactly as passed, including null, and
        // hasFullscreenAncestor later reads it for screens pushed above it.
        stack.push(stackItem);

        showFragment(fragment);
        updateChromeUi(stack, stackItem, wantsFullscreen);
    }

    /** Clears current tab stack. */
    public void clearStack() {
        Stack<StackItem> stack = stacks.get(currentTabId);
        // The screens between the root and the top are dropped unshown, so none of them sets its
        // title after the root is shown.
        while (stack.size() > 2) {
            stack.remove(1);
        }
        // For example, [root, A, B, C] becomes [root, C] above, and then one popFragment shows the
        // root with its own chrome.
        while (stack.size() > 1) {
            popFragment(); // using popFragment() instead of showFragment() so Chrome is applied correctly
        }
    }

    /** Pops the top fragment off the stack and passes the message to the new top fragment.
     * @param message Message.
     * @param object Object. */
    public void popFragment(final String message, final Object object) {
        // The message is posted to the main looper rather than sent directly, so it runs on a
        // later pass after the replace transaction from popFragment has been committed; it goes to
        // whichever fragment tops the current tab's stack at that moment.
        popFragment();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Stack<StackItem> stack = stacks.get(currentTabId);
                Fragment fragment = stack.elementAt(stack.size() - 1).fragment;
                if (fragment instanceof MessageDelegate) {
                    MessageDelegate messageDelegate = (MessageDelegate)fragment;
                    messageDelegate.handleMessage(message, object);
                }
            }
        }, 0);
    }

    /** Pops the top fragment off the current stack. */
    public void popFragment() {
        // Needs at least two entries: the item below the top is read before popping, and
        // onBackPressed and clearStack only call this when the stack is deeper than one. Chrome is
        // derived from that lower item and the entries beneath it, so the departing screen's
        // fullscreen flag has no effect.
        Stack<StackItem> stack = stacks.get(currentTabId);

        StackItem stackItem = stack.elementAt(stack.size() - 2);
        updateChromeUi(stack, stackItem, null);

        stack.pop();

        Fragment fragment = stackItem.fragment;
        showFragment(fragment);
    }

    /** Shows provided fragment.
     * @param fragment Fragment to show. */
    private void showFragment(Fragment fragment) {
        // Nothing is shown once the fragment manager is destroyed, because no transaction can be
        // started on it.
        if (getSupportFragmentManager().isDestroyed()) {
            return;
        }

        customiseBackButton(getBackButtonIconCode(fragment));
        // The toolbar starts as the layout shows it; a screen with a title of its own sets it
        // when its view is created.
        AppFragment.showToolbarTitle(this, getString(R.string.app_name));

        // The hosted fragment is replaced and tagged with its simple class name; commit is
        // asynchronous, so the new view is not created by the time the next lines run.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.nav_host_fragment, fragment, fragment.getClass().getSimpleName());
        transaction.commit();

        updateNavigationUi();
        updateSafeAreaInsets();
    }

    /** Preloads web views. */
    public void preloadWebViews() {
        // Preloading needs insets, a signed-in user and tab settings; only tabs whose URL starts
        // with the web base URL are warmed, using the same cap as the tab bar, and the count is
        // logged to Crashlytics.
        if (Application.getInsets() == null) return;
        if (User.currentUser() == null) return;

        List<Settings.MenuItem> tabs = Settings.getInstance().getTabs();
        if (tabs == null) return;

        int warmingUpCount = 0;
        for (int i = 0; i < tabs.size() && i < tabView.getMaxItemCount(); i++) {
            Settings.MenuItem item = tabs.get(i);
            if (item.getUrl().startsWith(Settings.webBaseUrl())) {
                FirebaseCrashlytics.getInstance().log("preloadWebView: (" + item.getUrl() + ")");
                WebFragment.preloadWebView(this, item.getUrl(), item.getTitle());
                warmingUpCount += 1;
            }
        }
        FirebaseCrashlytics.getInstance().log("preloadWebViews: (" + warmingUpCount + ")");
    }

    /** Clears preloaded web views. */
    private void clearPreloadWebViews() {
        WebFragment.clearPreloadWebViews();
        FirebaseCrashlytics.getInstance().log("clearPreloadWebViews");
    }

    /** Loads inbox item. */
    private void loadModal() {
        // Checks run in order: insets must be known, the modal must not already be showing, and
        // Inbox must hold at least one alert.
        WindowInsetsCompat insets = Application.getInsets();
        if (insets == null) {
            return;
        }

        if (modalView.getVisibility() == View.VISIBLE) {
            return;
        }

        if (Inbox.getInstance().getAlerts().size() < 1) {
            return;
        }

        // Default to the first item
        Inbox.AlertItem alert =  Inbox.getInstance().getAlerts().get(0);

        // Prefer the first alert that is forced to show
        for (Inbox.AlertItem item: Inbox.getInstance().getAlerts())  {
            if (item.getForceShow()) {
                alert = item;
                break;
            }
        }

        // Allow the current alert to appear if it is forced.
        if (alert.getForceShow()) {
            // A force-show alert bypasses the once-per-activity rule. For example, with alerts [A,
            // B(force)], B loads every time; with [A, C] and neither forced, A loads only if no
            // alert has shown yet. The modal is made visible later, by the didFinishLoading
            // message.
            didShowAlert = false;
        }


        if (didShowAlert) {
            return;
        }

        modalView.loadUrl(alert.getUrl(), insets);
    }

    /** Customize back button for current screen's navigation bar.
     * @param iconCode Icon code. */
    public void customiseBackButton(String iconCode) {
        // A blank icon code installs a transparent indicator, so no arrow is drawn.
        if (StringUtils.isBlank(iconCode)) {
            ColorDrawable transparent = new ColorDrawable(0);
            getSupportActionBar().setHomeAsUpIndicator(transparent);
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Integer dpSize = 64;
        // The icon is 64 dp scaled by scaledDensity and truncated; for example, a scaledDensity of
        // 2.75 gives a 176 by 176 pixel bitmap.
        Integer pxSize = new Float(metrics.scaledDensity * dpSize).intValue();

        Bitmap bmp = Bitmap.createBitmap(pxSize, pxSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        int color = getResources().getColor(R.color.navigation_bar_button);
        IconDrawable iconDrawable = new IconDrawable(this, iconCode).color(color);
        iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        iconDrawable.draw(canvas);
        Drawable backIcon = new BitmapDrawable(bmp);

        getSupportActionBar().setHomeAsUpIndicator(backIcon);
    }

    /** Returns a flag indicating whether the tab bar is visible.
     * @return Flag. */
    public Boolean isTabBarVisible() {
        return tabView.getVisibility() == View.VISIBLE;
    }

    private String getBackButtonIconCode(Fragment fragment) {
        // AppFragment screens choose their own icon code, which may be blank to hide the arrow;
        // any other fragment gets a left arrow.
        if (fragment instanceof AppFragment) {
            return ((AppFragment)fragment).getBackButtonIconCode();
        }
        return "fas-fa-arrow-left";
    }

    /** Opens the screen for the URL carried by the intent: its data, or a tapped push's "notificationUrl". */
    protected void handleIntent(Intent intent) {
        // Without a user there are no stacks: back to the login screen.
        if (stacks == null) {
            startActivity(new Intent(this, SplashActivity.class).putExtra("skipSplash", true));
            finish();
            return;
        }
        // The intent's data URI wins over the "notificationUrl" extra, and a null intent yields no
        // URL; a URL NavigationMediator cannot map is ignored.
        String url = intent == null ? null : intent.getData() != null ? intent.getData().toString() : intent.getStringExtra("notificationUrl");
        Fragment fragment = url == null ? null : NavigationMediator.fragmentForUrl(url, true);
        if (fragment != null) {
            // An intent with a URL the app can show is pushed onto the current tab's stack.
            pushFragment(fragment);
        }
    }

    /**
     * Changing the tab bar's visibility alone does not repad the container; updateSafeAreaInsets
     * reads this visibility when showFragment runs.
     */
    public void showBottomBar() {
        tabView.setVisibility(View.VISIBLE);
    }

    public void showTopBar() {
        getSupportActionBar().show();
    }

    public void hideBottomBar() {
        tabView.setVisibility(View.GONE);
    }

    public void hideTopBar() {
        getSupportActionBar().hide();
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * Scans from the bottom of the stack up to and including stackItem, returning true on the
     * first entry explicitly marked fullscreen; null counts as false, and if stackItem is not in
     * the stack, the whole stack is scanned.
     */
    private Boolean hasFullscreenAncestor(Stack<StackItem> stack, StackItem stackItem) {
        for (int i = 0; i < stack.size(); i++) {
            if (BooleanUtils.isTrue(stack.get(i).wantsFullscreen)) {
                return true;
            }
            if (stack.get(i) == stackItem) break;
        }
        return false;
    }

    /**
     * Pairs a fragment with its fullscreen request: null for tab roots built by switchToTab, and
     * the caller's value for pushed screens.
     */
    private class StackItem {
        Fragment fragment;
        Boolean wantsFullscreen;

        public StackItem(Fragment fragment) {
            this.fragment = fragment;
        }

        public StackItem(Fragment fragment, Boolean wantsFullscreen) {
            this.fragment = fragment;
            this.wantsFullscreen = wantsFullscreen;
        }
    }

    public boolean isMessageUrl (String url) {
        return (url.startsWith("wtcom://messages") || url.contains("/ex4/messages"));
    }

    private boolean isWebBaseUrl(String url) {
        Uri base = Uri.parse(Settings.webBaseUrl());
        Uri target = Uri.parse(url);
        return base.getHost() != null
                && base.getHost().equalsIgnoreCase(target.getHost())
                && StringUtils.equalsIgnoreCase(base.getScheme(), target.getScheme())
                && base.getPort() == target.getPort();
    }

    public DialogModule getDialogModule () {
        return null;
    }


}
