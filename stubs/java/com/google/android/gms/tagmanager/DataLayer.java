// Stand-in for Google Tag Manager: the data layer events are pushed to. Tags run on a remote
// service, so pushed events are only logged.
package com.google.android.gms.tagmanager;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DataLayer {

    /** A map from alternating keys and values: mapOf("screenName", "Splash"). */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // An odd trailing key is dropped and every key is turned into a string. Tag Manager throws
        // IllegalArgumentException in both cases.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }

    public void pushEvent(String event, Map<String, Object> update) {
        Log.d("DataLayer", "event " + event + " " + update);
    }
}
