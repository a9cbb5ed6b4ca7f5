/*
 * Loads one user workout and everything needed to display it, then flattens the data into sections
 * for a sticky-header list. requestData starts two fetches: the workout and the workout favorites.
 * When the workout arrives, its exercise ids and owner id drive three more fetches: exercise
 * details, the owner's exercise history and the owner. Each response fills one field and asks for
 * a rebuild, and the rebuild does nothing until all five fields are set, so the order in which
 * responses land does not matter. saveWorkout posts the edited workout and rebuilds the sections
 * from the server's reply.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.exercises.ExerciseHistoryDataSourceLegacy;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Favorite;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.plans.PlanWorkoutInstructionsCellView;
import com.jallafen.android.common.views.workouts.UserWorkoutBlockExerciseHeaderView;
import com.jallafen.android.common.views.workouts.UserWorkoutBlockExerciseSetCellView;
import com.jallafen.android.common.views.workouts.UserWorkoutBlockExerciseSummaryCellView;
import com.jallafen.android.common.views.workouts.UserWorkoutFavoriteCellView;
import com.jallafen.android.common.views.workouts.UserWorkoutMoodCellView;
import com.jallafen.android.common.views.workouts.UserWorkoutNotesCellView;
import com.jallafen.android.common.views.workouts.UserWorkoutScoringCellView;
import com.jallafen.android.common.views.workouts.UserWorkoutStatsCellView;
import com.fuzz.android.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Workout Data source Adapter.
 */

