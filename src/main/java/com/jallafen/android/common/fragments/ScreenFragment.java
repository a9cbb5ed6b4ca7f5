package com.jallafen.android.common.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.adapters.ScreenDataSource;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.interfaces.ScreenDataSourceDelegate;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

import butterknife.ButterKnife;

/**
 * Base of the screens fed by a ScreenDataSource. It inflates fragmentLayout, binds the subclass's
 * ButterKnife views, and after every request notice runs updateMainUi, which switches between the
 * loading, error and content panels. The data source is kept when the view is rebuilt.
 * <p>
 * The panels are the views with id = field name in fragmentLayout; a missing content panel is the
 * whole layout, the others are laid over it.
 */
public class ScreenFragment extends Fragment implements ScreenDataSourceDelegate, MessageDelegate {

    protected int fragmentLayout;

    @PIView protected View loadingPanelView;
    @PIView protected View emptyPanelView;
    @PIView protected View errorPanelView;
    @PIView protected View contentPanelView;

    private ScreenDataSource dataSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loadingPanelView = emptyPanelView = errorPanelView = contentPanelView = null;
        View layout = PowerInflater.inflate(this, getActivity(), fragmentLayout);
        FrameLayout rootView = new FrameLayout(getActivity());
        rootView.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (contentPanelView == null) {
            contentPanelView = layout;
        }
        if (loadingPanelView == null) {
            loadingPanelView = addPanel(rootView, new ProgressBar(getActivity()));
        }
        if (errorPanelView == null) {
            TextView errorView = new TextView(getActivity());
            errorView.setText("This could not be loaded. Please try again later.");
            errorPanelView = addPanel(rootView, errorView);
        }
        if (emptyPanelView == null) {
            emptyPanelView = addPanel(rootView, new View(getActivity()));
        }

        ButterKnife.bind(this, rootView);
        return rootView;
    }

    private View addPanel(FrameLayout rootView, View panel) {
        panel.setVisibility(View.GONE);
        rootView.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return panel;
    }

    public ScreenDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(ScreenDataSource dataSource) {
        this.dataSource = dataSource;
    }

    protected void initDataSource() {
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /** Content once the data can be shown, else loading while a request runs, else the error. */
    public void updateMainUi() {
        ScreenDataSource dataSource = getDataSource();
        boolean canShowData = dataSource == null || dataSource.canShowData();
        boolean loading = !canShowData && dataSource.isLoading();
        contentPanelView.setVisibility(canShowData ? View.VISIBLE : View.GONE);
        loadingPanelView.setVisibility(loading ? View.VISIBLE : View.GONE);
        errorPanelView.setVisibility(!canShowData && !loading ? View.VISIBLE : View.GONE);
        emptyPanelView.setVisibility(View.GONE);
    }

    /* === ScreenDataSourceDelegate / MessageDelegate */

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

    @Override
    public void handleMessage(String message, Object data) {
    }
}
