/*
 * Shows a logged workout through UserWorkoutDataSourceLegacy, which loads it by id and also holds
 * the favourites keyed by workout id. Row actions arrive through selected: section toggles, mood
 * changes and favourite toggles go through the data source, instructions expand in place, and URLs
 * open a pushed fragment or an outside viewer. The Edit and Close menu items appear only when
 * their arguments ask for them, and Edit also waits until data can be shown. updateMainUi
 * invalidates the menu so Edit shows up once loading ends.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.LegacyContentFragment;
import com.jallafen.android.common.models.Favorite;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.NavigationMediator;
import com.jallafen.android.common.views.ItemView;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.menuitem.PIMenuMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

import java.util.HashMap;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * A logged workout: mood, favourite, stats, instructions and the sets of each exercise. The mood
 * and favourite can be changed here; the whole workout is edited in the logger.
 */
public class UserWorkoutFragmentLegacy extends LegacyContentFragment {
    private static final String TAG = "UserWorkoutFragment";

    @PIView private StickyListHeadersListView listView;

    @PIArg private Long userWorkoutId;
    /**
     * Both flags default to false when the arguments leave them out.
     */
    @PIArg private Boolean showsEditButton = false;
    @PIArg private Boolean showsCloseButton = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_user_workout_legacy;
        mTitle = getString(R.string.workout_details);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setAreHeadersSticky(false);
        // A kept adapter is reused only if it already has data; otherwise a new data source starts
        // a fresh load.
        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter(adapter);
            updateMainUi();
        } else {
            initDataSource();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        // Edit needs the loaded workout, since its handler reads the owner's id from it.
        if (showsEditButton && adapter != null && adapter.canShowData()) {
            menu.add(Menu.NONE, R.id.edit, Menu.NONE, getString(R.string.edit)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (showsCloseButton) {
            menu.add(Menu.NONE, R.id.close, Menu.NONE, getString(R.string.close)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();
        if (adapter != null && adapter.canShowData()) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Opens the logger on this workout. Without a date the logger keeps the workout's id, so
     * saving updates it instead of logging a copy.
     */
    @PIMenuMethod
    private void onMenuItemClickEdit() {
        Bundle args = new Bundle();
        // Safe to read here only because Edit is added once canShowData is true.
        args.putLong("userId", getAdapter().getUserWorkout().getUserId());
        args.putLong("userWorkoutId", userWorkoutId);

        LogWorkoutFragment fragment = new LogWorkoutFragment();
        fragment.setArguments(args);
        getMainActivity().pushFragment(fragment, true);
    }

    @PIMenuMethod
    private void onMenuItemClickClose() {
        getMainActivity().popFragment();
    }

    @Override
    public void selected(String action, String type, String value) {
        if (action.equals("toggle") && type.equals("section")) {
            // The value is the section's id as a long.
            getAdapter().toggleSectionVisibility(Long.parseLong(value));
            return;
        }
        if (action.equals("toggle") && type.equals("instructions")) {
            toggleInstructions(value);
            return;
        }
        if (action.equals("select") && type.equals("mood")) {
            // The mood is set on the local workout first, so the save sends the new value.
            getAdapter().getUserWorkout().setMood(Long.parseLong(value));
            // Further choices wait for the save; its success re-enables them.
            getAdapter().updateMoodSelection(listView, true);
            getAdapter().saveWorkout().fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    // After a failed save, the mood controls are enabled again so the user can
                    // retry.
                    getAdapter().updateMoodSelection(listView, false);
                }
            });
            return;
        }
        if (action.equals("toggle") && type.equals("favorite")) {
            toggleFavorite();
            return;
        }
        if (action.equals("open") && type.equals("url")) {
            // A null result means no in-app screen matches the URL, so an outside app views it.
            Fragment fragment = NavigationMediator.fragmentForUrl(value, true);
            if (fragment == null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
            } else {
                getMainActivity().pushFragment(fragment);
            }
        }
        super.selected(action, type, value);
    }

    /**
     * The instructions row keeps its expanded flag in its own row map, so only the visible row
     * needs redrawing.
     */
    private void toggleInstructions(String indexPath) {
        for (int i = 0; i < listView.getListChildCount(); i++) {
            View child = listView.getListChildAt(i);
            // StickyListHeadersListView wraps a row in a WrapperView when it carries a header, so
            // the row view is unwrapped first.
            View item = child instanceof WrapperView ? ((WrapperView) child).getItem() : child;
            if (item instanceof ItemView && indexPath.equals(((ItemView) item).getData().get("indexPath"))) {
                Map data = ((ItemView) item).getData();
                // A missing flag counts as false, so the first tap expands the row.
                data.put("isExpanded", !Boolean.TRUE.equals(data.get("isExpanded")));
                ((ItemView) item).setData(data);
            }
        }
    }

    /**
     * Shown at once and put back if the request fails. The workout's own flag follows, since a
     * later save (a mood change) sends it too.
     */
    private void toggleFavorite() {
        final Map<Long, Favorite> favorites = getAdapter().getFavorites();
        // This workout's favourite record, or null when it is not a favourite.
        final Favorite favorite = favorites.get(userWorkoutId);
        // Restores the state captured before the toggle: the old record, or none.
        final FailCallback undo = new FailCallback() {
            @Override
            public void onFail(Object rejection) {
                setFavorite(favorite);
            }
        };
        if (favorite != null) {
            setFavorite(null);
            Favorite.delete(favorite.getFavoriteId()).fail(undo);
        } else {
            // A blank Favorite marks the workout at once. It is replaced by the server's record on
            // success, so a later delete has a real id.
            setFavorite(new Favorite());
            Map<String, Object> params = new HashMap<>();
            params.put("favorite_type", "workout");
            params.put("favorite_id", userWorkoutId);
            Favorite.create(params).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    // Stored straight into the map, without redrawing, since the cell already
                    // shows the workout as a favourite.
                    favorites.put(userWorkoutId, (Favorite) ((Api.ApiResponse) result).getResult());
                }
            }).fail(undo);
        }
    }

    private void setFavorite(Favorite favorite) {
        if (favorite == null) {
            getAdapter().getFavorites().remove(userWorkoutId);
        } else {
            getAdapter().getFavorites().put(userWorkoutId, favorite);
        }
        // Kept in step with the favourites map, so a later save of the workout sends the current
        // value.
        getAdapter().getUserWorkout().set("isFavorite", favorite != null);
        getAdapter().updateFavoriteCellUi(listView);
    }

    private UserWorkoutDataSourceLegacy getAdapter() {
        return (UserWorkoutDataSourceLegacy) adapter;
    }

    protected void initDataSource() {
        adapter = new UserWorkoutDataSourceLegacy(listView.getContext(), this, this, userWorkoutId);
        listView.setAdapter(adapter);
    }
}
