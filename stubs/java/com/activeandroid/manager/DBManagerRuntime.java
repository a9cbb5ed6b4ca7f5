// Stand-in for the ActiveAndroid ORM fork's DB manager runtime.
package com.activeandroid.manager;

import android.util.Log;

public class DBManagerRuntime {

    /**
     * Restarts the DB managers' queues. This app registers no ActiveAndroid models or managers, so
     * there is nothing to restart; the call is only logged.
     */
    public static void restartManagers() {
        Log.d("DBManagerRuntime", "restartManagers: no managers registered");
    }
}
