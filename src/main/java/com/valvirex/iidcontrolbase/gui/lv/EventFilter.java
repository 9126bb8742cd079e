package com.valvirex.iidcontrolbase.gui.lv;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the event filters. Each subclass removes, in place, the events its settings reject.
 */
public abstract class EventFilter {
    public abstract void Filter(ArrayList<EventData> events, ArrayList<Pair<Long, HashMap<String, String>>> params);
}
