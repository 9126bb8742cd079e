package com.valvirex.iidcontrolbase.widget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel adapter interface
 */
public interface WheelViewAdapter {
    /**
     * Gets items count
     *
     * @return the count of wheel items
     */
    int getItemsCount();

    /**
     * Get a View that displays the data at the specified position in the data set.
     *
     * @param index the item index
     * @param cachedView the old view to reuse, if possible. Note: You should check that this view is non-null and of an appropriate type before using.
     * If it is not possible to convert this view to display the correct data, this method can create a new view
     * @param parent the parent that this view will eventually be attached to
     * @return a View corresponding to the data at the specified position
     */
    View getItem(int index, View cachedView, ViewGroup parent);

    /**
     * Get a View used to fill empty wheel space at the top or bottom of the wheel
     *
     * @param cachedView the old view to reuse, if possible. Note: You should check that this view is non-null and of an appropriate type before using.
     * If it is not possible to convert this view to display the correct data, this method can create a new view
     * @param parent the parent that this view will eventually be attached to
     * @return a View that can be added to the wheel for showing an empty item
     */
    View getEmptyItem(View cachedView, ViewGroup parent);

    /**
     * Register an observer that is called when changes happen to the underlying data
     *
     * @param observer the observer being registered
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that has previously been registered with this WheelView ListAdapter via registerDataSetObserver(android.database.DataSetObserver)
     *
     * @param observer the observer being unregistered
     */
    void unregisterDataSetObserver(DataSetObserver observer);
}
