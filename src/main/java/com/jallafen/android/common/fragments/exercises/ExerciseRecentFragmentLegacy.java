/*
 * Shows the exercises the current user has recently done in workouts, as a searchable list whose
 * rows can be opened or toggled into a selection that is handed back to the previous screen. The
 * fragment creates an inner data source that first loads the user's workout block exercises, then
 * loads each distinct exercise's details in parallel. It joins the details back in recency order
 * and builds a single-section row model for the sticky-header list. Search text flows from the
 * toolbar SearchView into setQuery, and row taps and toggles come back through selected(). The
 * selected-id list is one shared instance that both the fragment and the data source read and
 * change.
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
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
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
import org.jdeferred.multiple.OneReject;
import org.jdeferred.multiple.OneResult;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExerciseRecentFragmentLegacy extends LegacyContentFragment {

    /**
     * Annotated as a fragment argument. Null means plain browsing, with no selection state on the
     * rows. The same list object is handed to the data source, which adds and removes ids on
     * toggle, so the toolbar count and the list popped back always reflect the latest toggles.
     */
    @PIArg private ArrayList<Long> selectedExerciseIds;

    @PIView private StickyListHeadersListView listView;

    /**
     * Both toolbar views are looked up on the hosting activity in onViewCreated, not in this
     * fragment's own layout.
     */
    private ShapeableImageView appBarLogoImageView;
    private TextView appBarTitleTextView;

    private static final String TAG = "ExerciseRecentFragment";

    public ExerciseRecentFragmentLegacy() {
        this.showsProfileButton = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class's
        // onCreate runs.
        this.setLoadArgs(true);

        super.onCreate(savedInstanceState);

        this.setShowSearch(true);

        this.mLayout = R.layout.fragment_exercises;
        this.mTitle = "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.appBarTitleTextView = getActivity().findViewById(R.id.main_toolbar_title_text_view);
        this.appBarLogoImageView = getActivity().findViewById(R.id.main_toolbar_logo_image_view);

        // The empty message is formatted through the app's i18n settings, so the placeholder is
        // filled with the configured exercise wording.
        this.emptyTextView.setText(Settings.getInstance().getI18n().format("No Recent %{exercise.other} Found"));

        // The adapter field outlives the view. When the view is recreated and data is already
        // loaded, it is reattached without refetching; otherwise a new data source is built, and
        // it starts the requests itself.
        if (this.adapter != null && this.adapter.canShowData()) {
            this.listView.setAdapter(this.adapter);
            this.updateMainUi();
        } else {
            this.initDataSource();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);

        // With the drawer open, this returns after the base menu is built, so neither the search
        // listener nor the Add item is set up.
        if (this.getMainActivity().isDrawerOpen()) {
            return;
        }

        // This relies on super.onCreateOptionsMenu having created searchMenuItem, because it is
        // used here without a null check.
        SearchView searchView = (SearchView) this.searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Both submit and every text change filter the list. Returning false leaves the
                // SearchView's default handling in place.
                this.onQuery(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                this.onQuery(newText);
                return false;
            }

            protected void onQuery(String query) {
                // Queries that arrive before the data has loaded, or after the view is gone, are
                // ignored. setQuery copies allExercises and touches the panel views, so both must
                // exist.
                if (adapter == null || !adapter.canShowData()) { return; }
                if (getView() == null) { return; }

                ((ExerciseRecentDataSourceLegacy) ExerciseRecentFragmentLegacy.this.adapter).setQuery(query);
            }
        });

        // The Add item appears only while at least one id is selected. Because updateNavbarUi
        // invalidates the menu after each toggle, the item shows and hides as the count moves
        // between zero and one.
        if (this.selectedExerciseIds != null && this.selectedExerciseIds.size() > 0) {
            MenuItem item = menu.add(Menu.NONE, R.id.done, Menu.NONE, this.getString(R.string.add));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        // This hooks the menu's item clicks up to this fragment's @PIMenuMethod handlers, such as
        // the done handler below.
        PowerInflater.setNativeOnMenuItemClicks(this, this.getActivity(), menu);
    }

    @Override
    public boolean onBackPressed() {
        // Back always returns the current selection (possibly null) under "selectedExercises",
        // while Done uses "addExercises", so the receiving screen can tell a cancel from a
        // confirm. Returning true consumes the back press.
        this.getMainActivity().popFragment("selectedExercises", this.selectedExerciseIds);
        return true;
    }

    @PIMenuMethod
    private void onMenuItemClickDone() {
        // While search is expanded, the first Done press only collapses it. A later press pops
        // with the selection, or pops plainly when nothing is selected.
        if (this.searchMenuItem.isActionViewExpanded()) {
            this.searchMenuItem.collapseActionView();
        } else if (this.selectedExerciseIds != null && this.selectedExerciseIds.size() > 0) {
            this.getMainActivity().popFragment("addExercises", this.selectedExerciseIds);
        } else {
            this.getMainActivity().popFragment();
        }
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();
        // The toolbar and search hint are only updated once the data source holds data.
        if (this.adapter == null || !this.adapter.canShowData()) { return; }

        this.updateNavbarUi();
        this.updateSearchUi();
    }

    private void updateNavbarUi() {
        if (this.selectedExerciseIds != null && this.selectedExerciseIds.size() > 0) {
            // For example, three selected ids shows "3 Selected", and the title replaces the logo.
            this.appBarTitleTextView.setText(this.selectedExerciseIds.size() + " Selected");

            this.appBarTitleTextView.setVisibility(View.VISIBLE);
            this.appBarLogoImageView.setVisibility(View.GONE);
        } else {
            this.appBarTitleTextView.setVisibility(View.GONE);
            this.appBarLogoImageView.setVisibility(View.VISIBLE);
        }

        // Invalidating the menu reruns onCreateOptionsMenu, so the Add item matches the new count.
        this.supportInvalidateOptionsMenu();
    }

    private void updateSearchUi() {
        this.mSearchHint = Settings.getInstance().getI18n().format("Search Recent %{exercise.other}");
        this.supportInvalidateOptionsMenu();
    }

    @Override
    public void selected(String action, String type, String value) {
        // The action and type strings match the "tap" and "toggle" maps built in
        // generateViewModelDebounced. Their value is the exercise id written as a decimal string,
        // which is why it is parsed back with Long.parseLong.
        if (action.equals("view") && type.equals("exercise")) {
            Bundle bundle = new Bundle();
            bundle.putLong("exerciseIdOrSlug", Long.parseLong(value));

            Fragment fragment = new ExerciseFragment();
            fragment.setArguments(bundle);

            this.getMainActivity().pushFragment(fragment);
        } else if (action.equals("toggle") && type.equals("exercise")) {
            ((ExerciseRecentDataSourceLegacy) this.adapter).toggleExerciseWithId(Long.parseLong(value));
            // The data source has already changed the shared selection list, so this refreshes the
            // count and the Add item.
            this.updateNavbarUi();
        }
    }

    protected void initDataSource() {
        // The fragment serves as both the data delegate and the selection delegate. The
        // selected-id list is passed by reference, not copied.
        this.adapter = new ExerciseRecentDataSourceLegacy(this.listView.getContext(), this, this, this.selectedExerciseIds);
        this.listView.setAdapter(this.adapter);
    }

    /**
     * Holds the loaded and filtered exercises and turns them into row maps. It exposes filtering
     * and selection changes to the fragment.
     */
    private class ExerciseRecentDataSourceLegacy extends LegacyScreenDataSourceAdapter implements StickyListHeadersAdapter, LegacyScreenDataSourceAdapter.SelectionDelegate {
        /**
         * These keys track the loading, loaded and failed state of each of the two requests
         * separately.
         */
        private static final int REQUEST_USER_WORKOUT_EXERCISES = 1;
        private static final int REQUEST_EXERCISES = 2;

        /**
         * Holds one entry per exercise id, newest first, after duplicates are dropped.
         */
        private List<UserWorkoutBlockExercise> userWorkoutBlockExercises;
        /**
         * Holds one exercise per entry above, in the same order. It stays null until the details
         * request finishes, which is what canShowData checks.
         */
        private List<Exercise> allExercises;
        private List<Exercise> filteredExercises;

        private List<Long> selectedExerciseIds;

        private String query;

        public ExerciseRecentDataSourceLegacy(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate, List<Long> selectedExerciseIds) {
            super(context, delegate, selectionDelegate);

            this.selectedExerciseIds = selectedExerciseIds;

            // The Handler binds to the constructing thread's looper. The 10 ms delay runs the
            // first request after the constructor returns and initDataSource has set this adapter
            // on the list.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                public void run() {
                    ExerciseRecentDataSourceLegacy.this.requestData();
                }
            };
            handler.postDelayed(runnable, 10);
        }

        /**
         * A null or empty query shows every exercise. Otherwise an exercise matches when the query
         * appears, ignoring case, in its name or other names.
         */
        public void setQuery(final String query) {
            this.query = query;

            if (StringUtils.stringNullOrEmpty(query)) {
                this.filteredExercises = new ArrayList<Exercise>(this.allExercises);
            } else {
                Predicate<Exercise> predicate = new Predicate<Exercise>() {
                    public boolean apply(Exercise exercise) {
                        if (exercise.getName() != null && exercise.getName().toLowerCase().contains(query.toLowerCase())) {
                            return true;
                        }

                        if (exercise.getOtherNames() != null && exercise.getOtherNames().toLowerCase().contains(query.toLowerCase())) {
                            return true;
                        }

                        return false;
                    }
                };

                this.filteredExercises = new ArrayList<Exercise>(Collections2.filter(this.allExercises, predicate));

                // Matches are ordered by trimmed name length, shortest first. For the query
                // "press", a 5-letter "Press" comes before the 11-letter "Bench Press".
                // Collections.sort is stable, so names of equal length keep their recency order.
                Comparator nameLengthComparator = new Comparator<Exercise>() {
                    @Override public int compare(Exercise e1, Exercise e2) {
                        String name1 = e1.getName().trim();
                        String name2 = e2.getName().trim();

                        return new Integer(name1.length()).compareTo(
                            new Integer(name2.length())
                        );
                    }
                };

                Collections.sort(this.filteredExercises, nameLengthComparator);
            }

            // After the rows are rebuilt, the empty panel is swapped in whenever the filter leaves
            // nothing to show.
            this.generateViewModel();

            if (this.filteredExerciseCount() == 0) {
                ExerciseRecentFragmentLegacy.this.emptyPanelView.setVisibility(View.VISIBLE);
                ExerciseRecentFragmentLegacy.this.contentPanelView.setVisibility(View.GONE);
            } else {
                ExerciseRecentFragmentLegacy.this.emptyPanelView.setVisibility(View.GONE);
                ExerciseRecentFragmentLegacy.this.contentPanelView.setVisibility(View.VISIBLE);
            }
        }

        public Integer filteredExerciseCount() {
            // Returns 0 before any list exists.
            return (this.filteredExercises == null) ? 0 : this.filteredExercises.size();
        }

        @Override
        public void requestData() {
            this.requestUserWorkoutExercises();
        }

        private void requestUserWorkoutExercises() {
            // A request already in flight is not started a second time.
            if (this.isLoading(REQUEST_USER_WORKOUT_EXERCISES)) { return; }

            this.setLoading(REQUEST_USER_WORKOUT_EXERCISES);
            this.clearLoaded(REQUEST_USER_WORKOUT_EXERCISES);
            this.clearFailed(REQUEST_USER_WORKOUT_EXERCISES);
            this.notifyDelegateRequestStarted("userWorkoutExercises");

            User currentUser = User.currentUser();
            // With no signed-in user, the request is made for user id 0.
            Long userId = (currentUser == null) ? 0 : currentUser.getUserId();

            // The parameters ask the API for 50 records sorted by workout date, newest first, and
            // the de-duplication below depends on that ordering.
            Map<String, Object> params = new HashMap<String, Object>() {{
                put("per", 50);
                put("q[s]", "workout_workout_date desc");
            }};

            // On success the request is marked loaded before processing, and that processing
            // immediately chains into the exercise-details request. The always callback reports
            // the request as resolved whether it succeeded or failed.
            UserWorkoutBlockExercise.index(userId, params, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    ExerciseRecentDataSourceLegacy.this.clearLoading(REQUEST_USER_WORKOUT_EXERCISES);
                    ExerciseRecentDataSourceLegacy.this.setLoaded(REQUEST_USER_WORKOUT_EXERCISES);

                    Api.ApiResponse apiResponse = (Api.ApiResponse) result;
                    ExerciseRecentDataSourceLegacy.this.processUserWorkoutBlockExercisesResponse((List<UserWorkoutBlockExercise>) apiResponse.getResult());
                    ExerciseRecentDataSourceLegacy.this.notifyDelegateDataUpdated("userWorkoutExercises");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    ExerciseRecentDataSourceLegacy.this.clearLoading(REQUEST_USER_WORKOUT_EXERCISES);
                    ExerciseRecentDataSourceLegacy.this.setFailed(REQUEST_USER_WORKOUT_EXERCISES);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State status, Object result, Object rejection) {
                    ExerciseRecentDataSourceLegacy.this.notifyDelegateRequestResolved("userWorkoutExercises");
                }
            });
        }

        private void requestExercises(List<Long> exerciseIds) {
            if (this.isLoading(REQUEST_EXERCISES)) { return; }

            // An empty id list skips the network and goes straight to
            // processExercisesResponse(null). That yields an empty allExercises, so canShowData
            // becomes true and the empty panel shows.
            if (exerciseIds == null || exerciseIds.size() < 1) {
                this.processExercisesResponse(null);
                return;
            }

            // One show request is made per id, and the promises are created before the loading
            // flags are set.
            List<Promise> promises = new ArrayList<>();

            for (Long exerciseId : exerciseIds) {
                Promise promise = Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR);
                promises.add(promise);
            }

            this.setLoading(REQUEST_EXERCISES);
            this.clearLoaded(REQUEST_EXERCISES);
            this.clearFailed(REQUEST_EXERCISES);
            this.notifyDelegateRequestStarted("exercises");

            DeferredManager deferredManager = new DefaultDeferredManager();
            // DefaultDeferredManager.when resolves only after every promise resolves, and it fails
            // on the first rejection. So if one exercise fails, the whole batch fails and
            // allExercises keeps its previous value.
            deferredManager.when(promises.toArray(new Promise[promises.size()])).done(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(MultipleResults multipleResults) {
                    List<Exercise> exercises = new ArrayList<>();

                    for (OneResult oneResult : multipleResults) {
                        Api.ApiResponse exerciseResponse = (Api.ApiResponse) oneResult.getResult();
                        exercises.add((Exercise) exerciseResponse.getResult());
                    }

                    ExerciseRecentDataSourceLegacy.this.clearLoading(REQUEST_EXERCISES);
                    ExerciseRecentDataSourceLegacy.this.setLoaded(REQUEST_EXERCISES);

                    ExerciseRecentDataSourceLegacy.this.processExercisesResponse(exercises);
                    ExerciseRecentDataSourceLegacy.this.notifyDelegateDataUpdated("exercises");
                }
            }).fail(new FailCallback<OneReject>() {
                @Override
                public void onFail(OneReject oneReject) {
                    ExerciseRecentDataSourceLegacy.this.setFailed(REQUEST_EXERCISES);
                }
            }).always(new AlwaysCallback<MultipleResults, OneReject>() {
                @Override
                public void onAlways(Promise.State status, MultipleResults multipleResults, OneReject oneReject) {
                    // Loading is cleared here as well because the fail callback does not clear it.
                    ExerciseRecentDataSourceLegacy.this.clearLoading(REQUEST_EXERCISES);
                    ExerciseRecentDataSourceLegacy.this.notifyDelegateRequestResolved("exercises");
                }
            });
        }

        private void processUserWorkoutBlockExercisesResponse(List<UserWorkoutBlockExercise> userWorkoutBlockExercises) {
            this.userWorkoutBlockExercises = new ArrayList<>();

            // Because the list arrives newest first, keeping the first entry per exercise keeps
            // its most recent use. For example, exercise ids [7, 3, 7, 9] become [7, 3, 9].
            Map<Long, UserWorkoutBlockExercise> idMap = new HashMap<>();

            // Keep only the first entry for each exercise
            for (UserWorkoutBlockExercise userWorkoutBlockExercise : userWorkoutBlockExercises) {
                Long exerciseId = userWorkoutBlockExercise.getExerciseId();
                if (idMap.get(exerciseId) != null) { continue; }

                this.userWorkoutBlockExercises.add(userWorkoutBlockExercise);
                idMap.put(exerciseId, userWorkoutBlockExercise);
            }

            Collection<Long> exerciseIds = Collections2.transform(
                this.userWorkoutBlockExercises,
                new Function<UserWorkoutBlockExercise, Long>() {
                    public Long apply(final UserWorkoutBlockExercise userWorkoutBlockExercise) {
                        return userWorkoutBlockExercise.getExerciseId();
                    }
                }
            );

            // Collections2.transform returns a lazy view, so it is copied into an ArrayList before
            // being passed on.
            this.requestExercises(new ArrayList<Long>(exerciseIds));
        }

        private void processExercisesResponse(List<Exercise> exercises) {
            // Results are keyed by id, so the order of the response does not matter; the loop
            // below rebuilds the list in recency order.
            Map<Long, Exercise> idMap = new HashMap<>();

            if (exercises != null) {
                for (Exercise exercise : exercises) {
                    idMap.put(exercise.getExerciseId(), exercise);
                }
            }

            this.allExercises = new ArrayList<>();

            for (UserWorkoutBlockExercise userWorkoutBlockExercise : this.userWorkoutBlockExercises) {
                Exercise exercise = idMap.get(userWorkoutBlockExercise.getExerciseId());
                this.allExercises.add(exercise);
            }

            // An empty query resets any active filter to the full list and builds the rows.
            this.setQuery("");
        }

        @Override
        protected void generateViewModelDebounced() {
            // Nothing is built until allExercises exists.
            if (!this.canShowData()) { return; }

            this.sections = new ArrayList<>();

            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

            for (final Exercise exercise : this.filteredExercises) {
                rows.add(
                    new HashMap<String, Object>(){{
                        // Each row names its cell view class and carries the exercise. The tap and
                        // toggle maps come back unchanged as the action, type and value arguments
                        // of the fragment's selected().
                        this.put("type", ExerciseGroupExerciseCellView.class);
                        this.put("exercise", exercise);

                        this.put("tap", new HashMap<String, Object>(){{
                            this.put("action", "view");
                            this.put("type", "exercise");
                            this.put("value", exercise.getExerciseId() + "");
                        }});

                        this.put("toggle", new HashMap<String, Object>(){{
                            this.put("action", "toggle");
                            this.put("type", "exercise");
                            this.put("value", exercise.getExerciseId() + "");
                        }});

                        // Without a selection list the rows are in browsing mode; otherwise each
                        // row starts selected if its id is already in the shared list.
                        if (ExerciseRecentDataSourceLegacy.this.selectedExerciseIds == null) {
                            this.put("isBrowsing", true);
                            this.put("isSelected", false);
                        } else {
                            this.put("isBrowsing", false);
                            this.put("isSelected", ExerciseRecentDataSourceLegacy.this.selectedExerciseIds.contains(exercise.getExerciseId()));
                        }
                    }}
                );
            }

            // Every row goes into one section.
            sections.add(
                new HashMap<String, Object>() {{
                    this.put("rows", rows);
                }}
            );

            this.notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // This turns true as soon as the list is assigned, even if it is empty.
            return (this.allExercises != null);
        }

        public void toggleExerciseWithId(Long id) {
            // Membership in the shared list decides the direction, so a repeated toggle on the
            // same id alternates between select and deselect.
            if (this.selectedExerciseIds.contains(id)) {
                this.deselectExerciseWithId(id);
            } else {
                this.selectExerciseWithId(id);
            }
        }

        public void selectExerciseWithId(final Long id) {
            // The id is added to the shared list first. The matching exercise is then located in
            // the filtered list, and its position is turned into a section and row index by the
            // base class.
            this.selectedExerciseIds.add(id);

            Exercise toSelectExercise = Iterables.find(this.filteredExercises, new Predicate<Exercise>() {
                public boolean apply(Exercise exercise) {
                    // Ids are compared by their int values.
                    return exercise.getExerciseId().intValue() == id.intValue();
                }
            });

            int position = this.filteredExercises.indexOf(toSelectExercise);
            int sectionNum = this.getSectionIndex(position);
            int rowNum = this.getRowIndex(position);

            Map<String, Object> row = (Map<String, Object>) ((List) this.sections.get(sectionNum).get("rows")).get(rowNum);
            // Only the existing row map is changed; the model is not rebuilt.
            row.put("isSelected", true);
        }

        public void deselectExerciseWithId(final Long id) {
            // Because id is a Long, this calls List.remove(Object), which removes the value rather
            // than the element at that index.
            this.selectedExerciseIds.remove(id);

            Exercise deselectExercise = Iterables.find(this.filteredExercises, new Predicate<Exercise>() {
                public boolean apply(Exercise exercise) {
                    return exercise.getExerciseId().intValue() == id.intValue();
                }
            });

            int position = this.filteredExercises.indexOf(deselectExercise);
            int sectionNum = this.getSectionIndex(position);
            int rowNum = this.getRowIndex(position);

            Map<String, Object> row = (Map<String, Object>) ((List) this.sections.get(sectionNum).get("rows")).get(rowNum);
            // This mirrors selectExerciseWithId and changes only the row map's isSelected flag.
            row.put("isSelected", false);
        }
    }
}
