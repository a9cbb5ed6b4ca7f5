// Stand-in for Google Tag Manager: tag management is a remote service, so containers load as the
// bundled default at once and data-layer events are only logged.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;

public class TagManager {

    private static final String TAG = "TagManager";
    private static TagManager instance;

    private final DataLayer dataLayer = new DataLayer();
    private boolean verboseLogging;

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
        verboseLogging = enabled;
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResource) {
        if (verboseLogging) {
            Log.v(TAG, "Container " + containerId + " loaded from its default resource");
        }
        return new PendingResult<>(new ContainerHolder(new Container(containerId, defaultContainerResource)));
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }
}
