/*
 * Loads a user's entries for one exercise and turns them into sticky-header sections for a list.
 * requestData fetches the entries with a fresh-first cache policy and stores them.
 * generateViewModel then builds a section for each entry and a row for each of its sets, and
 * notifies the list. The request starts itself shortly after construction. Its loading, loaded and
 * failed flags keep two requests from overlapping.
 */
package com.jallafen.android.common.fragments.exercises;

import android.content.Context;
import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.exercises.ExerciseHomeGroupHeaderView;
import com.jallafen.android.common.views.workouts.UserWorkoutBlockExerciseSetCellView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.joda.time.format.DateTimeFormat;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * A user's past entries of one exercise, newest first: one section per entry, headed by its date,
 * with a row per set.
 */
public class ExerciseHistoryDataSourceLegacy extends LegacyScreenDataSourceAdapter implements StickyListHeadersAdapter, LegacyScreenDataSourceAdapter.SelectionDelegate {
    /**
     * Flag key for the single history request.
     */
    private static final int REQUEST_HISTORY = 1;

    private Long userId;
    private Long exerciseId;
    private List<UserWorkoutBlockExercise> history;

    /**
     * Query of GET users/{id}/workout_exercises for one exercise's entries. Never empty: callers
     * build cache keys from it.
     */
    public static Map<String, Object> apiParamsExerciseHistory(Long exerciseId) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Filters on the exercise id. per asks for 20 items a page, and no page number is sent.
        params.put("q[exercise_id_eq]", exerciseId);
        params.put("per", 20);
        return params;
    }

    public ExerciseHistoryDataSourceLegacy(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate, Long userId, Long exerciseId) {
        super(context, delegate, selectionDelegate);
        this.userId = userId;
        this.exerciseId = exerciseId;
        // Deferred so the caller can set this adapter on its list before any callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestData();
            }
        }, 10);
    }

    @Override
    public void requestData() {
        // Skips when a request is already running. Otherwise it clears the loaded and failed flags
        // so they describe the new attempt.
        if (isLoading(REQUEST_HISTORY)) return;
        setLoading(REQUEST_HISTORY);
        clearLoaded(REQUEST_HISTORY);
        clearFailed(REQUEST_HISTORY);
        notifyDelegateRequestStarted("userWorkoutExercises");

        // Fresh rather than XOR like the logger, so sets logged since show up; the cache is
        // refreshed for the logger too.
        UserWorkoutBlockExercise.index(userId, apiParamsExerciseHistory(exerciseId), Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                clearLoading(REQUEST_HISTORY);
                setLoaded(REQUEST_HISTORY);
                // The unchecked cast relies on index resolving with a list of
                // UserWorkoutBlockExercise.
                history = (List<UserWorkoutBlockExercise>) ((Api.ApiResponse) result).getResult();
                // The view model is rebuilt before the delegate is told of the update, so the
                // delegate sees the new sections.
                generateViewModel();
                notifyDelegateDataUpdated("userWorkoutExercises");
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object rejection) {
                clearLoading(REQUEST_HISTORY);
                // history keeps its last value on failure, so an earlier successful load stays on
                // screen.
                setFailed(REQUEST_HISTORY);
            }
        }).always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                notifyDelegateRequestResolved("userWorkoutExercises");
            }
        });
    }

    @Override
    protected void generateViewModelDebounced() {
        // Nothing is built before the first successful load. Each rebuild replaces sections rather
        // than appending to them.
        if (!canShowData()) return;
        sections = new ArrayList<Map<String, Object>>();
        // The set cell colours a set by its block; a plain block shows none.
        final UserWorkoutBlock plainBlock = new UserWorkoutBlock(new JSONObject());

        for (UserWorkoutBlockExercise entry : history) {
            final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            // e.g. "Mar 5, 2024"
            final String date = DateTimeFormat.forPattern("MMM d, yyyy").print(entry.getCreatedAt());
            sections.add(new HashMap<String, Object>() {{
                put("header", new HashMap<String, Object>() {{
                    put("type", ExerciseHomeGroupHeaderView.class);
                    put("text", date);
                }});
                put("rows", rows);
            }});

            List<UserWorkoutBlockExerciseSet> sets = entry.getSets();
            // Rows are added after the section map already holds the list, which works because the
            // section keeps a reference to the same list object.
            for (int i = 0; i < sets.size(); i++) {
                final UserWorkoutBlockExerciseSet set = sets.get(i);
                // Every set but the last in an entry gets a separator. With 3 sets, i = 0 and 1
                // give true, and i = 2 gives false.
                final Boolean shouldShowSeparator = i < sets.size() - 1;
                rows.add(new HashMap<String, Object>() {{
                    put("type", UserWorkoutBlockExerciseSetCellView.class);
                    put("userWorkoutBlock", plainBlock);
                    put("userWorkoutBlockExerciseSet", set);
                    put("shouldShowSeparator", shouldShowSeparator);
                }});
            }
        }

        // Tells the list to redraw from the new sections.
        notifyDataSetChanged();
    }

    @Override
    public Boolean canShowData() {
        // True after the first successful load, even if no entries came back.
        return history != null;
    }
}
