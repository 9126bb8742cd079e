package com.valvirex.iidcontrolbase.gui.lv;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the event sorters. Each subclass sorts the events in place and overrides the form it
 * takes; the other form leaves the list as it is.
 */
public class EventSorter {
    public void Sort(ArrayList<EventData> events, String prev, ArrayList<Pair<Long, HashMap<String, String>>> dateArray, ArrayList<Pair<Long, HashMap<String, String>>> valueArray) {
    }

    public void Sort(ArrayList<EventData> events, String prev, ArrayList<Pair<Long, HashMap<String, String>>> params) {
    }
}