public class UserWorkoutDataSourceLegacy
        extends LegacyScreenDataSourceAdapter
        implements StickyListHeadersAdapter, LegacyScreenDataSourceAdapter.SelectionDelegate {

    /**
     * Request flags, each a distinct power of two, so they do not overlap if held together as
     * bits; each one guards against starting its fetch twice and records that fetch's loaded or
     * failed state.
     */
    private static final int REQUEST_USER_WORKOUT = 1;
    private static final int REQUEST_EXERCISES = 2;
    private static final int REQUEST_USER_WORKOUT_BLOCK_EXERCISES = 4;
    private static final int REQUEST_USER = 8;
    private static final int REQUEST_FAVORITES = 16;

    // incoming params
    private Long userWorkoutId;

    // state
    private UserWorkout userWorkout;
    /**
     * Exercise details keyed by exercise id; an empty map, not null, when the workout has no
     * exercises, so canShowData can still pass.
     */
    private Map<Long, Exercise> exercises;
    /**
     * The owner's past block exercises keyed by exercise id; when several entries share an id, the
     * one processed last replaces the others.
     */
    private Map<Long, UserWorkoutBlockExercise> exerciseHistory;
    private User user;
    /**
     * Workout favorites keyed by the id of the favorited item, so a lookup by userWorkoutId tells
     * whether this workout is a favorite.
     */
    private Map<Long, Favorite> favorites;

    /**
     * Copied into the mood row on every rebuild; set through updateMoodSelection and reset to
     * false after a successful save.
     */
    private boolean moodSelectionDisabled = false;

    /**
     * The workout id passed in here is used for the first fetch, the update call in saveWorkout
     * and the favorite lookup.
     */
    public UserWorkoutDataSourceLegacy(Context context, ScreenDataSourceDelegate screenDataSourceDelegate, SelectionDelegate selectionDelegate, Long userWorkoutId) {
        super(context, screenDataSourceDelegate, selectionDelegate);

        this.userWorkoutId = userWorkoutId;
        Runnable refreshAction = new Runnable() {

            public void run() {
                requestData();
            }

        };

        // new Handler() binds to the looper of the constructing thread, so the first fetch starts
        // on a later pass of that looper, 10 ms on, after the constructor has returned.
        new Handler().postDelayed(refreshAction, 10);
    }

    public UserWorkout getUserWorkout() {
        return this.userWorkout;
    }

    public Map<Long, Favorite> getFavorites() {
        return favorites;
    }

    public User getUser() {
        return user;
    }

    /**
     * Manually update workout and rebuild the view model.
     */
    public void setUserWorkout(UserWorkout userWorkout) {
        // Only the workout is replaced; exercises, history, user and favorites are not refetched,
        // so header rows for exercises missing from the current map get a null exercise.
        this.userWorkout = userWorkout;
        generateViewModel();
    }

    /**
     * Only the two fetches with no dependencies start here; the other three start from
     * processUserWorkoutResponse once the workout is known.
     */
    @Override
    public void requestData() {
        requestUserWorkout();
        requestFavorites();
    }

    private void requestUserWorkout() {
        // The loaded and failed flags are cleared before the call, so a refresh never shows the
        // result of an earlier attempt.
        if (isLoading(REQUEST_USER_WORKOUT)) return;
        setLoading(REQUEST_USER_WORKOUT);
        clearLoaded(REQUEST_USER_WORKOUT);
        clearFailed(REQUEST_USER_WORKOUT);

        notifyDelegateRequestStarted("userWorkout");

        Map<String,Object> params = new HashMap<String,Object>();
        params.put("all_fields", true);
        // all_fields asks for the full workout, which is the same parameter apiParamsWorkout
        // builds.
        UserWorkout.show(userWorkoutId, params, Api.HTTPCachePolicy.PriorityCache)
                .done(new DoneCallback() {

                    public void onDone(Object result) {
                        clearLoading(REQUEST_USER_WORKOUT);
                        setLoaded(REQUEST_USER_WORKOUT);

                        Api.ApiResponse apiResponse = (Api.ApiResponse)result;
                        // Processing happens before the data-updated notice and also launches the
                        // dependent fetches.
                        processUserWorkoutResponse((UserWorkout) apiResponse.getResult());

                        notifyDelegateDataUpdated("userWorkout");
                    }

                })
                .fail(new FailCallback() {

                    public void onFail(Object result) {
                        setFailed(REQUEST_USER_WORKOUT);
                    }

                })
                .always(new AlwaysCallback() {

                    // Runs after done or fail, so loading is cleared and the delegate is told the
                    // request resolved whatever the outcome.
                    public void onAlways(Promise.State state, Object result, Object rejected) {
                        clearLoading(REQUEST_USER_WORKOUT);
                        notifyDelegateRequestResolved("userWorkout");
                    }

                });
    }

    @SuppressWarnings("unchecked")
    private void requestExercises(List<Long> exerciseIds) {
        if (isLoading(REQUEST_EXERCISES)) return;
        // With no ids an empty map is stored at once, before any loading flag is set, so no
        // started or resolved notice is sent for this case.
        if (exerciseIds.size() < 1) {
            processExercisesResponse(null);
            return;
        }
        List<Promise> promises = new ArrayList<Promise>();
        for (Long exerciseId : exerciseIds) {
            // One promise per exercise id; DefaultDeferredManager.when combines them, and the
            // combined promise fails if any single fetch fails.
            promises.add(Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR));
        }

        setLoading(REQUEST_EXERCISES);
        clearLoaded(REQUEST_EXERCISES);
        clearFailed(REQUEST_EXERCISES);

        notifyDelegateRequestStarted("exercises");

        new DefaultDeferredManager()
                .when(promises.toArray(new Promise[promises.size()]))
                .done(new DoneCallback<MultipleResults>() {

                    @SuppressWarnings("unchecked")
                    public void onDone(MultipleResults results) {
                        List<Exercise> exercises = new ArrayList<Exercise>();
                        // Each OneResult wraps one ApiResponse whose result is a single Exercise.
                        for (OneResult or : results) {
                            Api.ApiResponse apiResponse = (Api.ApiResponse)or.getResult();
                            exercises.add((Exercise) apiResponse.getResult());
                        }

                        clearLoading(REQUEST_EXERCISES);
                        setLoaded(REQUEST_EXERCISES);

                        processExercisesResponse(exercises);

                        notifyDelegateDataUpdated("exercises");
                    }

                })
                .fail(new FailCallback() {

                    public void onFail(Object result) {
                        setFailed(REQUEST_EXERCISES);
                    }

                })
                .always(new AlwaysCallback() {

                    public void onAlways(Promise.State state, Object result, Object rejected) {
                        clearLoading(REQUEST_EXERCISES);
                        notifyDelegateRequestResolved("exercises");
                    }

                });
    }

    @SuppressWarnings("unchecked")
    private void requestUserWorkoutBlockExercises(List<Long> exerciseIds) {
        if (isLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES)) return;
        if (exerciseIds.size() < 1) {
            processUserWorkoutBlockExercisesResponse(null);
            return;
        }
        List<Promise> promises = new ArrayList<Promise>();
        for (Long exerciseId : exerciseIds) {
            // Builds the same history query that the exercise history screen uses, one per
            // exercise id.
            Map params = ExerciseHistoryDataSourceLegacy.apiParamsExerciseHistory(exerciseId);
            promises.add(UserWorkoutBlockExercise.index(userWorkout.getUserId(), (Map<String, Object>)params, Api.HTTPCachePolicy.XOR));
        }

        setLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
        clearLoaded(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
        clearFailed(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);

        notifyDelegateRequestStarted("userWorkoutBlockExercises");

        new DefaultDeferredManager()
                .when(promises.toArray(new Promise[promises.size()]))
                .done(new DoneCallback<MultipleResults>() {

                    @SuppressWarnings("unchecked")
                    public void onDone(MultipleResults results) {
                        List<UserWorkoutBlockExercise> exerciseHistory = new ArrayList<UserWorkoutBlockExercise>();
                        for (OneResult or : results) {
                            Api.ApiResponse apiResponse = (Api.ApiResponse)or.getResult();
                            // Each response is a list, and all lists are joined into one before
                            // being keyed by exercise id.
                            List<UserWorkoutBlockExercise> items = (List<UserWorkoutBlockExercise>) apiResponse.getResult();
                            exerciseHistory.addAll(items);
                        }

                        clearLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
                        setLoaded(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);

                        processUserWorkoutBlockExercisesResponse(exerciseHistory);

                        notifyDelegateDataUpdated("userWorkoutBlockExercises");
                    }

                })
                .fail(new FailCallback() {

                    public void onFail(Object result) {
                        setFailed(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
                    }

                })
                .always(new AlwaysCallback() {

                    public void onAlways(Promise.State state, Object result, Object rejected) {
                        clearLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
                        notifyDelegateRequestResolved("userWorkoutBlockExercises");
                    }

                });
    }

    /**
     * Needs userWorkout already set, since the owner id comes from it.
     */
    private void requestUser() {
        if (isLoading(REQUEST_USER)) return;
        setLoading(REQUEST_USER);
        clearLoaded(REQUEST_USER);
        clearFailed(REQUEST_USER);

        notifyDelegateRequestStarted("user");

        User.show(userWorkout.getUserId(), null, Api.HTTPCachePolicy.XOR)
                .done(new DoneCallback() {

                    public void onDone(Object result) {
                        // Unlike the other done callbacks, loading is not cleared here; the always
                        // callback clears it.
                        setLoaded(REQUEST_USER);

                        Api.ApiResponse apiResponse = (Api.ApiResponse)result;
                        processUserResponse((User) apiResponse.getResult());

                        notifyDelegateDataUpdated("user");
                    }

                })
                .fail(new FailCallback() {

                    public void onFail(Object result) {
                        setFailed(REQUEST_USER);
                    }

                })
                .always(new AlwaysCallback() {

                    public void onAlways(Promise.State state, Object result, Object rejected) {
                        clearLoading(REQUEST_USER);
                        notifyDelegateRequestResolved("user");
                    }

                });
    }

    private void requestFavorites() {
        if (isLoading(REQUEST_FAVORITES)) return;
        setLoading(REQUEST_FAVORITES);
        clearLoaded(REQUEST_FAVORITES);
        clearFailed(REQUEST_FAVORITES);

        notifyDelegateRequestStarted("favorites");

        Map<String,Object> params = new HashMap<String,Object>();
        // Only favorites of type workout are asked for, with fetch_all set so the whole list comes
        // back.
        params.put("type", "workout");
        params.put("fetch_all", true);
        Favorite.index(params, Api.HTTPCachePolicy.PriorityCache)
                .done(new DoneCallback() {

                    @SuppressWarnings("unchecked")
                    public void onDone(Object result) {
                        clearLoading(REQUEST_FAVORITES);
                        setLoaded(REQUEST_FAVORITES);

                        Api.ApiResponse apiResponse = (Api.ApiResponse)result;
                        List<Favorite> favorites = (List<Favorite>) apiResponse.getResult();
                        processFavoritesResponse(favorites);

                        notifyDelegateDataUpdated("favorites");
                    }

                })
                .fail(new FailCallback() {

                    public void onFail(Object result) {
                        setFailed(REQUEST_FAVORITES);
                    }

                })
                .always(new AlwaysCallback() {

                    public void onAlways(Promise.State state, Object result, Object rejected) {
                        clearLoading(REQUEST_FAVORITES);
                        notifyDelegateRequestResolved("favorites");
                    }

                });
    }

    /**
     * The field must be set before the dependent fetches start, because
     * requestUserWorkoutBlockExercises and requestUser read the owner id from it.
     */
    private void processUserWorkoutResponse(UserWorkout userWorkout) {
        this.userWorkout = userWorkout;

        requestExercises(userWorkout.allExerciseIds());
        requestUserWorkoutBlockExercises(this.userWorkout.allExerciseIds());
        requestUser();
    }

    private void processExercisesResponse(List<Exercise> results) {
        // A fresh map replaces the old one, so exercises no longer in the workout drop out on a
        // refresh.
        exercises = new HashMap<Long, Exercise>();
        if (results != null) {
            for (Exercise e : results) {
                exercises.put(e.getExerciseId(), e);
            }
        }

        generateViewModel();
    }

    private void processUserWorkoutBlockExercisesResponse(List<UserWorkoutBlockExercise> results) {
        exerciseHistory = new HashMap<Long, UserWorkoutBlockExercise>();
        if (results != null) {
            for (UserWorkoutBlockExercise blockExercise : results) {
                // Keying by exercise id keeps one entry per exercise; with two entries for
                // exercise 7, the one later in the joined list is kept.
                exerciseHistory.put(blockExercise.getExerciseId(), blockExercise);
            }
        }

        generateViewModel();
    }

    private void processUserResponse(User user) {
        this.user = user;

        generateViewModel();
    }

    private void processFavoritesResponse(List<Favorite> results) {
        favorites = new HashMap<Long, Favorite>();
        // Keyed by the favorited item's id, which for workout favorites is the workout id checked
        // in the rebuild.
        for (Favorite f : results) {
            favorites.put(f.getFavoriteableId(), f);
        }

        generateViewModel();
    }

    /**
     * Builds sections in a fixed order: mood, favorite, stats, instructions and scoring when they
     * apply, one section per block exercise, then notes. Each section is a map with a rows list
     * and, for exercise sections, a header map.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void generateViewModelDebounced() {
        // Until all five fields are filled the previous sections stay untouched.
        if (!canShowData()) {
            return;
        }

        sections = new ArrayList<>();

        // mood selection
        sections.add(new HashMap<String, Object>() {{
            put("rows", new ArrayList<Object>() {{
                add(new HashMap<String, Object>() {{
                    put("type", UserWorkoutMoodCellView.class);
                    put("userWorkout", userWorkout);
                    put("moodSelectionDisabled", moodSelectionDisabled);
                }});
            }});
        }});

        // favorite button
        final boolean isFavorite = getFavorites().get(userWorkoutId) != null;
        sections.add(new HashMap<String, Object>() {{
            put("rows", new ArrayList<Object>() {{
                add(new HashMap<String, Object>() {{
                    put("type", UserWorkoutFavoriteCellView.class);
                    put("isFavorite", isFavorite);
                }});
            }});
        }});

        // stats
        String entryType = userWorkout.getEntryType();
        // Stats appear only for entry types block or no_block and only when settings do not hide
        // all stats; a null entry type hides them.
        Boolean showStats = entryType != null && (entryType.equals("block") || entryType.equals("no_block")) && !Settings.getInstance().hideAllStats();
        if (showStats) {
            final List rows = new ArrayList();
            sections.add(new HashMap<String, Object>() {{
                put("rows", rows);
            }});
            rows.add(new HashMap<String, Object>() {{
                put("type", UserWorkoutStatsCellView.class);
                put("userWorkout", userWorkout);
            }});
        }

        // instructions
        if (StringUtils.stringNotNullOrEmpty(userWorkout.getInstructions())) {
            // Instructions can be toggled for any entry type but text, including a null type,
            // since "text".equals(null) is false.
            final Boolean canToggle = !"text".equals(userWorkout.getEntryType());
            final List rows = new ArrayList();
            sections.add(new HashMap<String, Object>() {{
                put("rows", rows);
            }});
            // The index is read after this section was added, so it is this section's own
            // position; after mood, favorite and stats it is 3, giving "3:0".
            final String indexPath = (sections.size() - 1) + ":0";
            rows.add(new HashMap<String, Object>() {{
                put("type", PlanWorkoutInstructionsCellView.class);
                put("instructions", userWorkout.getInstructions());
                put("indexPath", indexPath);
                put("canToggle", canToggle);
            }});
        }

        // scoring
        if (UserWorkoutScoringCellView.shouldShow(userWorkout, showStats)) {
            final List rows = new ArrayList();
            sections.add(new HashMap<String, Object>() {{
                put("rows", rows);
            }});
            rows.add(new HashMap<String, Object>() {{
                put("type", UserWorkoutScoringCellView.class);
                put("userWorkout", userWorkout);
            }});
        }

        // exercises
        for (int i = 0; i < this.userWorkout.getBlocks().size(); i++) {
            final UserWorkoutBlock block = this.userWorkout.getBlocks().get(i);
            for (int j = 0; j < block.getExercises().size(); j++) {
                final UserWorkoutBlockExercise blockExercise = block.getExercises().get(j);
                final List rows = new ArrayList();
                // True for every exercise in the first block, not just the first exercise.
                final Boolean isFirstBlock = i == 0;
                final Map<String, Object> header = new HashMap<String, Object>() {{
                    put("type", UserWorkoutBlockExerciseHeaderView.class);
                    put("expanded", true);
                    put("userWorkoutBlock", block);
                    put("userWorkoutBlockExercise", blockExercise);
                    // Null when no exercise with this id is in the map.
                    put("exercise", exercises.get(blockExercise.getExerciseId()));
                    put("workoutHasSpecialBlocks", userWorkout.getHasSpecialBlocks());
                    put("isFirstBlock", isFirstBlock);
                    put("tap", new HashMap<String, Object>() {{
                        put("action", "toggle");
                        put("type", "section");
                        // Evaluated when the header map is built, before the section is added, so
                        // it equals the index the section is about to get; with 5 sections already
                        // present the value is "5", the index toggleSectionVisibility receives.
                        put("value", "" + sections.size());
                    }});
                }};
                sections.add(new HashMap<String, Object>() {{
                    put("header", header);
                    put("rows", rows);
                }});

                for (int k = 0; k < blockExercise.getSets().size(); k++) {
                    final UserWorkoutBlockExerciseSet set = blockExercise.getSets().get(k);
                    // Every set but the last gets a separator; with 3 sets, k 0 and 1 show one and
                    // k 2 does not.
                    final Boolean shouldShowSeparator = k < blockExercise.getSets().size() - 1;
                    Map<String, Object> item = new HashMap<String, Object>() {{
                        put("type", UserWorkoutBlockExerciseSetCellView.class);
                        put("userWorkoutBlock", block);
                        put("userWorkoutBlockExerciseSet", set);
                        put("shouldShowSeparator", shouldShowSeparator);
                    }};
                    rows.add(item);
                }

                // The summary row always follows the sets, so an exercise with no sets still has
                // one row.
                Map<String, Object> item = new HashMap<String,Object>() {{
                    put("type", UserWorkoutBlockExerciseSummaryCellView.class);
                    put("userWorkoutBlock", block);
                    put("userWorkoutBlockExercise", blockExercise);
                }};
                rows.add(item);
            }
        }

        // Notes get a section only when they are non-null and non-empty.
        if (this.userWorkout.getNotes() != null && this.userWorkout.getNotes().length() > 0) {
            final List rows = new ArrayList();
            sections.add(new HashMap<String, Object>() {{
                put("rows", rows);
            }});
            rows.add(new HashMap<String, Object>() {{
                put("type", UserWorkoutNotesCellView.class);
                put("userWorkout", userWorkout);
            }});
        }

        // The list refreshes once, after the whole section list is in place.
        this.notifyDataSetChanged();
    }

    /**
     * Exercises and history count as loaded even when empty, so a workout without exercises can
     * still be shown.
     */
    @Override
    public Boolean canShowData() {
        return this.userWorkout != null
                && this.exercises != null
                && this.exerciseHistory != null
                && this.user != null
                && this.favorites != null;
    }

    /**
     * The new flag takes effect through a full rebuild, then the visible rows are redrawn.
     */
    public void updateMoodSelection(StickyListHeadersListView listView, Boolean selectionDisabled) {
        this.moodSelectionDisabled = selectionDisabled;
        generateViewModel();
        refreshVisible(listView);
    }

    /**
     * The favorites map is not changed here; the rebuild reads whatever the map returned by
     * getFavorites now holds, which is the field itself, not a copy.
     */
    public void updateFavoriteCellUi(StickyListHeadersListView listView) {
        generateViewModel();
        refreshVisible(listView);
    }

    /**
     * sectionId is a position in sections, as stored in a header's tap value.
     */
    @SuppressWarnings("unchecked")
    public void toggleSectionVisibility(Long sectionId) {
        Map<String, Object> rowOrHeader = (Map<String, Object>) sections.get(sectionId.intValue()).get("header");
        // Class objects are unique per class loader, so comparing by reference picks out exercise
        // headers.
        if (rowOrHeader.get("type") != UserWorkoutBlockExerciseHeaderView.class) {
            return;
        }
        // The header map is changed in place, so the next full rebuild creates new headers and
        // resets every section to expanded.
        rowOrHeader.put("expanded", !(Boolean)rowOrHeader.get("expanded"));
        notifyDataSetChanged();
    }

    public Promise saveWorkout() {
        // The form is built from the current workout together with the loaded exercises and
        // history.
        UserWorkoutFormObject workoutForm = new UserWorkoutFormObject(userWorkout, new ArrayList<Exercise>(exercises.values()), exerciseHistory);
        JSONObject params = new JSONObject();
        // SerializationUtils.clone makes a deep copy through Java serialization, so toJson works
        // on a copy rather than on the form built from the live models.
        params.put("workout", SerializationUtils.<UserWorkoutFormObject>clone(workoutForm).toJson());
        Log.i("ScreenDataSourceAdapter", "params: " + params);
        // The returned promise lets callers attach their own callbacks besides the rebuild below.
        return UserWorkout.update(userWorkoutId, params).done(new DoneCallback() {

            public void onDone(Object result) {
                UserWorkout updatedWorkout = (UserWorkout) ((Api.ApiResponse)result).getResult();
                // Mood selection is enabled again before the rebuild, so the new mood row is built
                // with it enabled.
                moodSelectionDisabled = false;
                setUserWorkout(updatedWorkout);
            }

        });
    }

    /**
     * Returns a new map on each call holding the same all_fields flag that requestUserWorkout
     * sends.
     */
    public static Map<String,Object> apiParamsWorkout() {
        return new HashMap<String,Object>() {{
            put("all_fields", true);
        }};
    }

}
