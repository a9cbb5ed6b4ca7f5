/*
 * Shows the exercise home list, either for browsing or, when opened to add exercises to a session,
 * for collecting a list of selected exercise ids. The fragment creates an inner adapter that,
 * after a short delay, fetches all exercises and then muscle groups, and builds section and row
 * maps from them. It shows a search result list when a query is set, shortcut rows plus all
 * exercises when no muscle group is used, and shortcut rows plus muscle groups otherwise. Each row
 * carries action, type and value strings that match the branches of selected(), which pushes child
 * screens or toggles a selection. The app bar title, the Add menu item and each row's isSelected
 * flag are derived from the selection list, and Add pops the screen with the ids as an
 * "addExercises" result.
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.LegacyContentFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.MuscleGroup;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.exercises.ExerciseGroupExerciseCellView;
import com.jallafen.android.common.views.exercises.ExerciseHomeGroupCellView;
import com.jallafen.android.common.views.exercises.ExerciseHomeGroupHeaderView;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Fields used here but not declared here (adapter, emptyTextView, emptyPanelView,
 * contentPanelView, searchMenuItem, mSearchHint, mLayout, mTitle) are inherited from
 * LegacyContentFragment.
 */
public class ExerciseHomeFragmentLegacy extends LegacyContentFragment {
    private static final String TAG = "ExerciseHomeFragment";
    /**
     * Filled from the fragment arguments and defaults to true. When it is false the screen is
     * picking exercises to add, and onCreate gives it an empty selection list.
     */
    @PIArg
    private Boolean browsing = true;

    @PIView
    private StickyListHeadersListView listView;

    /**
     * Null while browsing, otherwise the ids picked so far. initDataSource hands this same list to
     * the adapter, and child screens receive it through their arguments.
     */
    private ArrayList<Long> selectedExerciseIds;
    /**
     * These views belong to the host activity's toolbar rather than this fragment's layout;
     * updateNavbarUi switches between them.
     */
    private TextView appBarTitleTextView;
    private ShapeableImageView appBarLogoImageView;

    public ExerciseHomeFragmentLegacy() {
        showsProfileButton = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, and browsing is only read after that call, below.
        setLoadArgs(true);

        super.onCreate(savedInstanceState);

        setShowSearch(true);
        mLayout = R.layout.fragment_exercises;
        mTitle = "";

        // On creation, check if it's from an add session or not. The screen is created again each
        // time it comes back to the top, and its list (shared with its adapter) is kept then.
        if (!browsing && selectedExerciseIds == null) {
            selectedExerciseIds = new ArrayList<>();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        appBarTitleTextView = getActivity().findViewById(R.id.main_toolbar_title_text_view);
        appBarLogoImageView = getActivity().findViewById(R.id.main_toolbar_logo_image_view);

        emptyTextView.setText(Settings.getInstance().getI18n().format("No %{exercise.other} Found"));

        // An adapter that already holds both lists is reattached as it is, so returning to this
        // screen reuses loaded data. Otherwise a new adapter is built, and it starts fetching on
        // its own.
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

        // With the drawer open the method returns before it wires the search listener or adds the
        // Add item.
        if (getMainActivity().isDrawerOpen()) {
            return;
        }

        ((SearchView) searchMenuItem.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                onQuery(newText);
                // Returning false keeps the SearchView's default handling; every keystroke and
                // every submit runs the same filter.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                onQuery(newText);
                return false;
            }

            protected void onQuery(String query) {
                // Queries are ignored until both lists have loaded, because setQuery copies
                // allExercises. They are also ignored once the view has been torn down.
                if (adapter != null && adapter.canShowData()) {
                    if (getView() == null) {
                        return;
                    }

                    ((ExerciseHomeDataSourceLegacy) adapter).setQuery(query);
                }
            }
        });

