/*
 * Removes from the event list, in place, each event whose name is not the title of a checked entry
 * in the type list. A null type list, or one with no checked entry, leaves the events untouched.
 * The events are walked from the end so that removals do not shift the indexes still to be
 * visited.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

public class TypeFilter extends EventFilter {
    public TypeFilter() {
    }

    public void Filter(ArrayList<EventData> filteredEvents, ArrayList<Pair<Long, HashMap<String, String>>> typeSortArray) {
        //Collect the titles of all enabled event types
        ArrayList<String> types = new ArrayList<String>();
        if (typeSortArray == null) return;

        for (int j = 0; j < typeSortArray.size(); j++) {
            // "checked" is compared without case, so "TRUE" and "true" both count as enabled.
            if ((typeSortArray.get(j).second.get("checked")).equalsIgnoreCase("True")) {
                types.add(typeSortArray.get(j).second.get("title"));
            }
        }

        // No type enabled: keep every event
        if (types.size() == 0) {
            return;
        }

        for (int j = filteredEvents.size() - 1; j >= 0; j--) {
            boolean keepType = false;
            for (int i = 0; i < types.size(); i++) {
                String eventType = types.get(i);
                if(filteredEvents.get(j).getName().equals(eventType)) keepType = true;
            }
            if(!keepType)filteredEvents.remove(j);
        }

    }

}
