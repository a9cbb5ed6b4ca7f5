package com.jallafen.android.common.objects;

import java.io.Serializable;

/**
 * Base of the form objects: Serializable, so forms travel in Bundles and deep-copy through
 * serialization, with the name every form shows.
 */
public class AppObject implements Serializable {

    protected String name;

    /**
     * name stays null until a subclass or package class sets it.
     */
    public AppObject() {
    }

    public String getName() {
        return name;
    }
}
