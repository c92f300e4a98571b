package com.k4k.musicoriginal.objects;

/**
 * This interface should implement by an adapter class
 * A listener will call this method to inform the adapter to filter it data.
 */
public interface FilterableAdapter {
    /**
     * Called by a listener with the text the adapter should filter its data by.
     */
    void filter(CharSequence constraint);
}
