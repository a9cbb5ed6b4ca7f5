package com.jallafen.android.common.adapters;

/**
 * Filtering list adapter of objects; only the contract of its filterable items is used.
 */
public abstract class PowerObjectViewFilterAdapter {

    /** An item that can be matched against the text typed in a filter field. */
    public interface Filterable {
        /**
         * Whether this item stays listed for the typed text.
         */
        boolean filter(String prefix);
    }
}
