/*
 * Reorders a list of events in place by Time (first result) or Speed (second result), ascending or
 * descending, according to checked entries in a settings list. Sort stores the list and the
 * previous ordering key in fields that the four inner comparators read, so the comparators depend
 * on Sort having set them first. With no previous key, the comparators order by value in the usual
 * way. With a previous key of "type" or "date", they instead swap neighbours sharing a name or a
 * global time directly in the stored list and report every pair as equal, so groups from the
 * earlier ordering keep their places.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ValueSorter extends EventSorter{
    /**
     * The same list that was passed to Sort; in "type" and "date" modes the comparators swap its
     * elements directly.
     */
    private ArrayList<EventData> array;
    /**
     * Previous ordering key: null selects plain comparison, and "type" or "date" select group
     * mode. Any other value makes every comparator return 0 without changing anything.
     */
    private String prev = null;
    @Override
    public void Sort(ArrayList<EventData> events, String prev, ArrayList<Pair<Long, HashMap<String, String>>> dt) {
        ArrayList<String> filters = new ArrayList<>();
        if(dt==null)
            return;
        this.prev = prev;
        this.array = events;
        for (int i=0;i<dt.size(); i++){
            if(dt.get(i).second.get("checked").equalsIgnoreCase("True")) {
                filters.add(dt.get(i).second.get("title"));
            }
        }
        // Each checked title triggers its own Collections.sort, which is stable, so when both are
        // applied the later sort decides the order and its ties keep the earlier order. Settings
        // are read by the title's position i among checked titles rather than its position in dt,
        // so the Time entry is expected at dt index 0.
        for (int i = 0; i<filters.size(); i++){
            if(filters.get(i).equalsIgnoreCase("Time")){
                if(dt.get(i).second.get("ascending").equalsIgnoreCase("True"))
                    Collections.sort(events,new TimeComparator());
                else
                    Collections.sort(events,new DescendingTimeComparator());
            }
            else if(filters.get(i).equalsIgnoreCase("Speed")){
                // When Speed sits at position 0 of the checked titles, i is moved to 1 so the
                // Speed entry is read from dt index 1. Because i is also the loop counter, the
                // loop then continues from 2.
                if (i==0)
                    i++;
                if(dt.get(i).second.get("ascending").equalsIgnoreCase("True")){
                    Collections.sort(events, new SpeedComparator());
                }
                else
                    Collections.sort(events, new DescendingSpeedComparator());
            }
        }
    }

    /**
     * Ascending comparator on the first result.
     */
    private class TimeComparator implements Comparator<EventData> {
        @Override
        public int compare(EventData a1, EventData a2) {
        // With no previous key, this is a plain ascending comparison: a result of 3000 sorts
        // before 4500.
        if (prev ==null) {
            return Integer.compare(a1.getResults().get(0).getValue(),a2.getResults().get(0).getValue());
        }else if (prev.equalsIgnoreCase("type")) {
                // In "type" mode, adjacent pairs with the same name (ignoring case) are swapped
                // when out of order. Setting i to -1 makes the increment restart the scan at 0, so
                // it ends only after a full pass with no swap. For example, A(5), A(3), B(1)
                // becomes A(3), A(5), B(1), and B is never moved past the A entries.
                for (int i = 0; i < array.size() - 1; i++) {
                    if (array.get(i).getName().equalsIgnoreCase(array.get(i + 1).getName())) {
                        EventData temp = array.get(i);
                        EventData temp1 = array.get(i + 1);
                            if (array.get(i).getResults().get(0).getValue() > array.get(i + 1).getResults().get(0).getValue()) {
                                array.set(i, temp1);
                                array.set(i + 1, temp);
                                i = -1;
                            }
                    }
                }
            } else if (prev.equalsIgnoreCase("date")){
                // "date" mode does the same for neighbours with equal global time, ordering each
                // time group by first result while the groups stay where they are.
                for (int i = 0; i<array.size()-1; i++){
                    if (array.get(i).getGlobalTime() == array.get(i+1).getGlobalTime()){
                        EventData temp = array.get(i);
                        EventData temp1 = array.get(i+1);
                            if (array.get(i).getResults().get(0).getValue()>array.get(i+1).getResults().get(0).getValue()){
                                array.set(i,temp1);
                                array.set(i+1, temp);
                                i=-1;
                            }
                    }
                }
            }
        // Returning 0 makes the sort treat every pair as equal, so the resulting order comes only
        // from the swaps made above.
        return 0;
        }
    }

    /**
     * Mirror of the ascending time comparator: larger first results move forward, both in the null
     * case and within name or time groups.
     */
    private class DescendingTimeComparator implements Comparator<EventData> {
        @Override
        public int compare(EventData a1, EventData a2) {
            if (prev ==null) {
                // Arguments are reversed, so 4500 sorts before 3000.
                return Integer.compare(a2.getResults().get(0).getValue(),a1.getResults().get(0).getValue());
            }else if (prev.equalsIgnoreCase("type")) {
                for (int i = 0; i < array.size() - 1; i++) {
                    if (array.get(i).getName().equalsIgnoreCase(array.get(i + 1).getName())) {
                        EventData temp = array.get(i);
                        EventData temp1 = array.get(i + 1);
                            // Swaps when the earlier neighbour is smaller, leaving each same-name
                            // group in descending order.
                            if (array.get(i).getResults().get(0).getValue() < array.get(i + 1).getResults().get(0).getValue()) {
                                array.set(i, temp1);
                                array.set(i + 1, temp);
                                i = -1;
                            }
                    }
                }
            } else if (prev.equalsIgnoreCase("date")){
                for (int i = 0; i<array.size()-1; i++){
                    if (array.get(i).getGlobalTime() == array.get(i+1).getGlobalTime()){
                        EventData temp = array.get(i);
                        EventData temp1 = array.get(i+1);
                            if (array.get(i).getResults().get(0).getValue()<array.get(i+1).getResults().get(0).getValue()){
                                array.set(i,temp1);
                                array.set(i+1, temp);
                                i=-1;
                            }
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Same logic as the ascending time comparator, applied to the second result (Speed).
     */
    private class SpeedComparator implements Comparator<EventData> {
        @Override
        public int compare(EventData a1, EventData a2) {
            if (prev ==null) {
                // Plain ascending speed order: 80 sorts before 120.
                return Integer.compare(a1.getResults().get(1).getValue(),a2.getResults().get(1).getValue());
            }else if (prev.equalsIgnoreCase("type")) {
                for (int i = 0; i < array.size() - 1; i++) {
                    if (array.get(i).getName().equalsIgnoreCase(array.get(i + 1).getName())) {
                        EventData temp = array.get(i);
                        EventData temp1 = array.get(i + 1);
                            // Within a same-name group, the higher speed moves later, with the
                            // same restart-from-zero scan as the time comparator.
                            if (array.get(i).getResults().get(1).getValue() > array.get(i + 1).getResults().get(1).getValue()) {
                                array.set(i, temp1);
                                array.set(i + 1, temp);
                                i = -1;
                            }
                    }
                }
            } else if (prev.equalsIgnoreCase("date")) {
                for (int i = 0; i < array.size() - 1; i++) {
                    if (array.get(i).getGlobalTime() == array.get(i + 1).getGlobalTime()) {
                        EventData temp = array.get(i);
                        EventData temp1 = array.get(i + 1);
                            // Within a group of equal global time, speeds end in ascending order.
                            if (array.get(i).getResults().get(1).getValue() > array.get(i + 1).getResults().get(1).getValue()) {
                                array.set(i, temp1);
                                array.set(i + 1, temp);
                                i = -1;
                            }
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Descending speed comparator: higher second results move forward.
     */
    private class DescendingSpeedComparator implements Comparator<EventData> {
        @Override
        public int compare(EventData a1, EventData a2) {
            if (prev == null) {
                // Arguments are reversed, so 120 sorts before 80.
                return Integer.compare(a2.getResults().get(1).getValue(), a1.getResults().get(1).getValue());
            }
            else if (prev.equalsIgnoreCase("type")) {
                for (int i = 0; i < array.size() - 1; i++) {
                    if (array.get(i).getName().equalsIgnoreCase(array.get(i + 1).getName())) {
                        EventData temp = array.get(i);
                        EventData temp1 = array.get(i + 1);
                            // Swaps when the earlier neighbour has the lower speed, leaving each
                            // name group in descending speed order.
                            if (array.get(i).getResults().get(1).getValue() < array.get(i + 1).getResults().get(1).getValue()) {
                                array.set(i, temp1);
                                array.set(i + 1, temp);
                                i = -1;
                            }
                    }
                }
            } else if (prev.equalsIgnoreCase("date")) {
                for (int i = 0; i < array.size() - 1; i++) {
                    if (array.get(i).getGlobalTime() == array.get(i + 1).getGlobalTime()) {
                        EventData temp = array.get(i);
                        EventData temp1 = array.get(i + 1);
                            if (array.get(i).getResults().get(1).getValue() < array.get(i + 1).getResults().get(1).getValue()) {
                                array.set(i, temp1);
                                array.set(i + 1, temp);
                                i = -1;
                            }
                    }
                }
            }
            // As in the other comparators, group modes always report equality and rely on the
            // swaps for the order.
            return 0;
        }
    }
}
