package com.jallafen.android.common.services;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * App-wide message bus keyed by strings such as "services::user::identity::changed". Observers are
 * held weakly, since nothing unregisters them, and every message is delivered on the main thread,
 * whichever thread triggered it.
 */
public class Messenger {

    public interface Observer {
        /**
         * The payload is null for plain triggers.
         */
        void handleMessage(String key, Map<String, ?> payload);
    }

    private static Messenger instance;

    public static synchronized Messenger getInstance() {
        if (instance == null) {
            instance = new Messenger();
        }

        return instance;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, List<WeakReference<Observer>>> observers = new HashMap<>();

    /**
     * Registering the same observer twice for one key keeps a single entry.
     */
    public synchronized void register(String key, Observer observer) {
        List<WeakReference<Observer>> list = observers.get(key);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(key, list);
        }

        for (WeakReference<Observer> reference : list) {
            // Compared by identity, not equals, and only against live references.
            if (reference.get() == observer) {
                return;
            }
        }

        // Held weakly only: an observer referenced nowhere else is collected and silently stops
        // receiving.
        list.add(new WeakReference<>(observer));
    }

    public void trigger(String key) {
        trigger(key, null);
    }

    public void trigger(final String key, final Map<String, ?> payload) {
        // Always posted, even from the main thread, so observers run after trigger returns, never
        // inside it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Observers registered while this message is being delivered don't receive it;
                // they get the next one.
                for (Observer observer : liveObservers(key)) {
                    observer.handleMessage(key, payload);
                }
            }
        });
    }

    /**
     * Copies the live observers, dropping collected ones, so handlers may register while the
     * message is delivered.
     */
    private synchronized List<Observer> liveObservers(String key) {
        List<Observer> result = new ArrayList<>();
        List<WeakReference<Observer>> list = observers.get(key);
        if (list == null) {
            return result;
        }

        for (Iterator<WeakReference<Observer>> iterator = list.iterator(); iterator.hasNext(); ) {
            Observer observer = iterator.next().get();
            if (observer == null) {
                // Collected observers are pruned lazily, only when their key is next delivered.
                iterator.remove();
            } else {
                result.add(observer);
            }
        }

        return result;
    }
}
