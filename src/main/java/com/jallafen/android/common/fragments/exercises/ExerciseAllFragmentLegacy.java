/*
 * Shows every exercise in a sticky-header list with a search filter, and can run in a selection
 * mode where rows toggle exercise ids in and out of selectedExerciseIds. When the view is created,
 * a data source that already has exercises is reattached; otherwise a new inner data source is
 * built, which loads all exercises shortly afterwards and turns them into one section of row maps.
 * Search text goes through onQuery to setQuery, which refilters, reorders and rebuilds the rows
 * and swaps the empty and content panels. The fragment and its data source share the same
 * selectedExerciseIds list object, so toggles made in the list are what Back or the Add button
 * hands back through popFragment.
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

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.LegacyContentFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.exercises.ExerciseGroupExerciseCellView;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.menuitem.PIMenuMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.fuzz.android.util.StringUtils;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExerciseAllFragmentLegacy extends LegacyContentFragment {

    private static final String TAG = "ExerciseAllFragment";

    /**
     * Null means plain browsing: rows show isBrowsing and there is no Add button. Any non-null
     * list, even an empty one, turns on selection mode. onCreate calls setLoadArgs(true) before
     * super.onCreate so the arguments are read.
     */
    @PIArg
    private ArrayList<Long> selectedExerciseIds;

    @PIView
    private StickyListHeadersListView listView;

    /**
     * Both app bar views live in the activity's toolbar and are looked up in onViewCreated, so
     * they stay null until then; updateNavbarUi depends on them.
     */
    private TextView appBarTitleTextView;
    private ShapeableImageView appBarLogoImageView;

    // ExerciseAllFragment Methods - Lifecycle ------------------------------------------------------------------------

    public ExerciseAllFragmentLegacy() {
        showsProfileButton = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class runs its
        // own onCreate.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        setShowSearch(true);
        mLayout = R.layout.fragment_exercises;
        mTitle = "";
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        appBarTitleTextView = getActivity().findViewById(R.id.main_toolbar_title_text_view);
        appBarLogoImageView = getActivity().findViewById(R.id.main_toolbar_logo_image_view);

        emptyTextView.setText(Settings.getInstance().getI18n().format("No %{exercise.other} Found"));

        // When the view is rebuilt but the fragment instance survives, a data source that has
        // already loaded is reattached and the UI refreshed without a new request. A missing or
        // not-yet-loaded data source is replaced by a new one, which starts its own request.
        if ( adapter != null && adapter.canShowData() ) {
            listView.setAdapter(adapter);
            updateMainUi();
        } else {
            initDataSource();
        }
    }

    // ExerciseAllFragment Menu Lifecycle -----------------------------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // While the drawer is open, neither the search listener nor the Add item is installed on
        // this menu.
        if ( getMainActivity().isDrawerOpen() ) return;

        ((SearchView)searchMenuItem.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit and each text change both filter the list right away; returning false
                // leaves SearchView's default handling in place.
                onQuery(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                onQuery(newText);
                return false;
            }

            protected void onQuery(String query) {
                // setQuery copies allExercises and toggles panel views, so it needs loaded data
                // and a live view; earlier or later queries are dropped.
                if ( adapter == null || adapter.canShowData() == false ) {
                    return;
                }
                if ( getView() == null ) {
                    return;
                }
                ( (ExerciseGroupDataSourceLegacy) adapter ).setQuery(query);
            }
        });

        // The Add item appears only when at least one id is selected; its R.id.done click goes to
        // onMenuItemClickDone.
        if ( selectedExerciseIds != null && selectedExerciseIds.size() > 0 ) {
            MenuItem doneItem = menu.add(Menu.NONE, R.id.done, Menu.NONE, getString(R.string.add));
            doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    // ExerciseAllFragment Methods - Navigation -----------------------------------------------------------------------

    @Override
    public boolean onBackPressed() {
        // Back returns the current list (null in browsing mode) under "selectedExercises", while
        // Done uses the "addExercises" key.
        getMainActivity().popFragment("selectedExercises", selectedExerciseIds);
        return true;
    }

    @PIMenuMethod
    private void onMenuItemClickDone() {
        // With search expanded, the first Done press only closes the search view, and a second
        // press is needed to return.
        if ( searchMenuItem.isActionViewExpanded() ) {
            searchMenuItem.collapseActionView();
            return;
        }

        if ( selectedExerciseIds != null && selectedExerciseIds.size() > 0  ) {
            getMainActivity().popFragment("addExercises", selectedExerciseIds);
        } else {
            getMainActivity().popFragment();
        }
    }

    // ExerciseAllFragment Methods - Main UI --------------------------------------------------------------------------

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        // The title count and search hint are only set once exercises have loaded.
        if ( adapter == null || adapter.canShowData() == false ) {
            return;
        }

        updateNavbarUi();
        updateSearchUi();
    }

    private void updateNavbarUi() {
        if ( selectedExerciseIds != null && selectedExerciseIds.size() > 0 ) {
            // For example, three selected ids show "3 Selected" in place of the logo.
            appBarTitleTextView.setText(selectedExerciseIds.size() + " Selected");
            appBarTitleTextView.setVisibility(  View.VISIBLE);
            appBarLogoImageView.setVisibility( View.GONE);
        } else {
            appBarTitleTextView.setVisibility(  View.GONE);
            appBarLogoImageView.setVisibility( View.VISIBLE);
        }

        // Rebuilds the menu so the Add item appears or disappears as the count moves between zero
        // and non-zero.
        supportInvalidateOptionsMenu();
    }

    private void updateSearchUi() {
        mSearchHint = Settings.getInstance().getI18n().format("Search All %{exercise.other}");
        supportInvalidateOptionsMenu();
    }

    // ExerciseAllFragment Methods - Selection ------------------------------------------------------------------------

    @Override
    public void selected(String action, String type, String value) {
        // value is the exercise id that generateViewModelDebounced wrote as a string into each
        // row's tap and toggle maps, so it parses back to a long.
        if ( action.equals("view") && type.equals("exercise") ) {
            Bundle b = new Bundle();
            b.putLong("exerciseIdOrSlug", Long.parseLong(value));
            Fragment fragment = new ExerciseFragment();
            fragment.setArguments(b);
            getMainActivity().pushFragment(fragment);
        }
        else if ( action.equals("toggle") && type.equals("exercise") ) {
            // The search view is closed before the toggle. toggleExerciseWithId looks the id up in
            // filteredExercises and edits the rows of the current sections.
            searchMenuItem.collapseActionView();
            ((ExerciseGroupDataSourceLegacy)adapter).toggleExerciseWithId(Long.parseLong(value));
            updateNavbarUi();
        }
    }


    // ExerciseAllFragment Methods - Data Source ----------------------------------------------------------------------

    protected void initDataSource() {
        // The fragment acts as both the data-source delegate and the selection delegate, and the
        // ids list is passed by reference rather than copied.
        adapter = new ExerciseGroupDataSourceLegacy(listView.getContext(), this, this, selectedExerciseIds);
        listView.setAdapter(adapter);
    }

    private class ExerciseGroupDataSourceLegacy extends LegacyScreenDataSourceAdapter implements StickyListHeadersAdapter, LegacyScreenDataSourceAdapter.SelectionDelegate {

        /**
         * Key for this request's loading, loaded and failed flags in the base adapter.
         */
        private static final int DATA_SOURCE_REQUEST_EXERCISES = 1;

        /**
         * allExercises stays null until the first successful response, and canShowData reads that
         * as "not loaded". filteredExercises is the subset, in display order, that setQuery
         * derives from it.
         */
        private List<Exercise> allExercises;
        private List<Exercise> filteredExercises;

        private List<Long> selectedExerciseIds;

        private String query;

        public ExerciseGroupDataSourceLegacy(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, List<Long> selectedExerciseIds) {
            super(context, dataSourceDelegate, selectionDelegate);

            this.selectedExerciseIds = selectedExerciseIds;

            // Request the data after a short delay
            Runnable loadRunnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            // Handler() binds to the constructing thread's looper, so requestData runs after the
            // constructor and the caller's listView.setAdapter have returned.
            new Handler().postDelayed(loadRunnable, 10);
        }

        public void setQuery(final String query) {
            this.query = query;

            // An empty or null query shows the full list in response order. Otherwise an exercise
            // matches when its name or its other names contain the query, ignoring case.
            if ( StringUtils.stringNullOrEmpty(query) ) {
                filteredExercises = new ArrayList<>(allExercises);

            } else {
                filteredExercises = new ArrayList<>(Collections2.filter(allExercises, new Predicate<Exercise>() {
                    @Override
                    public boolean apply(Exercise input) {
                        if ( input.getName() != null && input.getName().toLowerCase().contains(query.toLowerCase()) ) {
                            return true;
                        }
                        if ( input.getOtherNames() != null && input.getOtherNames().toLowerCase().contains(query.toLowerCase()) ) {
                            return true;
                        }
                        return false;
                    }
                }));
                // Shorter names first
                Collections.sort(filteredExercises, new Comparator<Exercise>() {
                    @Override
                    public int compare(Exercise lhs, Exercise rhs) {
                        // Names are trimmed before measuring. For the query "press", "Bench Press"
                        // (11 chars) comes before "Dumbbell Shoulder Press" (23). Collections.sort
                        // is stable, so names of equal length keep response order.
                        String lhsName = lhs.getName().trim();
                        String rhsName = rhs.getName().trim();
                        return Integer.valueOf(lhsName.length()).compareTo(rhsName.length());
                    }
                });
            }

            // Rows are rebuilt first, then the panels follow the result. A query with no match
            // shows the empty panel with its "No … Found" text.
            generateViewModel();

            if ( filteredExerciseCount() == 0 ) {
                emptyPanelView.setVisibility(View.VISIBLE);
                contentPanelView.setVisibility(View.GONE);
            } else {
                emptyPanelView.setVisibility(View.GONE);
                contentPanelView.setVisibility(View.VISIBLE);
            }
        }

        public Integer filteredExerciseCount() {
            // Null-safe, so it reports 0 before any filtering has happened.
            return filteredExercises == null ? 0 : filteredExercises.size();
        }

        @Override
        public Boolean canShowData() {
            return allExercises != null;
        }

        @Override
        public void requestData() {
            requestExercises();
        }

        private void requestExercises() {
            // Blocks a second request while one is in flight. Otherwise the flags are reset so a
            // retry starts clean after an earlier success or failure.
            if (isLoading( DATA_SOURCE_REQUEST_EXERCISES )) {
                return;
            }
            setLoading( DATA_SOURCE_REQUEST_EXERCISES );
            clearLoaded( DATA_SOURCE_REQUEST_EXERCISES );
            clearFailed( DATA_SOURCE_REQUEST_EXERCISES );

            notifyDelegateRequestStarted("exercises");

            // Asks for summary records of all exercises in one call; the double-brace form builds
            // an anonymous HashMap subclass.
            Map<String, String> params = new HashMap<String, String>() {{
                put("summary", "true");
                put("fetch_all", "true");
            }};

            // On success, the list is stored and the delegate hears of the update. On failure,
            // only the failed flag is set. The always callback reports resolution on either
            // outcome, so the delegate's request-started state is always closed.
            Exercise.index(params, Api.HTTPCachePolicy.XOR).done(new DoneCallback<Api.ApiResponse<List<Exercise>>>() {
                @Override
                public void onDone(Api.ApiResponse<List<Exercise>> result) {
                    clearLoading( DATA_SOURCE_REQUEST_EXERCISES );
                    setLoaded( DATA_SOURCE_REQUEST_EXERCISES );
                    processExercisesResponse(result.getResult());
                    notifyDelegateDataUpdated("exercises");
                }
            }).fail(new FailCallback<Object>() {
                @Override
                public void onFail(Object result) {
                    clearLoading( DATA_SOURCE_REQUEST_EXERCISES );
                    setFailed( DATA_SOURCE_REQUEST_EXERCISES );
                }
            }).always(new AlwaysCallback<Api.ApiResponse<List<Exercise>>, Object>() {
                @Override
                public void onAlways(Promise.State state, Api.ApiResponse<List<Exercise>> resolved, Object rejected) {
                    notifyDelegateRequestResolved("exercises");
                }
            });
        }

        private void processExercisesResponse(List<Exercise> items) {
            this.allExercises = items;
            // Resets the filter to the full list, so any search text typed before the data arrived
            // is not applied.
            setQuery("");
            generateViewModel();
        }

        // Data source methods

        @Override
        protected void generateViewModelDebounced() {
            // Builds one section holding one row map per filtered exercise, in filteredExercises
            // order. Each row carries the cell view class, the exercise, the "view" tap action,
            // the "toggle" action and the selection flags.
            if (canShowData() == false) {
                return;
            }

            sections = new ArrayList<>();
            final List<Map<String, Object>> rows = new ArrayList<>();

            for (final Exercise exercise : filteredExercises) {
                rows.add(new HashMap<String, Object>() {{
                    put("type", ExerciseGroupExerciseCellView.class);
                    put("exercise", exercise);
                    put("tap", new HashMap<String, String>() {{
                        put("action", "view");
                        put("type", "exercise");
                        put("value", "" + exercise.getExerciseId());
                    }});
                    put("toggle", new HashMap<String, String>() {{
                        put("action", "toggle");
                        put("type", "exercise");
                        put("value", "" + exercise.getExerciseId());
                    }});
                    // The null test mirrors the fragment's mode rule: null ids mean browsing, and
                    // any list, even an empty one, means selection with per-row isSelected.
                    if ( selectedExerciseIds == null ) {
                        put("isBrowsing", true);
                        put("isSelected", false);
                    } else {
                        put("isBrowsing", false);
                        // contains compares boxed Long ids with equals, matching the ids that
                        // toggleExerciseWithId adds.
                        put("isSelected", selectedExerciseIds.contains(exercise.getExerciseId()));
                    }
                }});
            }

            sections.add(new HashMap<String, Object>() {{
                put("rows", rows);
            }});

            notifyDataSetChanged();
        }

        public void toggleExerciseWithId(Long exerciseId) {
            // Assumes selection mode; the list must be non-null here.
            if ( selectedExerciseIds.contains(exerciseId) ) {
                deselectExerciseWithId(exerciseId);
            } else {
                selectExerciseWithId(exerciseId);
            }
        }

        public void selectExerciseWithId(final Long exerciseId) {
            selectedExerciseIds.add(exerciseId);

            // Guava's Iterables.find throws when nothing matches, so the id must belong to an
            // exercise in the current filtered list. The ids are compared by their int values.
            Exercise exercise = Iterables.find(filteredExercises, new com.google.common.base.Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise item) {
                    return item.getExerciseId().intValue() == exerciseId.intValue();
                }
            });

            int exerciseIndex = filteredExercises.indexOf(exercise);
            // The index is turned into a section and row position. The rows were built by walking
            // filteredExercises, so both lists share one order.
            int sectionIndex = getSectionIndex(exerciseIndex);
            int rowIndex = getRowIndex(exerciseIndex);

            Map<String, Object> section = sections.get(sectionIndex);
            List<Map<String, Object>> rows = (List<Map<String, Object>>) section.get("rows");
            Map<String, Object> row = rows.get(rowIndex);
            // Patches the existing row map in place instead of rebuilding every section.
            row.put("isSelected", true);
        }

        public void deselectExerciseWithId(final Long exerciseId) {
            // With a Long argument this resolves to remove(Object), so the id is removed by value
            // rather than treated as a list position.
            selectedExerciseIds.remove(exerciseId);

            Exercise exercise = Iterables.find(filteredExercises, new com.google.common.base.Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise item) {
                    return item.getExerciseId().intValue() == exerciseId.intValue();
                }
            });

            int exerciseIndex = filteredExercises.indexOf(exercise);
            int sectionIndex = getSectionIndex(exerciseIndex);
            int rowIndex = getRowIndex(exerciseIndex);

            Map<String, Object> section = sections.get(sectionIndex);
            List<Map<String, Object>> rows = (List<Map<String, Object>>) section.get("rows");
            Map<String, Object> row = rows.get(rowIndex);
            row.put("isSelected", false);
        }
    }

}
