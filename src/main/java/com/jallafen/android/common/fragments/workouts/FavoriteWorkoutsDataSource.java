/*
 * Loads the user's favourite workouts in two steps: Favorite.index for workout favourites, then
 * UserWorkout.show for each favourite's id. It turns them into one section of workout cells, and
 * tapping a cell sends logOrScheduleWorkout with that workout as payload. Success and failure both
 * end in processWorkoutsResponse, which keeps the last good list, rebuilds and notifies the
 * delegate. RecentWorkoutsDataSource overrides requestData and reuses the rest.
 */
package com.jallafen.android.common.fragments.workouts;

import android.os.Handler;

import androidx.recyclerview.widget.RecyclerView;

import com.jallafen.android.common.adapters.CollectionDataSource;
import com.jallafen.android.common.fragments.workouts.views.WorkoutsUserWorkoutCellView;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.interfaces.ScreenDataSourceDelegate;
import com.jallafen.android.common.models.Favorite;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.services.Api;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;

/**
 * The user's favourite workouts as WorkoutsUserWorkoutCellView rows; tapping a row asks the
 * fragment to log (or schedule) that workout.
 */
public class FavoriteWorkoutsDataSource extends CollectionDataSource {

    /**
     * Put in each row as its message; the workout goes with it as payload.
     */
    public enum Messages {
        logOrScheduleWorkout
    }

    /**
     * Null until the first load ends; the workouts in the order the server listed them.
     */
    protected List<UserWorkout> workouts;

    public FavoriteWorkoutsDataSource(RecyclerView listView, ScreenDataSourceDelegate dataSourceDelegate,
                                      MessageDelegate messageDelegate, Long userId, LocalDate date) {
        super(listView, dataSourceDelegate, messageDelegate);

        // Deferred like the other data sources, so the fragment's setDataSource completes first.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Running later also lets a subclass constructor finish first, so a field it sets
                // after super, such as RecentWorkoutsDataSource's userId, is ready when
                // requestData runs.
                requestData();
            }
        }, 10);
    }

    /**
     * Favourites only carry the workout ids, so each workout is then fetched; one failed fetch
     * fails the load.
     */
    @Override
    public void requestData() {
        Map<String, Object> params = new HashMap<>();
        params.put("type", "workout");
        params.put("fetch_all", true);
        Favorite.index(params, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                List<Promise> promises = new ArrayList<>();
                for (Favorite favorite : (List<Favorite>) ((Api.ApiResponse) result).getResult()) {
                    // Fetched with the same workout params UserWorkoutDataSourceLegacy uses, so
                    // the cells get the fields they need.
                    promises.add(UserWorkout.show(favorite.getFavoriteableId(), UserWorkoutDataSourceLegacy.apiParamsWorkout(), Api.HTTPCachePolicy.XOR));
                }
                // With no favourites, an empty list still makes canShowData true, so the screen
                // shows an empty section rather than waiting.
                if (promises.isEmpty()) {
                    processWorkoutsResponse(new ArrayList<UserWorkout>());
                    return;
                }
                // Results come back in promise order, so the list keeps the order the favourites
                // were listed in.
                new DefaultDeferredManager().when(promises.toArray(new Promise[promises.size()])).done(new DoneCallback<MultipleResults>() {
                    @Override
                    public void onDone(MultipleResults results) {
                        List<UserWorkout> list = new ArrayList<>();
                        for (OneResult oneResult : results) {
                            list.add((UserWorkout) ((Api.ApiResponse) oneResult.getResult()).getResult());
                        }
                        processWorkoutsResponse(list);
                    }
                }).fail(new FailCallback() {
                    @Override
                    public void onFail(Object rejection) {
                        // Any failed workout fetch drops the whole batch; the earlier list, if
                        // any, stays.
                        processWorkoutsResponse(null);
                    }
                });
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object rejection) {
                processWorkoutsResponse(null);
            }
        });
    }

    /**
     * A failed load (null) keeps the workouts of an earlier load, if any.
     */
    protected void processWorkoutsResponse(List<UserWorkout> list) {
        if (list != null) {
            workouts = list;
        }
        generateViewModel();
        // Sent after failures too, so the screen can stop its loading state.
        notifyDelegateDataUpdated("workouts");
    }

    @Override
    public Boolean canShowData() {
        return workouts != null;
    }

    @Override
    public void generateViewModel() {
        // No rows exist until a load has succeeded once.
        if (!canShowData()) {
            return;
        }

        sections = new ArrayList<>();
        final List rows = new ArrayList<>();
        for (final UserWorkout workout : workouts) {
            // The row carries the workout twice: once for the cell to draw, once as the tap
            // payload.
            rows.add(new HashMap() {{
                put("type", WorkoutsUserWorkoutCellView.class);
                put("userWorkout", workout);
                put("message", Messages.logOrScheduleWorkout.name());
                put("payload", workout);
            }});
        }
        sections.add(new HashMap() {{
            put("rows", rows);
        }});

        super.generateViewModel();
    }
}
