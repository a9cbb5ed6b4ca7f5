package com.jallafen.android.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * On connectivity changes, uploads the workouts logged while offline (the queue
 * UserWorkoutFormObject keeps in workouts.json), one at a time, each dropped from the queue once the
 * server has it. A failure stops the run; the next reconnect tries again.
 */
public class NetworkReceiver extends BroadcastReceiver {

    private static NetworkReceiver sharedReceiver;

    public static synchronized BroadcastReceiver getSharedReceiver() {
        if (sharedReceiver == null) {
            sharedReceiver = new NetworkReceiver();
        }

        return sharedReceiver;
    }

    /**
     * Set while a run is in progress, so broadcasts arriving meanwhile don't start a second,
     * overlapping upload.
     */
    private boolean uploading;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (uploading || network == null || !network.isConnected() || User.currentUser() == null) {
            return;
        }

        uploading = true;
        uploadNext();
    }

    private void uploadNext() {
        List<Map<String, Object>> queue = UserWorkoutFormObject.saved();
        if (queue.isEmpty()) {
            uploading = false;
            return;
        }

        // The head of the queue goes first. The queue is re-read from storage on each step.
        final Map<String, Object> workout = queue.get(0);
        Object workoutId = workout.get("workout_id");
        // A positive numeric workout_id means the server already has the workout, so it is
        // updated. A missing or non-numeric id creates it.
        long id = workoutId instanceof Number ? ((Number) workoutId).longValue() : 0;

        Map<String, Object> body = new HashMap<>();
        body.put("workout", workout);

        (id > 0 ? UserWorkout.update(id, body) : UserWorkout.create(body)).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                // Read again: the queue may have changed while the request ran. An entry replaced
                // meanwhile by a newer copy stays queued and ends this run.
                List<Map<String, Object>> queue = UserWorkoutFormObject.saved();
                // remove compares the maps by content, so only an unchanged copy of the entry is
                // dropped.
                if (!queue.remove(workout)) {
                    uploading = false;
                    return;
                }
                UserWorkoutFormObject.save(queue);
                uploadNext();
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object error) {
                // The failed entry stays at the head and is tried first on the next reconnect.
                uploading = false;
            }
        });
    }
}