        // The Add item appears only when at least one id is selected. updateNavbarUi invalidates
        // the menu, so this check runs again after each toggle.
        if(selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
            menu.add(0, R.id.done, 0, getString(R.string.add)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @PIMenuMethod
    private void onMenuItemClickDone() {
        // An open search is collapsed first, so pressing the button while searching does not leave
        // the screen.
        if(searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        } else {
            if(selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
                // Pops with the ids as an "addExercises" result; with nothing selected it pops
                // without a result.
                getMainActivity().popFragment("addExercises", selectedExerciseIds);
            } else {
                getMainActivity().popFragment();
            }
        }

    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        // Until both exercises and muscle groups are loaded, the app bar and search hint are left
        // unchanged.
        if (adapter == null || !adapter.canShowData()) {
            return;
        }

        updateNavbarUi();
        updateSearchUi();
    }

    private void updateNavbarUi() {
        // Change the title view from the logo if it's for adding exercises
        if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
            // For example, two selected ids show "2 Selected" in place of the logo.
            appBarTitleTextView.setText(selectedExerciseIds.size() + " Selected");
            appBarTitleTextView.setVisibility(View.VISIBLE);
            appBarLogoImageView.setVisibility(View.GONE);
        } else {
            appBarTitleTextView.setVisibility(View.GONE);
            appBarLogoImageView.setVisibility(View.VISIBLE);
        }

        // Rebuilds the menu so the Add item follows the new count.
        supportInvalidateOptionsMenu();
    }

    private void updateSearchUi() {
        mSearchHint = Settings.getInstance().getI18n().format("Search %{exercise.other}");
        supportInvalidateOptionsMenu();
    }

    @Override
    public void selected(String action, String type, String value) {
        // The favorites and recent checks must come before the generic group branch. That branch
        // parses value as a number and would throw on these words.
        if (action.equals("view") && type.equals("group") && value.equals("favorites")) {
            // Favorites and recent need a signed-in user. Without one, a login dialog opens and no
            // screen is pushed.
            if(User.currentUser() == null) {
                showLoginDialog();
                return;
            }

            Bundle arguments = new Bundle();
            // The selection list, which is null while browsing, is passed to each group screen so
            // picks made there use the same ids.
            arguments.putSerializable("selectedExerciseIds", selectedExerciseIds);
            Fragment fragment = new ExerciseFavoritesFragmentLegacy();
            fragment.setArguments(arguments);
            getMainActivity().pushFragment(fragment);
        } else if (action.equals("view") && type.equals("group") && value.equals("recent")) {
            if(User.currentUser() == null) {
                showLoginDialog();
                return;
            }
            Bundle arguments = new Bundle();
            arguments.putSerializable("selectedExerciseIds", selectedExerciseIds);
            Fragment fragment = new ExerciseRecentFragmentLegacy();
            fragment.setArguments(arguments);
            getMainActivity().pushFragment(fragment);
        } else if (action.equals("view") && type.equals("group")) {
            Bundle arguments = new Bundle();
            // Any other group value is a muscle group id in text form, as built in
            // generateViewModelMuscleGroups.
            arguments.putLong("muscleGroupId", Long.valueOf(value));
            arguments.putSerializable("selectedExerciseIds", selectedExerciseIds);
            Fragment fragment = new ExerciseGroupFragmentLegacy();
            fragment.setArguments(arguments);
            getMainActivity().pushFragment(fragment);
        } else if (action.equals("toggle") && type.equals("exercise")) {
            ((ExerciseHomeDataSourceLegacy) adapter).toggleExerciseWithId(Long.parseLong(value));
            // The adapter has just flipped the id in its list and the row's isSelected flag; this
            // refreshes the count and the menu from the fragment's own list.
            updateNavbarUi();
        } else if (action.equals("view") && type.equals("exercise")) {
            Bundle arguments = new Bundle();
            // Viewing a single exercise does not pass the selection along.
            arguments.putLong("exerciseIdOrSlug", Long.parseLong(value));
            Fragment fragment = new ExerciseFragment();
            fragment.setArguments(arguments);
            getMainActivity().pushFragment(fragment);
        } else if (action.equals("view") && type.equals("exercises")) {
            Bundle arguments = new Bundle();
            arguments.putSerializable("selectedExerciseIds", selectedExerciseIds);
            Fragment fragment = new ExerciseAllFragmentLegacy();
            fragment.setArguments(arguments);
            getMainActivity().pushFragment(fragment);
        }
    }

    @Override
    public void handleMessage(String message, Object data) {
        // Replaces the fragment's list with the one sent back, then refreshes the count and the
        // menu.
        if(message.equals("selectedExercises")) {
            selectedExerciseIds = (ArrayList) data;
            updateNavbarUi();
        }
        else if(message.equals("addExercises")) {
            // An add result from a child screen is passed straight on, and this screen pops with
            // the same data.
            getMainActivity().popFragment("addExercises", data);
        }

    }

    protected void initDataSource() {
        // The fragment serves as both the screen data delegate and the selection delegate.
        adapter = new ExerciseHomeDataSourceLegacy(listView.getContext(), this, this, selectedExerciseIds);
        listView.setAdapter(adapter);
    }

    /**
     * Loads exercises and muscle groups, keeps the current search query and its matches, and
     * builds the sections and rows that the sticky-header list shows. Selection changes update the
     * shared id list and change only the matching row map in place.
     */
    private class ExerciseHomeDataSourceLegacy extends LegacyScreenDataSourceAdapter implements StickyListHeadersAdapter, LegacyScreenDataSourceAdapter.SelectionDelegate {
        /**
         * The list object the fragment passed in. When it is null (browsing), rows are built with
         * isBrowsing true.
         */
        private List<Long> selectedExerciseIds;

        /**
         * Keys for the loading, loaded and failed flags of each request, so the two fetches are
         * tracked separately.
         */
        private static final int DATA_SOURCE_REQUEST_EXERCISES = 1;
        private static final int DATA_SOURCE_REQUEST_GROUPS = 2;

        private String query;
        /**
         * Holds the exercises that match query, or a copy of allExercises in the same order when
         * query is empty. Selection indices are taken from this list.
         */
        private List<Exercise> filteredExercises;

        /**
         * Both lists stay null until their request succeeds; canShowData waits on both.
         */
        private List<Exercise> allExercises;
        private List<MuscleGroup> muscleGroups;

        public ExerciseHomeDataSourceLegacy(Context context, ScreenDataSourceDelegate screenDataSourceDelegate, SelectionDelegate selectionDelegate, List<Long> selectedExerciseIds) {
            super(context, screenDataSourceDelegate, selectionDelegate);
            this.selectedExerciseIds = selectedExerciseIds;

            // Start the first request after a short delay
            Runnable refreshTask = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            // The Handler uses the current thread's Looper, so requestData runs there about 300 ms
            // later. Only exercises are requested at first, and muscle groups follow once they
            // arrive.
            new Handler().postDelayed(refreshTask, 300L);
        }

        public void setQuery(final String q) {
            query = q;

            // Needs allExercises to be loaded, because both the copy and the filter read it.
            if (StringUtils.stringNullOrEmpty(query)) {
                filteredExercises = new ArrayList<>(allExercises);
            } else {
                class NameLengthComparator implements Comparator<Exercise> {
                    @Override
                    public int compare(Exercise lhs, Exercise rhs) {
                        String lhsName = lhs.getName().trim();
                        String rhsName = rhs.getName().trim();

                        // Shorter trimmed names sort first. For the query "curl", "Curl" (4) comes
                        // before "Hammer Curl" (11). Collections.sort is stable, so names of equal
                        // length keep their loaded order.
                        return new Integer(lhsName.length()).compareTo(rhsName.length());
                    }
                }

                List<Exercise> matches = new ArrayList<>(Collections2.filter(allExercises, new Predicate<Exercise>() {
                    @Override
                    public boolean apply(Exercise exercise) {
                        // A match is a case-insensitive substring of the name or, failing that, of
                        // the other names. An exercise with neither field is dropped.
                        if(exercise.getName() != null) {
                            if (exercise.getName().toLowerCase().contains(query.toLowerCase())) {
                                return true;
                            }
                        }
                        if(exercise.getOtherNames() != null) {
                            return exercise.getOtherNames().toLowerCase().contains(query.toLowerCase());
                        }
                        return false;
                    }
                }));
                Collections.sort(matches, new NameLengthComparator());

                filteredExercises =  matches;
            }

            // After rebuilding, the empty panel is shown when nothing matches and the content
            // panel otherwise.
            generateViewModel();
            if(((ExerciseHomeDataSourceLegacy) adapter).filteredExerciseCount() == 0) {
                emptyPanelView.setVisibility(View.VISIBLE);
                contentPanelView.setVisibility(View.GONE);
            } else {
                emptyPanelView.setVisibility(View.GONE);
                contentPanelView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Returns zero before any query has been applied.
         */
        public Integer filteredExerciseCount() {
            if(filteredExercises == null) {
                return 0;
            }
            return filteredExercises.size();
        }

        @Override
        public void requestData() {
            requestExercises();
        }

        private void requestExercises() {
            // A second call while this fetch is running is ignored, so the delayed start and later
            // calls cannot overlap.
            if (isLoading(DATA_SOURCE_REQUEST_EXERCISES)) {
                return;
            }

            // The flags are reset before the call, so a retry after a failure clears the old
            // failed state.
            setLoading(DATA_SOURCE_REQUEST_EXERCISES);
            clearLoaded(DATA_SOURCE_REQUEST_EXERCISES);
            clearFailed(DATA_SOURCE_REQUEST_EXERCISES);
            notifyDelegateRequestStarted("exercises");

            // Asks for every exercise in summary form.
            class IndexParams extends HashMap<String, String> {
                IndexParams() {
                    put("summary", "true");
                    put("fetch_all", "true");
                }
            }
            Exercise.index(new IndexParams(), Api.HTTPCachePolicy.XOR)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            // The loading flag is cleared before processing, and processing starts
                            // the muscle group fetch, so groups are only requested after exercises
                            // succeed.
                            clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                            setLoaded(DATA_SOURCE_REQUEST_EXERCISES);
                            Api.ApiResponse response = (Api.ApiResponse) result;
                            processExercisesResponse((List<Exercise>) response.getResult());
                            notifyDelegateDataUpdated("exercises");
                        }
                    })

                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object rejection) {
                            // On failure allExercises keeps its previous value and muscle groups
                            // are not requested.
                            clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                            setFailed(DATA_SOURCE_REQUEST_EXERCISES);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object result, Object rejection) {
                            // Runs after either outcome, so the delegate always hears that the
                            // request ended.
                            notifyDelegateRequestResolved("exercises");
                        }
                    });
        }

        private void requestMuscleGroups() {
            if (isLoading(DATA_SOURCE_REQUEST_GROUPS)) {
                return;
            }

            setLoading(DATA_SOURCE_REQUEST_GROUPS);
            clearLoaded(DATA_SOURCE_REQUEST_GROUPS);
            clearFailed(DATA_SOURCE_REQUEST_GROUPS);
            notifyDelegateRequestStarted("muscleGroups");
            // No parameters are sent, so the full list of groups is requested.
            MuscleGroup.index(null, Api.HTTPCachePolicy.XOR)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            clearLoading(DATA_SOURCE_REQUEST_GROUPS);
                            setLoaded(DATA_SOURCE_REQUEST_GROUPS);
                            Api.ApiResponse response = (Api.ApiResponse) result;
                            processMuscleGroupsResponse((List<MuscleGroup>) response.getResult());
                            notifyDelegateDataUpdated("muscleGroups");
                        }
                    })

                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object rejection) {
                            clearLoading(DATA_SOURCE_REQUEST_GROUPS);
                            setFailed(DATA_SOURCE_REQUEST_GROUPS);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object result, Object rejection) {
                            notifyDelegateRequestResolved("muscleGroups");
                        }
                    });
        }

        private void processExercisesResponse(List<Exercise> result) {
            // Stored before setQuery, which copies it into filteredExercises. canShowData is still
            // false at this point because muscleGroups is null.
            allExercises = result;
            setQuery("");
            requestMuscleGroups();
        }

        private void processMuscleGroupsResponse(List<MuscleGroup> result) {
            // Organize the groups into a mapping first
            Map<Long, MuscleGroup> groupsMap = new HashMap<Long, MuscleGroup>();
            // If two groups share an id, the later one replaces the earlier.
            for (MuscleGroup muscleGroup : result) {
                groupsMap.put(muscleGroup.getMuscleGroupId(), muscleGroup);
            }

            // Get the unique primary group IDs that our exercises point to
            Set<Long> groupIds = new HashSet<Long>(new ArrayList<Long>() {{
                // For example, primary ids 3, 3, 7 and 9 give the set {3, 7, 9}.
                for (Exercise exercise : allExercises) {
                    add(exercise.getPrimaryMuscleGroupId());
                }
            }});

            // Fill out the list of muscle groups using the primary group IDs and the groups map
            List<MuscleGroup> filteredMuscleGroups = new ArrayList<>();
            for (Long groupId : groupIds) {
                MuscleGroup muscleGroup = groupsMap.get(groupId);
                // Ids with no returned group are dropped. With groups 3 and 7 returned for the set
                // above, only those two are kept, so only groups used by some exercise appear.
                if (muscleGroup != null) {
                    filteredMuscleGroups.add(muscleGroup);
                }
            }

            // Finally, sort the muscle groups by their common name
            class MuscleGroupNameComparator implements Comparator<MuscleGroup> {
                @Override
                public int compare(MuscleGroup lhs, MuscleGroup rhs) {
                    // String.compareTo is case-sensitive, so names starting with a capital sort
                    // before lowercase ones.
                    return lhs.getCommonName().compareTo(rhs.getCommonName());
                }
            }
            Collections.sort(filteredMuscleGroups, new MuscleGroupNameComparator());

            // Once this is set, canShowData becomes true and the view model can be built.
            muscleGroups = filteredMuscleGroups;
            generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {
            if (!canShowData()) {
                return;
            }

            // A non-empty query shows only the matches. With no muscle groups the flat exercise
            // list is shown, and otherwise the groups are shown.
            if (StringUtils.stringNotNullOrEmpty(query)) {
                generateViewModelExerciseSearch();
            } else if (muscleGroups.size() < 1) {
                generateViewModelExercises();
            } else {
                generateViewModelMuscleGroups();
            }

            // Tells the list to redraw after sections has been replaced.
            notifyDataSetChanged();
        }

        private void generateViewModelExerciseSearch() {
            // A single section with no header and one row per match in filteredExercises order, so
            // each row index equals its list index.
            sections = new ArrayList<Map<String, Object>>();
            final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

            for (final Exercise exercise : filteredExercises) {
                @SuppressWarnings("serial")
                Map<String, Object> row = new HashMap<String, Object>() {{
                    // The view class the row is drawn with.
                    put("type", ExerciseGroupExerciseCellView.class);
                    put("exercise", exercise);
                    // The tap and toggle maps carry the action, type and value strings that
                    // selected() branches on; value is the exercise id as text.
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

                    // With no selection list the row is in browsing mode and is never marked
                    // selected.
                    if(selectedExerciseIds == null) {
                        put("isBrowsing", true);
                        put("isSelected", false);
                    } else {
                        put("isBrowsing", false);
                        put("isSelected", selectedExerciseIds.contains(exercise.getExerciseId()));
                    }
                }};
                rows.add(row);
            }

            @SuppressWarnings("serial")
            Map<String, Object> resultsSection = new HashMap<String, Object>() {{
                put("rows", rows);
            }};
            sections.add(resultsSection);
        }

        private void generateViewModelExercises() {
            // Two sections: three shortcut rows, then a section with a header and one row per
            // exercise in allExercises order. That order matches filteredExercises while the query
            // is empty.
            sections = new ArrayList<Map<String, Object>>();

            @SuppressWarnings("serial")
            Map<String, Object> shortcutsSection = new HashMap<String, Object>() {{
                put("rows", new ArrayList<Map<String, Object>>() {{
                    @SuppressWarnings("serial")
                    Map<String, Object> recentsRow = new HashMap<String, Object>() {{
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", getString(R.string.recent));
                        put("tap", new HashMap<String, String>() {{
                            put("action", "view");
                            put("type", "group");
                            put("value", "recent");
                        }});
                    }};
                    add(recentsRow);

                    @SuppressWarnings("serial")
                    Map<String, Object> favoriteRow = new HashMap<String, Object>() {{
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", getString(R.string.favorites));
                        put("tap", new HashMap<String, String>() {{
                            put("action", "view");
                            put("type", "group");
                            put("value", "favorites");
                        }});
                    }};
                    add(favoriteRow);

                    @SuppressWarnings("serial")
                    Map<String, Object> allExercisesRow = new HashMap<String, Object>() {{
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", getString(R.string.all_exercises));
                        put("tap", new HashMap<String, String>() {{
                            put("action", "view");
                            put("type", "exercises");
                            // The value is empty because the "exercises" branch of selected() does
                            // not read it.
                            put("value", "");
                        }});
                    }};
                    add(allExercisesRow);
                }});
            }};
            sections.add(shortcutsSection);

            final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (final Exercise exercise : allExercises) {
                @SuppressWarnings("serial")
                Map<String, Object> row = new HashMap<String, Object>() {{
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
                    if(selectedExerciseIds == null) {
                        put("isBrowsing", true);
                        put("isSelected", false);
                    } else {
                        put("isBrowsing", false);
                        put("isSelected", selectedExerciseIds.contains(exercise.getExerciseId()));
                    }

                }};
                rows.add(row);
            }

            @SuppressWarnings("serial")
            Map<String, Object> exercisesSection = new HashMap<String, Object>() {{
                put("header", new HashMap<String, Object>() {{
                    put("type", ExerciseHomeGroupHeaderView.class);
                    put("text", Settings.getInstance().getI18n().format("All %{exercise.other}"));
                }});
                put("rows", rows);
            }};
            sections.add(exercisesSection);
        }

        private void generateViewModelMuscleGroups() {
            // Uses the same three shortcuts as the flat list, except that the third label comes
            // from the i18n string. They are followed by a section with a header listing the
            // muscle groups sorted by common name.
            sections = new ArrayList<Map<String, Object>>();

            @SuppressWarnings("serial")
            Map<String, Object> shortcutsSection = new HashMap<String, Object>() {{
                put("rows", new ArrayList<Map<String, Object>>() {{
                    @SuppressWarnings("serial")
                    Map<String, Object> recentsRow = new HashMap<String, Object>() {{
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", getString(R.string.recent));
                        put("tap", new HashMap<String, String>() {{
                            put("action", "view");
                            put("type", "group");
                            put("value", "recent");
                        }});
                    }};
                    add(recentsRow);

                    @SuppressWarnings("serial")
                    Map<String, Object> favoriteRow = new HashMap<String, Object>() {{
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", getString(R.string.favorites));
                        put("tap", new HashMap<String, String>() {{
                            put("action", "view");
                            put("type", "group");
                            put("value", "favorites");
                        }});
                    }};
                    add(favoriteRow);

                    @SuppressWarnings("serial")
                    Map<String, Object> allExercisesRow = new HashMap<String, Object>() {{
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", Settings.getInstance().getI18n().format("All %{exercise.other}"));
                        put("tap", new HashMap<String, String>() {{
                            put("action", "view");
                            put("type", "exercises");
                            put("value", "");
                        }});
                    }};
                    add(allExercisesRow);
                }});
            }};
            sections.add(shortcutsSection);

            final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (final MuscleGroup muscleGroup : muscleGroups) {
                @SuppressWarnings("serial")
                Map<String, Object> row = new HashMap<String, Object>() {{
                    put("type", ExerciseHomeGroupCellView.class);
                    put("text", muscleGroup.getCommonName());
                    put("tap", new HashMap<String, String>() {{
                        put("action", "view");
                        put("type", "group");
                        // The group id as text, which selected() parses back into a Long.
                        put("value", "" + muscleGroup.getMuscleGroupId());
                    }});
                }};
                rows.add(row);
            }

            @SuppressWarnings("serial")
            Map<String, Object> muscleGroupsSection = new HashMap<String, Object>() {{
                put("header", new HashMap<String, Object>() {{
                    put("type", ExerciseHomeGroupHeaderView.class);
                    put("text", getString(R.string.all_muscle_groups));
                }});
                put("rows", rows);
            }};
            sections.add(muscleGroupsSection);
        }

        @Override
        public Boolean canShowData() {
            // Empty lists count as loaded; only a missing response keeps this false.
            return allExercises != null && muscleGroups != null;
        }

        public void toggleExerciseWithId(Long exerciseId) {
            // Only valid when not browsing, because in browsing mode the list is null.
            if(selectedExerciseIds.contains(exerciseId)) {
                deselectExerciseWithId(exerciseId);
            } else {
                selectExerciseWithId(exerciseId);
            }
        }

        public void selectExerciseWithId(final Long exerciseId) {
            // Reached through toggleExerciseWithId only when the id is absent, so the list gains
            // no duplicates.
            selectedExerciseIds.add(exerciseId);
            // Iterables.find throws NoSuchElementException when no match has this id, so the id
            // must be among the current matches. Ids are compared by their int values.
            Exercise selectedExercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise item) {
                    return item.getExerciseId().intValue() == exerciseId.intValue();
                }
            });

            // The index in filteredExercises is mapped to a section and row, and only that row's
            // flag is updated. The list is not rebuilt, so the change appears on the next
            // notifyDataSetChanged or redraw. In the flat list the exercises follow the three
            // shortcut rows.
            int exerciseIndex = filteredExercises.indexOf(selectedExercise) + (sections.size() > 1 ? 3 : 0);
            // For example, match index 4 stays 4 in the single search section, but becomes 7 in
            // the two-section list, after the three shortcuts.
            int sectionIndex = getSectionIndex(exerciseIndex);
            int rowIndex = getRowIndex(exerciseIndex);

            List<Map<String, Object>> rows = (List<Map<String, Object>>) sections.get(sectionIndex).get("rows");
            rows.get(rowIndex).put("isSelected", true);
        }

        public void deselectExerciseWithId(final Long exerciseId) {
            // Because exerciseId is a Long, List.remove(Object) is used, which removes the value
            // rather than the element at that index.
            selectedExerciseIds.remove(exerciseId);
            Exercise selectedExercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise item) {
                    return item.getExerciseId().intValue() == exerciseId.intValue();
                }
            });

            // Uses the same index mapping as selectExerciseWithId, so the same shared-order rules
            // apply.
            int exerciseIndex = filteredExercises.indexOf(selectedExercise) + (sections.size() > 1 ? 3 : 0);
            int sectionIndex = getSectionIndex(exerciseIndex);
            int rowIndex = getRowIndex(exerciseIndex);

            List<Map<String, Object>> rows = (List<Map<String, Object>>) sections.get(sectionIndex).get("rows");
            rows.get(rowIndex).put("isSelected", false);
        }

    }
}
