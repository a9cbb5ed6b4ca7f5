/*
 * Shows the user's favorite exercises as a searchable list that can also mark exercises as
 * selected. When the view is created, the fragment builds the inner data source, or reattaches it
 * if exercises are already loaded. The data source fetches favorites of type exercise, maps them
 * to exercise ids, loads every exercise in parallel and builds one section of rows. Row taps come
 * back through selected(). A "view" tap pushes the exercise screen, and a "toggle" tap changes the
 * selection list that the fragment and the data source share. Back or Done pops this screen and
 * returns that list to the caller.
 */
package com.jallafen.android.common.fragments.exercises;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.LegacyContentFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Favorite;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.exercises.ExerciseGroupExerciseCellView;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.menuitem.PIMenuMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.fuzz.android.util.StringUtils;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExerciseFavoritesFragmentLegacy extends LegacyContentFragment {

    private static final String TAG = "ExerciseFavoritesFragment";

    // View
    @PIView
    private StickyListHeadersListView listView;

    // Arguments
    @PIArg
    private ArrayList<Long> selectedExerciseIds;

    // App Bar
    private TextView appBarTitleTextView;
    private ShapeableImageView appBarLogoImageView;

    public ExerciseFavoritesFragmentLegacy() {
        showsProfileButton = false;
    }

    /**
     * Fragment Lifecycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class runs its
        // creation logic.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        setShowSearch(true);

        mLayout = R.layout.fragment_exercises;
        mTitle = "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looked up on the host activity, not this fragment's view, because the toolbar belongs to
        // the activity; updateNavbarUi switches between these two.
        appBarTitleTextView = getActivity().findViewById(R.id.main_toolbar_title_text_view);
        appBarLogoImageView = getActivity().findViewById(R.id.main_toolbar_logo_image_view);

        emptyTextView.setText(Settings.getInstance().getI18n().format("No Favorite %{exercise.other} Found"));

        // On first creation there is no adapter, so the data source is built and starts fetching.
        // When the view is recreated and exercises are already loaded, the existing adapter is
        // reattached and the UI refreshed without fetching again.
        if (adapter == null || !adapter.canShowData()) {
            initDataSource();
        } else {
            listView.setAdapter(adapter);
            updateMainUi();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // While the drawer is open, neither the search listener nor the Add item is set up.
        if (getMainActivity().isDrawerOpen()) {
            return;
        }

        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                onQuery(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                onQuery(query);
                return false;
            }

            // Submit and every keystroke both land here. Queries are ignored until exercises have
            // loaded and while no view is attached. Both callbacks return false so the SearchView
            // keeps its default handling.
            protected void onQuery(String query) {
                if (adapter == null || !adapter.canShowData()) {
                    return;
                }
                if (getView() == null) {
                    return;
                }
                ((ExerciseFavoritesDataSourceLegacy) adapter).setQuery(query);
            }
        });

        // The Add action only appears while something is selected; updateNavbarUi invalidates the
        // menu, so this runs again whenever the count changes.
        if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
            menu.add(Menu.NONE, R.id.done, Menu.NONE, getString(R.string.add))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        // Connects clicks on this menu's items to the methods marked with @PIMenuMethod, such as
        // onMenuItemClickDone.
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    public boolean onBackPressed() {
        // Back always returns the current selection under "selectedExercises", even when it is
        // null or empty, and consumes the event.
        getMainActivity().popFragment("selectedExercises", selectedExerciseIds);
        return true;
    }

    /**
     * The first press while searching only collapses the search field. After that, a non-empty
     * selection is returned under "addExercises"; otherwise the screen pops with no result.
     */
    @PIMenuMethod
    private void onMenuItemClickDone() {
        if (searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
            return;
        }
        if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
            getMainActivity().popFragment("addExercises", selectedExerciseIds);
            return;
        }
        getMainActivity().popFragment();
    }

    /**
     * Ui
     */

     @Override
     protected void updateMainUi() {
        super.updateMainUi();

        // Nothing in the app bar or search hint changes until exercises have loaded.
        if (adapter == null || !adapter.canShowData()) {
            return;
        }
        updateNavbarUi();
        updateSearchUi();
    }

    private void updateNavbarUi() {
        if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
            // For example, three selected ids show "3 Selected" and hide the logo.
            appBarTitleTextView.setText(selectedExerciseIds.size() + " Selected");
            appBarTitleTextView.setVisibility(View.VISIBLE);
            appBarLogoImageView.setVisibility(View.GONE);
        } else {
            appBarTitleTextView.setVisibility(View.GONE);
            appBarLogoImageView.setVisibility(View.VISIBLE);
        }
        // Rebuilds the options menu so the Add item matches the new selection count.
        supportInvalidateOptionsMenu();
    }

    private void updateSearchUi() {
        mSearchHint = Settings.getInstance().getI18n().format("Search Favorite %{exercise.other}");
        supportInvalidateOptionsMenu();
    }

    /**
     * Actions
     */

    @Override
    public void selected(String action, String type, String value) {
        // The value is the exercise id as a string, written into each row's tap and toggle maps in
        // generateViewModelDebounced, so Long.parseLong turns it back into the id.
        if (action.equals("view") && type.equals("exercise")) {
            Bundle arguments = new Bundle();
            arguments.putLong("exerciseIdOrSlug", Long.parseLong(value));

            Fragment fragment = new ExerciseFragment();
            fragment.setArguments(arguments);
            getMainActivity().pushFragment(fragment);
            return;
        }
        // The data source changes the list shared with this fragment and marks the row, so the
        // title count can be refreshed straight away.
        if (action.equals("toggle") && type.equals("exercise")) {
            ((ExerciseFavoritesDataSourceLegacy) adapter).toggleExerciseWithId(Long.parseLong(value));
            updateNavbarUi();
            return;
        }
    }

    /**
     * Data Source
     */

    protected void initDataSource() {
        // The fragment serves as both delegates. The selection list is passed as the same object,
        // so adds and removes made by the data source show up in this fragment's field.
        adapter = new ExerciseFavoritesDataSourceLegacy(
                listView.getContext(),
                this,
                this,
                selectedExerciseIds
        );
        listView.setAdapter(adapter);
    }

    /**
     * Loads favorite exercises, keeps the full list and a query-filtered list, and builds a single
     * section of row maps. It also updates selection state in place when a row is toggled.
     */
    private class ExerciseFavoritesDataSourceLegacy extends LegacyScreenDataSourceAdapter implements
            StickyListHeadersAdapter,
            LegacyScreenDataSourceAdapter.SelectionDelegate
    {

        // Constants
        private static final int DATA_SOURCE_REQUEST_FAVORITES = 1;
        /**
         * Keys for the base class's per-request loading, loaded and failed flags, so the two
         * fetches are tracked separately.
         */
        private static final int DATA_SOURCE_REQUEST_EXERCISES = 2;

        // Instance
        private List<Long> selectedExerciseIds;
        /**
         * Stays null until the exercise fetch finishes; canShowData uses that null check as its
         * loaded flag.
         */
        private List<Exercise> allExercises;
        private List<Exercise> filteredExercises;
        private String query;

        public ExerciseFavoritesDataSourceLegacy(
                Context context,
                LegacyScreenDataSourceAdapter.ScreenDataSourceDelegate dataSourceDelegate,
                LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
                List<Long> selectedExerciseIds)
            {
            super(
                context,
                dataSourceDelegate,
                selectionDelegate
            );
            this.selectedExerciseIds = selectedExerciseIds;

            // Request data on a later tick instead of from inside the constructor
            Runnable requestDataRunnable = new Runnable(){
                @Override
                public void run() {
                    requestData();
                }
            };
            Handler handler = new Handler();
            // The request is posted to the current thread's Handler, so it starts only after the
            // constructor returns and the fragment has stored and attached this adapter.
            handler.postDelayed(requestDataRunnable, 10 );
        }

        /**
         * Data helpers
         */

        public void setQuery(final String query) {
            this.query = query;

            // Filter exercises
            if (StringUtils.stringNullOrEmpty(query)) {
                filteredExercises = new ArrayList<>(allExercises);
            } else {
                filteredExercises = new ArrayList<>(Collections2.filter(allExercises, new Predicate<Exercise>() {
                    @Override
                    public boolean apply(Exercise exercise) {
                        // Filter by name
                        if (exercise.getName() != null && exercise.getName().toLowerCase().contains(query.toLowerCase())) {
                            return true;
                        }
                        // Filter by other names
                        if (exercise.getOtherNames() != null && exercise.getOtherNames().toLowerCase().contains(query.toLowerCase())) {
                            return true;
                        }
                        return false;
                    }
                }));
                // Sort by name length, ascending
                class ExerciseNameLengthComparator implements Comparator<Exercise> {
                    public int compare(Exercise exerciseA, Exercise exerciseB) {
                        String nameA = exerciseA.getName().trim();
                        String nameB = exerciseB.getName().trim();
                        return new Integer(nameA.length()).compareTo(new Integer(nameB.length()));
                    }
                }
                Collections.sort(filteredExercises, new ExerciseNameLengthComparator());
            }

            // Update view model
            generateViewModel();

            // Show/hide empty state
            if (filteredExerciseCount() == 0) {
                emptyPanelView.setVisibility(View.VISIBLE);
                contentPanelView.setVisibility(View.GONE);
            } else {
                emptyPanelView.setVisibility(View.GONE);
                contentPanelView.setVisibility(View.VISIBLE);
            }
        }

        public Integer filteredExerciseCount() {
            // Returns 0 before the first load, while filteredExercises is still null.
            return filteredExercises == null ? 0 : filteredExercises.size();
        }

        /**
         * Request most recent data
         */

        @Override
        public void requestData() {
            requestFavorites();
        }

        private void requestFavorites() {
            // A second call while the favorites request is in flight is ignored.
            if (isLoading(DATA_SOURCE_REQUEST_FAVORITES)) {
                return;
            }

            setLoading(DATA_SOURCE_REQUEST_FAVORITES);
            clearLoaded(DATA_SOURCE_REQUEST_FAVORITES);
            clearFailed(DATA_SOURCE_REQUEST_FAVORITES);
            notifyDelegateRequestStarted("favorites");

            // Asks for all favorites of type exercise and prefers a fresh response over a cached
            // one.
            Favorite.index(new HashMap<String, Object>(){{
                put("type", "exercise");
                put("fetch_all", "true");
            }}, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    clearLoading(DATA_SOURCE_REQUEST_FAVORITES);
                    setLoaded(DATA_SOURCE_REQUEST_FAVORITES);
                    Api.ApiResponse response = (Api.ApiResponse) result;
                    // The favorites request counts as loaded here, but the screen shows nothing
                    // until the chained exercise fetch finishes and sets allExercises.
                    processFavoritesResponse((List<Favorite>) response.getResult());
                    notifyDelegateDataUpdated("favorites");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    clearLoading(DATA_SOURCE_REQUEST_FAVORITES);
                    setFailed(DATA_SOURCE_REQUEST_FAVORITES);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                    notifyDelegateRequestResolved("favorites");
                }
            });
        }

        private void requestExercises(List<Long> exerciseIds) {
            if (isLoading(DATA_SOURCE_REQUEST_EXERCISES)) {
                return;
            }

            // With no favorites, an empty list is still stored, so canShowData becomes true and
            // the empty panel appears without any network call.
            if (exerciseIds.size() < 1) {
                processExercisesResponse(new ArrayList<Exercise>());
                return;
            }

            // One show request per favorite id; for three favorites, three promises are combined
            // below.
            List<Promise> promises = new ArrayList<>();
            for (Long exerciseId : exerciseIds) {
                promises.add(Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR));
            }

            setLoading(DATA_SOURCE_REQUEST_EXERCISES);
            clearLoaded(DATA_SOURCE_REQUEST_EXERCISES);
            clearFailed(DATA_SOURCE_REQUEST_EXERCISES);
            notifyDelegateRequestStarted("exercises");

            // when() resolves once every promise resolves, with results in input order, and
            // rejects if any one of them fails.
            DeferredManager deferredManager = new DefaultDeferredManager();
            deferredManager.when(promises.toArray(new Promise[promises.size()]))
                .done(new DoneCallback<MultipleResults>() {
                    @Override
                    public void onDone(MultipleResults multipleResults) {
                        List<Exercise> models = new ArrayList<>();
                        for (OneResult oneResult : multipleResults) {
                            // Each result is an ApiResponse wrapping one Exercise, so the order of
                            // models follows the order of the favorite ids.
                            models.add((Exercise) ((Api.ApiResponse) oneResult.getResult()).getResult());
                        }

                        clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                        setLoaded(DATA_SOURCE_REQUEST_EXERCISES);
                        processExercisesResponse(models);
                        notifyDelegateDataUpdated("exercises");
                    }
                }).fail(new FailCallback() {
                    @Override
                    public void onFail(Object rejection) {
                        setFailed(DATA_SOURCE_REQUEST_EXERCISES);
                    }
                }).always(new AlwaysCallback() {
                    @Override
                    public void onAlways(Promise.State state, Object multipleResults, Object rejection) {
                        // Clearing the loading flag here covers both success and failure, so a
                        // later requestExercises call is not blocked after an error.
                        clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                        notifyDelegateRequestResolved("exercises");
                    }
            });
        }

        /**
         * Process response
         */

        private void processFavoritesResponse(List<Favorite> favorites) {
            // Collections2.transform gives a lazy view, so it is copied into an ArrayList before
            // it is passed on; duplicate ids are kept.
            Collection<Long> exerciseIds = Collections2.transform(favorites, new Function<Favorite, Long>() {
                @Override
                public Long apply(final Favorite item) {
                    return item.getFavoriteableId();
                }
            });
            requestExercises(new ArrayList<>(exerciseIds));
        }

        private void processExercisesResponse(List<Exercise> exercises) {
            // Setting the query to "" resets the filter to the full list and rebuilds the rows,
            // which drops any query typed before the load finished.
            allExercises = exercises;
            setQuery("");
        }

        /**
         * View Model
         */

        @Override
        protected void generateViewModelDebounced() {
            // No sections are built until exercises have loaded.
            if (canShowData() == false) {
                return;
            }

            sections = new ArrayList<>();
            final List<Map<String, Object>> rows = new ArrayList<>();

            for (final Exercise exercise : filteredExercises) {
                // Each row names its cell view class and exercise. Its "tap" and "toggle" maps
                // come back through the fragment's selected() as action, type and value.
                Map<String, Object> row = new HashMap<String, Object>(){{
                    put("type", ExerciseGroupExerciseCellView.class);
                    put("exercise", exercise);
                    put("tap", new HashMap<String, String>(){{
                        put("action", "view");
                        put("type", "exercise");
                        put("value", ""+exercise.getExerciseId());
                    }});
                    put("toggle", new HashMap<String, String>(){{
                        put("action", "toggle");
                        put("type", "exercise");
                        put("value", ""+exercise.getExerciseId());
                    }});
                    // A null selection list means browse mode, where nothing is marked; otherwise
                    // each row is marked by whether the list contains its id.
                    if (selectedExerciseIds == null) {
                        put("isBrowsing", true);
                        put("isSelected", false);
                    } else {
                        put("isBrowsing", false);
                        put("isSelected", selectedExerciseIds.contains(exercise.getExerciseId()));
                    }
                }};
                rows.add(row);
            }

            // All rows go into one section with no grouping.
            Map<String, Object> section = new HashMap<String, Object>(){{
                put("rows", rows);
            }};
            sections.add(section);

            // Tells the list to redraw from the new sections.
            notifyDataSetChanged();
        }

        /**
         * Ui helpers
         */

        @Override
        public Boolean canShowData() {
            return allExercises != null;
        }

        public void toggleExerciseWithId(Long exerciseId) {
            // Decides by membership in the shared list: a present id is removed, an absent one is
            // added.
            if (selectedExerciseIds.contains(exerciseId)) {
                deselectExerciseWithId(exerciseId);
            } else {
                selectExerciseWithId(exerciseId);
            }
        }

        public void selectExerciseWithId(final Long exerciseId) {
            // The id is added to the shared list first. Then only the matching row's flag is
            // changed, instead of rebuilding every row. Iterables.find throws
            // NoSuchElementException if no filtered exercise has this id. Ids are compared by
            // intValue.
            selectedExerciseIds.add(exerciseId);

            Exercise targetExercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise exercise) {
                    return exercise.getExerciseId().intValue() == exerciseId.intValue();
                }
            });

            int index = filteredExercises.indexOf(targetExercise);
            // Turns the flat position in filteredExercises into the section and row indexes used
            // to reach the row map in sections.
            int sectionIndex = getSectionIndex(index);
            int rowIndex = getRowIndex(index);

            Map<String, Object> section = sections.get(sectionIndex);
            List<Map<String, Object>> rowMapList = (List<Map<String, Object>>) section.get("rows");
            Map<String, Object> rowMap = rowMapList.get(rowIndex);

            rowMap.put("isSelected", true);
        }

        public void deselectExerciseWithId(final Long exerciseId) {
            // Because the argument is a Long, remove(Object) is called, not remove(int). It
            // removes one matching id by equality, not the element at that index.
            selectedExerciseIds.remove(exerciseId);

            Exercise targetExercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise exercise) {
                    return exercise.getExerciseId().intValue() == exerciseId.intValue();
                }
            });

            // Uses the same lookup as selectExerciseWithId to find the row map before clearing its
            // flag.
            int index = filteredExercises.indexOf(targetExercise);
            int sectionIndex = getSectionIndex(index);
            int rowIndex = getRowIndex(index);

            Map<String, Object> section = sections.get(sectionIndex);
            List<Map<String, Object>> rowMapList = (List<Map<String, Object>>) section.get("rows");
            Map<String, Object> rowMap = rowMapList.get(rowIndex);

            rowMap.put("isSelected", false);
        }

    }

}
