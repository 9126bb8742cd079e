package com.valvirex.iidcontrolbase.widget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Abstract wheel adapter: keeps the data set observers and gives no view for empty space.
 */
public abstract class AbstractWheelAdapter implements WheelViewAdapter {
    private final ArrayList<DataSetObserver> observers = new ArrayList<>();

    @Override
    public View getEmptyItem(View cachedView, ViewGroup parent) {
        return null;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }
}
