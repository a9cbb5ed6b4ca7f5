/*
 * Loads what the workout logging screen needs and turns it into sections of row maps for a
 * sticky-header list. requestData starts two chains at once: favorites, and the user, whose
 * response leads to a plan workout or a user workout, then per-exercise history, then exercise
 * details, and finally a UserWorkoutFormObject. generateViewModel reads user, favorites and
 * workoutForm and rebuilds sections only once all three are set and nothing is loading. The public
 * edit methods change workoutForm or the exercise maps and then rebuild the sections. Static
 * helpers keep an in-progress form and a flag outside any single instance.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.fragments.exercises.ExerciseHistoryDataSourceLegacy;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Favorite;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.StaticPrefs;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.log.LogWorkoutExerciseCellView;
import com.jallafen.android.common.views.log.LogWorkoutLogCellView;
import com.jallafen.android.common.views.plans.PlanWorkoutInstructionsCellView;
import com.jallafen.android.common.views.plans.PlanWorkoutScoringCellView;
import com.jallafen.android.common.views.workouts.LogWorkoutBlockHeaderView;
import com.fuzz.android.util.StringUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.time.LocalDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

public class LogWorkoutDataSource extends LegacyScreenDataSourceAdapter implements StickyListHeadersAdapter, LegacyScreenDataSourceAdapter.SelectionDelegate {
    /**
     * Tells the first constructor whether its objectId is a plan workout id or a user workout id.
     */
    public static enum ObjectType { USER_WORKOUT, PLAN_WORKOUT }

    /**
     * Keys passed to the base class's loading, loaded and failed bookkeeping. Each request kind
     * has its own distinct power of two, so no two kinds share a key.
     */
    private static final int REQUEST_USER = 1;
    private static final int REQUEST_PLAN_WORKOUT = 2;
    private static final int REQUEST_USER_WORKOUT = 4;
    private static final int REQUEST_USER_WORKOUT_BLOCK_EXERCISES = 8;
    private static final int REQUEST_EXERCISES = 16;
    private static final int REQUEST_FAVORITES = 32;

    protected User user;

    protected Long userId;
    protected Long planWorkoutId;
    protected Long userWorkoutId;
    protected LocalDate date;
    protected Plan plan;

    /**
     * Exercise details keyed by exercise id. processExercisesResponse replaces the map,
     * addExercises adds to it, and rows and replacement forms read from it.
     */
    private Map<Long, Exercise> exercises;
    /**
     * Favorites keyed by favoriteable id. It stays null until the favorites request succeeds, and
     * canShowData waits for it.
     */
    private Map<Long, Favorite> favorites;

    private UserWorkout userWorkout;
    /**
     * Latest history entry per exercise id, passed to the forms so they can build on past sets. It
     * is rebuilt on each history response and added to by addExercises.
     */
    private Map<Long, UserWorkoutBlockExercise> exerciseHistory;

    protected PlanWorkout planWorkout;
    protected UserWorkoutFormObject workoutForm;

    /**
     * Starts from a plan workout or a user workout id. When objectType is null nothing is
     * scheduled, so the screen never loads.
     */
    public LogWorkoutDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate,
                                SelectionDelegate selectionDelegate, Long userId, LocalDate date,
                                Long objectId, ObjectType objectType) {
        super(context, dataSourceDelegate, selectionDelegate);

        this.userId = userId;
        this.date = date;

        this.exercises = new HashMap<>();

        // Only one of planWorkoutId and userWorkoutId is set here, and processUserResponse picks
        // the next request from whichever is non-null.
        if (objectType == ObjectType.PLAN_WORKOUT) {
            planWorkoutId = objectId;

            Runnable requestTask = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };

            // The request runs on the constructing thread's looper after the constructor has
            // returned, about 10 ms later, rather than inside the constructor.
            new Handler().postDelayed(requestTask, 10);
        } else if (objectType == ObjectType.USER_WORKOUT) {
            userWorkoutId = objectId;

            Runnable requestTask = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };

            new Handler().postDelayed(requestTask, 10);
        }
    }

    /**
     * Starts from an existing form. The user id comes from the form, and no plan or user workout
     * id is set, so processUserResponse loads the plan workout only when the form names one.
     */
    public LogWorkoutDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate,
                                SelectionDelegate selectionDelegate, final UserWorkoutFormObject workoutForm) {
        super(context, dataSourceDelegate, selectionDelegate);

        userId = workoutForm.getUserId();

        this.workoutForm = workoutForm;
        this.exercises = new HashMap<>();

        Runnable requestTask = new Runnable() {
            @Override
            public void run() {
                requestData();
            }
        };

        new Handler().postDelayed(requestTask, 10);
    }

    public Map<Long, Exercise> getExercises() {
        return exercises;
    }

    public Map<Long, Favorite> getFavorites() {
        return favorites;
    }

    /**
     * The favorites chain and the user chain run in parallel, and generateViewModel is reached
     * from both. It stays a no-op until both have delivered.
     */
    @Override
    public void requestData() {
        requestUser();
        requestFavorites();
    }

    private void requestUser() {
        // Returns at once if a user request is already in flight, so repeated calls don't start
        // duplicate chains. Clearing loaded and failed resets the state left by the previous
        // attempt.
        if (isLoading(REQUEST_USER)) return;

        setLoading(REQUEST_USER);
        clearLoaded(REQUEST_USER);
        clearFailed(REQUEST_USER);

        notifyDelegateRequestStarted("user");

        User.show(userId, null, Api.HTTPCachePolicy.XOR)
        .done(new DoneCallback<Api.ApiResponse>() {
            @Override
            public void onDone(Api.ApiResponse api) {
                // The done callback runs before the always callback, so the next requests that
                // processUserResponse starts are issued while this request is still marked
                // loading.
                setLoaded(REQUEST_USER);

                processUserResponse((User) api.getResult());

                notifyDelegateDataUpdated("user");
            }
        })
        .fail(new FailCallback() {
            @Override
            public void onFail(Object rejection) {
                setFailed(REQUEST_USER);
            }
        })
        .always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                // Runs on both success and failure, so the loading flag is always cleared and the
                // delegate always hears that the request ended.
                clearLoading(REQUEST_USER);

                notifyDelegateRequestResolved("user");
            }
        });
    }

    private void requestFavorites() {
        // Asks for every exercise favorite in one call ("fetch_all"), not a single page.
        if (isLoading(REQUEST_FAVORITES)) return;

        setLoading(REQUEST_FAVORITES);
        clearLoaded(REQUEST_FAVORITES);
        clearFailed(REQUEST_FAVORITES);
        notifyDelegateRequestStarted("favorites");

        Map<String, Object> params = new HashMap<>();
        params.put("type", "exercise");
        params.put("fetch_all", true);
        Api.HTTPCachePolicy cpolicy = Api.HTTPCachePolicy.PriorityCache;

        Favorite.index(params, cpolicy)
        .done(new DoneCallback<Api.ApiResponse>() {
            @Override
            public void onDone(Api.ApiResponse api) {
                // Cleared here, before processing, so the generateViewModel call inside
                // processFavoritesResponse does not see this request as still loading. The always
                // callback clears it again.
                clearLoading(REQUEST_FAVORITES);
                setLoaded(REQUEST_FAVORITES);

                List<Favorite> items = (List<Favorite>) api.getResult();

                processFavoritesResponse(items);

                notifyDelegateDataUpdated("favorites");
            }
        })
        .fail(new FailCallback() {
            @Override
            public void onFail(Object rejection) {
                setFailed(REQUEST_FAVORITES);
            }
        })
        .always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                clearLoading(REQUEST_FAVORITES);

                notifyDelegateRequestResolved("favorites");
            }
        });
    }

    /**
     * Sets plan in the background without loading flags or delegate notices. A failure leaves plan
     * as it was. Workouts are excluded from the response.
     */
    private void requestPlan(Long planId) {
        Map<String, Object> params = new HashMap<>();
        params.put("exclude_workouts", true);

        Plan.show(planId, params, Api.HTTPCachePolicy.PriorityFresh)
        .done(new DoneCallback<Api.ApiResponse>() {
            @Override
            public void onDone(Api.ApiResponse api) {
                plan = (Plan) api.getResult();
            }
        })
        .fail(new FailCallback() {
            @Override
            public void onFail(Object rejection) {

            }
        });
    }

    /**
     * Takes the id as a parameter because it can come from the constructor, the form or a user
     * workout. While one plan workout request is in flight, a second call is dropped.
     */
    private void requestPlanWorkout(Long planWorkoutId) {
        if (isLoading(REQUEST_PLAN_WORKOUT)) return;

        setLoading(REQUEST_PLAN_WORKOUT);
        clearLoaded(REQUEST_PLAN_WORKOUT);
        clearFailed(REQUEST_PLAN_WORKOUT);

        notifyDelegateRequestStarted("planWorkout");

        PlanWorkout.show(planWorkoutId, null, Api.HTTPCachePolicy.PriorityCache)
        .done(new DoneCallback<Api.ApiResponse>() {
            @Override
            public void onDone(Api.ApiResponse api) {
                // Cleared before processing for the same reason as in requestFavorites: processing
                // can lead to generateViewModel further down the chain.
                clearLoading(REQUEST_PLAN_WORKOUT);
                setLoaded(REQUEST_PLAN_WORKOUT);

                PlanWorkout item = (PlanWorkout) api.getResult();

                processPlanWorkoutResponse(item);

                notifyDelegateDataUpdated("planWorkout");
            }
        })
        .fail(new FailCallback() {
            @Override
            public void onFail(Object rejection) {
                setFailed(REQUEST_PLAN_WORKOUT);
            }
        })
        .always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                clearLoading(REQUEST_PLAN_WORKOUT);

                notifyDelegateRequestResolved("planWorkout");
            }
        });
    }

    /**
     * Asks for the full record ("all_fields") of the constructor's user workout.
     * processUserWorkoutResponse then fans out to the linked plan workout and to history.
     */
    private void requestUserWorkout() {
        if (isLoading(REQUEST_USER_WORKOUT)) return;

        setLoading(REQUEST_USER_WORKOUT);
        clearLoaded(REQUEST_USER_WORKOUT);
        clearFailed(REQUEST_USER_WORKOUT);

        notifyDelegateRequestStarted("userWorkout");

        Map<String, Object> params = new HashMap<>();
        params.put("all_fields", true);
        Api.HTTPCachePolicy cpolicy = Api.HTTPCachePolicy.PriorityCache;

        UserWorkout.show(userWorkoutId, params, cpolicy)
        .done(new DoneCallback<Api.ApiResponse>() {
            @Override
            public void onDone(Api.ApiResponse api) {
                clearLoading(REQUEST_USER_WORKOUT);
                setLoaded(REQUEST_USER_WORKOUT);

                processUserWorkoutResponse((UserWorkout) api.getResult());

                notifyDelegateDataUpdated("userWorkout");
            }
        })
        .fail(new FailCallback() {
            @Override
            public void onFail(Object rejection) {
                setFailed(REQUEST_USER_WORKOUT);
            }
        })
        .always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                clearLoading(REQUEST_USER_WORKOUT);

                notifyDelegateRequestResolved("userWorkout");
            }
        });
    }

    /**
     * While a history batch is in flight, a second call returns without reaching requestExercises.
     * An empty id list skips the network and goes straight on with null items, so the chain still
     * reaches the form-building step.
     */
    private void requestUserWorkoutBlockExercises(final List<Long> exerciseIds) {
        if (isLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES)) return;

        if (exerciseIds.size() < 1) {
            processUserWorkoutBlockExercisesResponse(exerciseIds, null);
            return;
        }

        List<Promise<Api.ApiResponse, Throwable, Void>> requests = new ArrayList<>();

        // One history request per exercise, with the same params the exercise history screen uses.
        // For ids [5, 9] two requests are issued.
        for (Long exerciseId : exerciseIds) {
            Map<String, Object> params = ExerciseHistoryDataSourceLegacy.apiParamsExerciseHistory(exerciseId);
            Api.HTTPCachePolicy cpolicy = Api.HTTPCachePolicy.XOR;

            requests.add(UserWorkoutBlockExercise.index(userId, params, cpolicy));
        }

        setLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
        clearLoaded(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
        clearFailed(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);

        notifyDelegateRequestStarted("userWorkoutBlockExercises");

        // The combined promise resolves only when every request resolves and rejects as soon as
        // any one rejects. On rejection no history is stored and requestExercises is not called.
        new DefaultDeferredManager()
        .when(requests.toArray(new Promise[requests.size()]))
        .done(new DoneCallback<MultipleResults>() {
            @Override
            public void onDone(MultipleResults multipleResults) {
                List<UserWorkoutBlockExercise> items = new ArrayList<>();

                // Results come in request order, and every returned list is appended into one flat
                // list. processUserWorkoutBlockExercisesResponse then keys it by exercise id.
                for (OneResult r : multipleResults) {
                    Api.ApiResponse api = (Api.ApiResponse) r.getResult();

                    items.addAll((List<UserWorkoutBlockExercise>) api.getResult());
                }

                clearLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
                setLoaded(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);

                processUserWorkoutBlockExercisesResponse(exerciseIds, items);

                notifyDelegateDataUpdated("userWorkoutBlockExercises");
            }
        })
        .fail(new FailCallback() {
            @Override
            public void onFail(Object rejection) {
                setFailed(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
            }
        })
        .always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                clearLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);

                notifyDelegateRequestResolved("userWorkoutBlockExercises");
            }
        });
    }

    /**
     * Fetches details for each exercise id in parallel. An empty list goes straight to
     * processExercisesResponse(null), so the form is still built.
     */
    private void requestExercises(List<Long> exerciseIds) {
        if (isLoading(REQUEST_EXERCISES)) return;

        if (exerciseIds.size() < 1) {
            processExercisesResponse(null);
            return;
        }

        List<Promise<Api.ApiResponse, Throwable, Void>> requests = new ArrayList<>();
        for (Long exerciseId : exerciseIds) {
            requests.add(Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR));
        }

        setLoading(REQUEST_EXERCISES);
        clearLoaded(REQUEST_EXERCISES);
        clearFailed(REQUEST_EXERCISES);

        notifyDelegateRequestStarted("exercises");

        new DefaultDeferredManager()
        .when(requests.toArray(new Promise[requests.size()]))
        .done(new DoneCallback<MultipleResults>() {
            @Override
            public void onDone(MultipleResults multipleResults) {
                // Processing builds the form and the view model. Any exception there is caught and
                // logged to Logcat and Crashlytics instead of escaping the callback. In that case
                // the request may already be marked loaded while the data-updated notice is never
                // sent.
                try {
                    List<Exercise> items = new ArrayList<>();

                    for (OneResult r : multipleResults) {
                        Api.ApiResponse api = (Api.ApiResponse) r.getResult();

                        // Each result is a single Exercise, in the same order as exerciseIds.
                        items.add((Exercise) api.getResult());
                    }

                    clearLoading(REQUEST_EXERCISES);
                    setLoaded(REQUEST_EXERCISES);

                    processExercisesResponse(items);

                    notifyDelegateDataUpdated("exercises");
                } catch (Exception e) {
                    String stackTrace = Log.getStackTraceString(e);
                    Log.e("ScreenDataSourceAdapter", e.getMessage());
                    Log.e("ScreenDataSourceAdapter", stackTrace);
                    FirebaseCrashlytics.getInstance().log("" + e.getMessage());
                    FirebaseCrashlytics.getInstance().log(stackTrace);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        })
        .fail(new FailCallback() {
            @Override
            public void onFail(Object rejection) {
                setFailed(REQUEST_EXERCISES);
            }
        })
        .always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                clearLoading(REQUEST_EXERCISES);

                notifyDelegateRequestResolved("exercises");
            }
        });
    }

    /**
     * Picks the next load: the constructor's plan workout id first, then its user workout id, then
     * the plan workout named by a form. With a form, history for the form's exercises is requested
     * as well. When the form also names a plan workout, the later history request from
     * processPlanWorkoutResponse is dropped if this one is still in flight.
     */
    private void processUserResponse(User item) {
        user = item;

        if (planWorkoutId != null) {
            requestPlanWorkout(planWorkoutId);
        } else if (userWorkoutId != null) {
            requestUserWorkout();
        } else if (workoutForm != null && workoutForm.getPlanWorkoutId() != null) {
            requestPlanWorkout(workoutForm.getPlanWorkoutId());
        }

        if (workoutForm != null) {
            requestUserWorkoutBlockExercises(workoutForm.allExerciseIds());
        }
    }

    private void processFavoritesResponse(List<Favorite> items) {
        // A new map replaces the old one. If two favorites share a favoriteable id, the later one
        // wins.
        favorites = new HashMap<>();

        for (Favorite item : items) {
            favorites.put(item.getFavoriteableId(), item);
        }

        generateViewModel();
    }

    private void processPlanWorkoutResponse(PlanWorkout item) {
        planWorkout = item;
        // Needs user to be set. That holds because plan workouts are only requested after the user
        // response has been stored.
        planWorkout.recalculateWeightNumbersForUser(user);

        // Merges plan and form exercise ids into one list with no duplicates, in HashSet order.
        // For example, plan {3, 7} and form {7, 8} give three ids: 3, 7 and 8.
        Set<Long> allExerciseIds = new HashSet<>(planWorkout.allExerciseIds());

        if (workoutForm != null) {
            allExerciseIds.addAll(workoutForm.allExerciseIds());
        }

        requestUserWorkoutBlockExercises(new ArrayList<Long>(allExerciseIds));

        requestPlan(planWorkout.getPlanId());
    }

    /**
     * userWorkout is set before anything else is requested, so processExercisesResponse takes a
     * user workout branch even if a linked plan workout arrives. The plan workout is still loaded
     * for instructions, scoring and plan exercise rows.
     */
    private void processUserWorkoutResponse(UserWorkout item) {
        userWorkout = item;

        if (userWorkout.getPlanWorkoutId() != null) {
            requestPlanWorkout(userWorkout.getPlanWorkoutId());
        }

        requestUserWorkoutBlockExercises(userWorkout.allExerciseIds());
    }

    private void processUserWorkoutBlockExercisesResponse(List<Long> allExerciseIds, List<UserWorkoutBlockExercise> allItems) {
        // Rebuilt on every batch. When several entries share an exercise id, the last one in the
        // flattened list wins.
        exerciseHistory = new HashMap<>();

        if (allItems != null) {
            for (UserWorkoutBlockExercise item : allItems) {
                exerciseHistory.put(item.getExerciseId(), item);
            }
        }

        // Exercise details are requested for the same ids used for history.
        requestExercises(allExerciseIds);
    }

    private void processExercisesResponse(List<Exercise> allItems) {
        // Replaced, not merged, so details added earlier by addExercises are dropped unless their
        // ids are in this batch.
        exercises = new HashMap<>();

        if (allItems != null) {
            for (Exercise item : allItems) {
                exercises.put(item.getExerciseId(), item);
            }
        }

        // The branches are checked in order. A loaded plan workout with no user workout and no
        // form becomes a new form for the constructor's user and date. A user workout together
        // with a date becomes a copy of that workout: reset, then given that date as workout date
        // and logged-at. A user workout without a date becomes a form of that workout as it is.
        // Otherwise an existing form is filled from the exercise map.
        if (planWorkout != null && userWorkout == null && workoutForm == null) {
            workoutForm = new UserWorkoutFormObject(planWorkout, allItems, exerciseHistory, userId, date);
        } else if (userWorkout != null && date != null) {
            workoutForm = new UserWorkoutFormObject(userWorkout, allItems, exerciseHistory);
            workoutForm.reset();
            workoutForm.setWorkoutDate(date);
            workoutForm.setLoggedAt(date);
        } else if (userWorkout != null) {
            workoutForm = new UserWorkoutFormObject(userWorkout, allItems, exerciseHistory);
        } else if (workoutForm != null) {
            workoutForm.fillExercises(exercises);
        }

        generateViewModel();
    }

    @Override
    public void generateViewModel() {
        // Does nothing until user, workoutForm and favorites are all set and no request is
        // loading. This is why several response handlers can call it safely.
        if (! canShowData()) return;

        this.sections = new ArrayList<>();

        // Sections can be toggled unless the plan workout's entry type is "text". Without a plan
        // workout they can always be toggled.
        final Boolean canToggle = planWorkout != null ? ! planWorkout.getEntryType().equals("text") : true;

        // -----------------------------------------------------------------------------------------

        // Plan Workout Instructions section
        if (planWorkout != null && StringUtils.stringNotNullOrEmpty(planWorkout.getInstructions())) {
            // Instruction rows carry an indexPath of "section:row". toggleInstructions splits it
            // to find the row again. This section is always first when present, so its path is
            // "0:0".
            final List<Map<String, Object>> rows = new ArrayList<>();

            Map<String, Object> instructionsSection = new HashMap<String, Object>() {{
                put("rows", rows);
            }};

            sections.add(instructionsSection);

            final String indexPath = (sections.size() - 1) + ":0";

            rows.add(new HashMap<String, Object>() {{
                put("type", PlanWorkoutInstructionsCellView.class);
                put("instructions", planWorkout.getInstructions());
                put("indexPath", indexPath);
                put("canToggle", canToggle);
            }});
        }

        // -----------------------------------------------------------------------------------------

        // Plan Workout Scoring section
        if (PlanWorkoutScoringCellView.shouldShow(planWorkout)) {
            // PlanWorkoutScoringCellView.shouldShow gets planWorkout even when it is null and
            // decides on its own whether a scoring section appears.
            final List<Map<String, Object>> rows = new ArrayList<>();

            Map<String, Object> section = new HashMap<String, Object>() {{
                put("rows", rows);
            }};

            sections.add(section);

            rows.add(new HashMap<String, Object>() {{
                put("type", PlanWorkoutScoringCellView.class);
                put("planWorkout", planWorkout);
            }});
        }

        // -----------------------------------------------------------------------------------------

        // Block sections
        Boolean anyExercises = false;
        // Each form block becomes one section tagged "block", holding a header row and then its
        // exercise rows. adapterPosition counts sections by that tag. With instructions and
        // scoring both shown, the first block's header path is "2:0".
        for (int blockIndex = 0; blockIndex < workoutForm.getBlocks().size(); blockIndex++) {
            final UserWorkoutBlockForm blockForm = workoutForm.getBlocks().get(blockIndex);

            final List<Map<String, Object>> rows = new ArrayList<>();

            Map<String, Object> blockSection = new HashMap<String, Object>() {{
                put("rows", rows);
                put("tag", "block");
            }};

            sections.add(blockSection);

            final String indexPath = (sections.size() - 1) + ":0";
            final Boolean isFirstBlock = blockIndex == 0;

            rows.add(new HashMap<String, Object>() {{
                put("type", LogWorkoutBlockHeaderView.class);
                put("workoutBlockForm", blockForm);
                put("indexPath", indexPath);
                put("isFirstBlock", isFirstBlock);
                put("canToggle", canToggle);
            }});

            if (blockForm.getExercises().size() >= 1) {
                // Block exercises
                for (int exerciseIndex = 0; exerciseIndex < blockForm.getExercises().size(); exerciseIndex++) {
                    // Set only when a block has at least one exercise, and it decides whether the
                    // Log button section is added.
                    anyExercises = true;
                    final UserWorkoutBlockExerciseForm exerciseForm = blockForm.getExercises().get(exerciseIndex);
                    // This is null when details for the exercise were never loaded, and the row
                    // receives that null.
                    final Exercise exercise = exercises.get(exerciseForm.getExerciseId());
                    // Tap and swipe actions carry "block:exercise" indexes within the form, not
                    // list section indexes. For example, "1:2" means the third exercise of the
                    // second block.
                    final String itemId = blockIndex + ":" + exerciseIndex;

                    // Links the row to the plan exercise it came from, or null when there is no
                    // plan workout.
                    final PlanWorkoutBlockExercise planExercise = this.planWorkout != null
                            ? this.planWorkout.exerciseWithId(exerciseForm.getPlanExerciseId()) : null;

                    rows.add(new HashMap<String, Object>() {{
                        put("type", LogWorkoutExerciseCellView.class);
                        put("tag", "exercise");
                        put("planExercise", planExercise);
                        put("blockForm", blockForm);
                        put("exerciseForm", exerciseForm);
                        put("exercise", exercise);
                        put("workoutHasSpecialBlocks", workoutForm.getHasSpecialBlocks());
                        put("tap", new HashMap<String, Object>() {{
                            put("action", "log");
                            put("type", "exercise");
                            put("value", itemId);
                        }});
                        put("swipe", new HashMap<String, Object>() {{
                            put("action", "delete");
                            put("type", "exercise");
                            put("value", itemId);
                        }});
                    }});
                }
            } else {
                // Empty view
                rows.add(new HashMap<String, Object>() {{
                    put("type", ItemView.class);
                }});
            }
        }

        if (anyExercises) {
            // The button reads "Log" when the form has no saved workout yet (id below 1, for
            // example 0) and "Update" otherwise.
            final String logButtonTitle = workoutForm.getUserWorkoutId() < 1 ? "Log" : "Update";

            sections.add(new HashMap<String, Object>() {{
                put("rows", new ArrayList<Map<String, Object>>() {{
                    add(new HashMap<String, Object>() {{
                        put("type", LogWorkoutLogCellView.class);
                        put("title", logButtonTitle);
                    }});
                }});
            }});
        }

        notifyDataSetChanged();
    }

    @Override
    public Boolean canShowData() {
        // All three inputs must be present and the no-argument isLoading() must be false before
        // sections are built.
        return user != null && workoutForm != null && favorites != null && ! isLoading();
    }

    /**
     * Expects an indexPath such as "0:0" from an instructions row. Missing parts or non-numeric
     * text throw.
     */
    public void toggleInstructions(StickyListHeadersListView listView, String indexPath) {
        String[] parts = indexPath.split(":");
        Integer sectionIndex = Integer.parseInt(parts[0]);
        Integer rowIndex = Integer.parseInt(parts[1]);

        Map<String, Object> section = sections.get(sectionIndex);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) section.get("rows");
        Map<String, Object> row = rows.get(rowIndex);

        // A row that was never toggled has no "isExpanded" key and counts as collapsed, so the
        // first toggle expands it.
        Boolean isExpanded = row.get("isExpanded") != null ? (Boolean) row.get("isExpanded") : false;

        row.put("isExpanded", ! isExpanded);

        int count = listView.getListChildCount();

        // Instead of notifying the adapter, rebinds each visible ItemView with its own data so the
        // changed flag is picked up in place.
        for (int i = 0; i < count; i++) {
            WrapperView wrapperView = (WrapperView) listView.getListChildAt(i);

            if (wrapperView != null && wrapperView.getItem() instanceof ItemView) {
                ItemView itemView = (ItemView) wrapperView.getItem();
                itemView.setData(itemView.getData());
            }
        }
    }

    /**
     * Recomputes the block state of the incoming form before rebuilding the rows from it.
     */
    public void updateWorkoutForm(UserWorkoutFormObject workoutForm) {
        this.workoutForm = workoutForm;
        this.workoutForm.updateBlockState();

        generateViewModel();
    }

    /**
     * Swaps the exercise at the given block and exercise index for one of its alternates. It
     * returns the alternate's index in the alternates list, or -1 when newExerciseId is not an
     * alternate, in which case nothing changes. The ids are compared as int values.
     */
    public Integer replaceExerciseIndex(Integer oldBlockIndex, Integer oldExerciseIndex, Long newExerciseId) {
        UserWorkoutBlockForm block = workoutForm.getBlocks().get(oldBlockIndex);
        UserWorkoutBlockExerciseForm exercise = block.getExercises().get(oldExerciseIndex);

        for (int i = 0; i < exercise.getAllAlternateExercises().size(); i++) {
            AltExercise altExercise = exercise.getAllAlternateExercises().get(i);

            if (altExercise.getExerciseId().intValue() == newExerciseId.intValue()) {
                // Read from the map without fetching, so it is null if that exercise's details
                // were never loaded.
                Exercise newExercise = exercises.get(newExerciseId);
                UserWorkoutBlockExerciseForm newExerciseForm = new UserWorkoutBlockExerciseForm(altExercise, newExercise, exerciseHistory);
                // Carries over the full alternates list so the user can switch again from the new
                // exercise.
                newExerciseForm.setAllAlternateExercises(exercise.getAllAlternateExercises());

                block.getExercises().set(oldExerciseIndex, newExerciseForm);

                generateViewModel();

                return i;
            }
        }

        return -1;
    }

    /**
     * Fetches details, and where possible the latest history, for each id, then appends the
     * exercises to the form and rebuilds. An empty list still returns a promise, resolved with
     * null about 100 ms later on the calling thread's looper, so callers can handle both cases the
     * same way.
     */
    public Promise addExercises(final List<Long> exerciseIds) {
        if (exerciseIds.size() < 1) {
            final DeferredObject d = new DeferredObject();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    d.resolve(null);
                }
            }, 100);

            return d.promise();
        }

        List<Promise<Api.ApiResponse, Throwable, Void>> requests = new ArrayList<>();

        for (Long exerciseId : exerciseIds) {
            requests.add(Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR));

            Map<String, Object> params = ExerciseHistoryDataSourceLegacy.apiParamsExerciseHistory(exerciseId);
            // History is requested only when the device is online or a cached copy exists. For id
            // 4 while offline with no cache, only the exercise request is sent.
            Boolean hasCache = UserWorkoutBlockExercise.hasCachedData(userId, params);

            if (isConnected() || hasCache) {
                requests.add(UserWorkoutBlockExercise.index(userId, params, Api.HTTPCachePolicy.XOR));
            }
        }

        // Exercise and history responses are mixed in one batch. If any of them fails, the done
        // callback does not run and nothing is added to the form.
        return new DefaultDeferredManager()
            .when(requests.toArray(new Promise[requests.size()]))
            .then(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(MultipleResults multipleResults) {
                    for (OneResult r : multipleResults) {
                        Api.ApiResponse api = (Api.ApiResponse) r.getResult();

                        // Results are told apart by type: a single Exercise goes into exercises,
                        // and a non-empty List is history, of which only the first entry is kept.
                        if (api.getResult() instanceof Exercise) {
                            Exercise exercise = (Exercise) api.getResult();

                            exercises.put(exercise.getExerciseId(), exercise);
                        }

                        if (api.getResult() instanceof List && ((List) api.getResult()).size() > 0) {
                            List<UserWorkoutBlockExercise> items = (List<UserWorkoutBlockExercise>) api.getResult();

                            if (items!= null && items.size() > 0) {
                                UserWorkoutBlockExercise item = items.get(0);

                                exerciseHistory.put(item.getExerciseId(), item);
                            }
                        }
                    }

                    List<Exercise> items = new ArrayList<>();

                    // Builds the list in the order of exerciseIds, not response order, so
                    // exercises are added to the form in the order the caller asked for.
                    for (Long exerciseId : exerciseIds) {
                        items.add(exercises.get(exerciseId));
                    }

                    workoutForm.addExercises(items, exerciseHistory);

                    generateViewModel();
                }
            });
    }

    /**
     * The form removes the exercise at the given path, and the rows are then rebuilt.
     */
    public void removeExercise(UserWorkoutFormObject.IndexPath exerciseIndexPath) {
        workoutForm.removeExercise(exerciseIndexPath);

        generateViewModel();
    }

    /**
     * Turns a block and exercise index into a flat index over every row of every section, in
     * order. section counts only "block" sections starting from -1, so the first block is 0. row
     * counts every row, including instructions, scoring and headers. exerciseRow restarts in each
     * section and counts only exercise rows. Example: an instructions section, then block 0 with a
     * header and two exercises, maps (0, 1) to 3. Integer.MIN_VALUE means no match.
     */
    public Integer adapterPosition(UserWorkoutFormObject.IndexPath exerciseIndexPath) {
        int section = -1;
        int row = -1;

        for (int i = 0; i < sections.size(); i++) {
            Map<String, Object> sectionData = sections.get(i);

            if ("block".equals(sectionData.get("tag"))) {
                section++;
            }

            List<Map<String, Object>> rows = (List<Map<String, Object>>) sectionData.get("rows");
            int exerciseRow = -1;

            for (int j = 0; j < rows.size(); j++) {
                row++;

                if ("exercise".equals(rows.get(j).get("tag"))) {
                    exerciseRow++;
                }

                if (section == exerciseIndexPath.getSection() && exerciseRow == exerciseIndexPath.getRow()) {
                    return row;
                }
            }
        }

        return Integer.MIN_VALUE;
    }

    protected boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        // There is no active network info when the device has no network, which counts as not
        // connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The form is kept in a shared cache so an unfinished workout can be restored later through
     * loadSavedUserWorkoutForm.
     */
    public static void saveUserWorkoutForm(UserWorkoutFormObject workoutForm) {
        InProgressWorkoutFormCache.getSharedInstance().setData(workoutForm);
    }

    public static void removeSavedInProgressUserWorkoutForm() {
        InProgressWorkoutFormCache.getSharedInstance().erase();
    }

    public static UserWorkoutFormObject loadSavedUserWorkoutForm() {
        return InProgressWorkoutFormCache.getSharedInstance().getData();
    }

    /**
     * This flag is stored in static preferences, separately from the cached form, and
     * loadWorkoutInProgressFlag reads false when it was never set.
     */
    public static void saveWorkoutInProgress(Boolean flag) {
        StaticPrefs.putBoolean("WorkoutInProgressFlagKey", flag);
    }

    public static Boolean loadWorkoutInProgressFlag() {
        return StaticPrefs.getBool("WorkoutInProgressFlagKey", false);
    }

    /**
     * Left empty, so debounced rebuild requests do nothing here. Rows are rebuilt only by direct
     * generateViewModel calls.
     */
    @Override
    protected void generateViewModelDebounced() {}
}
