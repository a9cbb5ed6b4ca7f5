// Stand-in for Google Tag Manager: a loaded tag container (here only its id and default resource).
package com.google.android.gms.tagmanager;

public class Container {

    final String containerId;
    final int defaultContainerResource;

    Container(String containerId, int defaultContainerResource) {
        this.containerId = containerId;
        this.defaultContainerResource = defaultContainerResource;
    }
}
