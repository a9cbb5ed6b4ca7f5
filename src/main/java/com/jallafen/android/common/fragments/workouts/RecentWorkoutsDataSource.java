/*
 * Reuses the favourites rows and response handling but loads with a single UserWorkout.index call:
 * the first page of 50 of the given user's workouts, newest workout date first. A failed call
 * keeps any earlier list.
 */
package com.jallafen.android.common.fragments.workouts;

import androidx.recyclerview.widget.RecyclerView;

import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.interfaces.ScreenDataSourceDelegate;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.services.Api;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * The same workout rows as the favourites, filled with the user's most recently logged workouts.
 */
public class RecentWorkoutsDataSource extends FavoriteWorkoutsDataSource {

    /**
     * Hides the parent's enum of the same name. Rows are built by the parent with its own
     * constant, and both have the name logOrScheduleWorkout, so the message string is the same.
     */
    public enum Messages {
        logOrScheduleWorkout
    }

    /**
     * Set after super returns; the parent posts requestData to run later, so it reads this value.
     */
    private Long userId;

    public RecentWorkoutsDataSource(RecyclerView listView, ScreenDataSourceDelegate dataSourceDelegate,
                                    MessageDelegate messageDelegate, Long userId, LocalDate date) {
        super(listView, dataSourceDelegate, messageDelegate, userId, date);
        this.userId = userId;
    }

    /**
     * One page of the user's latest workouts (a trainer's client's too), newest first.
     */
    @Override
    public void requestData() {
        Map<String, Object> params = new HashMap<>();
        params.put("per", 50);
        params.put("page", 1);
        params.put("q[s]", "workout_date desc");
        params.put("q[user_id_eq]", userId);
        UserWorkout.index(params, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                processWorkoutsResponse((List<UserWorkout>) ((Api.ApiResponse) result).getResult());
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object rejection) {
                processWorkoutsResponse(null);
            }
        });
    }
}
