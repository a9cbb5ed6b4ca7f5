package com.jallafen.android.common.fragments;

import android.app.AlertDialog;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.views.DrawerHeaderView;
import com.jallafen.android.common.views.NavbarProfileView;
import com.fuzz.android.powerinflater.view.PIView;

/**
 * Base of the list screens driven by a LegacyScreenDataSourceAdapter. It is the adapter's
 * selection and data source delegate: after every request notice it runs updateMainUi and shows
 * the empty panel (emptyTextView) when the loaded list has no rows.
 * Optionally it puts a search field (mSearchHint) and a profile button in the toolbar.
 * <p>
 * The panels are found by id = field name in mLayout; without one, a centred emptyTextView is laid
 * over the content.
 */
public class LegacyContentFragment extends AppFragment implements MessageDelegate,
        LegacyScreenDataSourceAdapter.SelectionDelegate, LegacyScreenDataSourceAdapter.ScreenDataSourceDelegate {

    protected boolean showsProfileButton = true;
    protected String mSearchHint;
    protected LegacyScreenDataSourceAdapter adapter;
    protected MenuItem searchMenuItem;

    @PIView protected TextView emptyTextView;
    @PIView protected View emptyPanelView;
    @PIView protected View contentPanelView;

    private boolean showSearch;
    private LegacyScreenDataSourceAdapter observedAdapter;
    private final DataSetObserver panelObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updatePanels();
        }
    };

    public LegacyContentFragment() {
        super();
    }

    public void setShowSearch(boolean showSearch) {
        this.showSearch = showSearch;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views of an earlier view stay referenced until this one is inflated.
        emptyTextView = null;
        emptyPanelView = null;
        contentPanelView = null;
        FrameLayout rootView = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
        if (emptyTextView == null) {
            emptyTextView = new TextView(getActivity());
            emptyTextView.setGravity(Gravity.CENTER);
            emptyTextView.setVisibility(View.GONE);
            rootView.addView(emptyTextView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        if (emptyPanelView == null) {
            emptyPanelView = emptyTextView;
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (showSearch) {
            SearchView searchView = new SearchView(getActivity());
            searchView.setQueryHint(mSearchHint);
            searchMenuItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, mSearchHint)
                    .setIcon(R.drawable.abc_ic_search_api_material)
                    .setActionView(searchView);
            searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        if (showsProfileButton) {
            NavbarProfileView profileView = new NavbarProfileView(getActivity());
            profileView.setMessageDelegate(this);
            menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "Profile").setActionView(profileView)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    public void supportInvalidateOptionsMenu() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    public void showLoginDialog() {
        new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setTitle(R.string.no_logged_in_title)
                .setMessage(R.string.not_logged_in_message)
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }

    /** Looks in this screen's view; null when the view is gone. */
    public View findViewById(int id) {
        return getView() == null ? null : getView().findViewById(id);
    }

    /* === UI */

    /**
     * Runs after every data source notice while the view exists; subclasses redraw and call super.
     */
    protected void updateMainUi() {
        if (adapter != observedAdapter) {
            if (observedAdapter != null) {
                observedAdapter.unregisterDataSetObserver(panelObserver);
            }
            observedAdapter = adapter;
            if (adapter != null) {
                adapter.registerDataSetObserver(panelObserver);
            }
        }
        setShowLoad(adapter != null && adapter.isLoading() && !adapter.canShowData());
        updatePanels();
    }

    /**
     * The empty panel shows over the content while the loaded list has no rows; the content panel
     * is left as it is then (a screen may keep controls in it), and shown again once there are
     * rows.
     */
    private void updatePanels() {
        if (adapter == null || emptyPanelView == null) {
            return;
        }
        boolean isEmpty = adapter.canShowData() && adapter.getCount() == 0;
        emptyPanelView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        if (contentPanelView != null && !isEmpty) {
            contentPanelView.setVisibility(View.VISIBLE);
        }
    }

    protected void initDataSource() {
    }

    /* === SelectionDelegate / ScreenDataSourceDelegate / MessageDelegate */

    @Override
    public void selected(String action, String type, String value) {
    }

    @Override
    public void requestStarted(String key) {
        refresh();
    }

    @Override
    public void dataUpdated(String key) {
        refresh();
    }

    @Override
    public void requestResolved(String key) {
        refresh();
    }

    private void refresh() {
        if (isAdded() && getView() != null) {
            updateMainUi();
        }
    }

    /** The toolbar profile button opens the profile as the drawer's does. */
    @Override
    public void handleMessage(String message, Object data) {
        if (NavbarProfileView.Messages.profileButtonPressed.name().equals(message) && getMainActivity() != null) {
            getMainActivity().handleMessage(DrawerHeaderView.Messages.profileViewPressed.name(), null);
        }
    }
}
