/*
 * Reorders an event list in place by global time, ascending when the first dateArray entry's
 * "ascending" flag is "True" and descending otherwise. Sort stores the list, prev and the value
 * settings in fields before calling Collections.sort, because both comparators read those fields.
 * When prev is null or unrecognised, the comparator compares global times directly. When prev is
 * "type" or "value", the comparator instead walks and reorders the whole shared list from inside
 * compare, and then reports every pair as equal.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class DateSorter extends EventSorter{
    /**
     * The list being sorted; in "type" and "value" mode the comparators read and swap its elements
     * directly rather than relying on the sort's own ordering.
     */
    private ArrayList<EventData> array;
    private String prev;
    /**
     * Value-sort settings: entries 0 and 1 hold "checked" and "ascending" flags for the first and
     * second result of each event.
     */
    private ArrayList<Pair<Long, HashMap<String, String>>> valueSortArray;

    @Override
    public void Sort(ArrayList<EventData> array, String prev, ArrayList<Pair<Long, HashMap<String, String>>> dateArray, ArrayList<Pair<Long, HashMap<String, String>>> value) {
        // A null dateArray leaves the list unchanged; otherwise entry 0 must exist and carry an
        // "ascending" key.
        if (dateArray == null)
            return;

        this.prev = prev;
        this.array = array;
        valueSortArray = value;

        // Only a case-insensitive "True" selects ascending order; any other value sorts
        // descending.
        if (dateArray.get(0).second.get("ascending").equalsIgnoreCase("True"))
            Collections.sort(this.array, new DateComparator());
        else
            Collections.sort(this.array, new DescendingDateComparator());
    }

    private class DescendingDateComparator implements Comparator<EventData> {
        @Override
        public int compare(EventData c1, EventData c2) {
            if (prev == null) {
                // The arguments are swapped so that later times come first; for example, c1 at 100
                // and c2 at 200 gives 1, which places c1 after c2.
                return Integer.compare(c2.getGlobalTime(), c1.getGlobalTime());
            }
            else if (prev.equalsIgnoreCase("type")) {
                // Each adjacent pair whose names match, ignoring case, is swapped when the earlier
                // one has the smaller time. Setting i to -1 makes the next i++ restart the walk at
                // 0, so it repeats until no same-name neighbours are out of order.
                for (int i = 0; i < array.size() - 1; i++) {
                    if (array.get(i).getName().equalsIgnoreCase(array.get(i + 1).getName())) {
                        EventData temp1 = array.get(i);
                        EventData temp2 = array.get(i + 1);

                        if (array.get(i).getGlobalTime() < array.get(i + 1).getGlobalTime()) {
                            array.set(i, temp2);
                            array.set(i + 1, temp1);

                            i = -1;
                        }
                    }
                }
                // The list has already been reordered directly, so the pair is reported as equal.
                return 0;
            }
            else if (prev.equalsIgnoreCase("value")) {
                for (int i = 0; i < array.size() - 1; i++) {
                    // Tie-break on the first result's value
                    if (valueSortArray.get(0).second.get("checked").equalsIgnoreCase("True") && valueSortArray.get(0).second.get("ascending").equalsIgnoreCase("True")) {
                        if (array.get(i).getResults().get(0).getValue() == array.get(i + 1).getResults().get(0).getValue()) {
                            EventData temp1 = array.get(i);
                            EventData temp2 = array.get(i + 1);

                            if (array.get(i).getGlobalTime() < array.get(i + 1).getGlobalTime()) {
                                array.set(i, temp2);
                                array.set(i + 1, temp1);

                                i = -1;
                            }
                            // Once the first values match, this skips the second-result check for
                            // the pair, whether or not a swap happened.
                            continue;
                        }
                    }

                    // Tie-break on the second result's value
                    if (valueSortArray.get(1).second.get("checked").equalsIgnoreCase("True") && valueSortArray.get(1).second.get("ascending").equalsIgnoreCase("True")) {
                        if (array.get(i).getResults().get(1).getValue() == array.get(i + 1).getResults().get(1).getValue()) {
                            EventData temp1 = array.get(i);
                            EventData temp2 = array.get(i + 1);

                            if (array.get(i).getGlobalTime() < array.get(i + 1).getGlobalTime()) {
                                array.set(i, temp2);
                                array.set(i + 1, temp1);

                                i = -1;
                            }
                        }
                    }
                }
            }
            else {
                return Integer.compare(c2.getGlobalTime(), c1.getGlobalTime());
            }
            // "Value" mode ends here, so every pair compares as equal after the walk.
            return 0;
        }
    }

    /**
     * Mirrors DescendingDateComparator with each time comparison flipped: earlier times come
     * first, and same-name or same-value neighbours are swapped when the earlier one has the
     * larger time.
     */
    private class DateComparator implements Comparator<EventData>{
        @Override
        public int compare(EventData c1, EventData c2) {
            if (prev == null) {
                // For example, c1 at 100 and c2 at 200 gives -1, so c1 sorts first.
                return Integer.compare(c1.getGlobalTime(), c2.getGlobalTime());
            }
            else if (prev.equalsIgnoreCase("type")) {
                for (int i = 0; i < array.size() - 1; i++) {
                    if (array.get(i).getName().equalsIgnoreCase(array.get(i + 1).getName())) {
                        EventData temp1 = array.get(i);
                        EventData temp2 = array.get(i + 1);

                        if (array.get(i).getGlobalTime() > array.get(i + 1).getGlobalTime()) {
                            array.set(i, temp2);
                            array.set(i + 1, temp1);

                            i = -1;
                        }
                    }
                }
                return 0;
            }
            else if (prev.equalsIgnoreCase("value")) {
                for (int i = 0; i < array.size() - 1; i++) {
                    // Tie-break on the first result's value
                    if (valueSortArray.get(0).second.get("checked").equalsIgnoreCase("True") && valueSortArray.get(0).second.get("ascending").equalsIgnoreCase("True")) {
                        if (array.get(i).getResults().get(0).getValue() == array.get(i + 1).getResults().get(0).getValue()) {
                            EventData temp1 = array.get(i);
                            EventData temp2 = array.get(i + 1);

                            if (array.get(i).getGlobalTime() > array.get(i + 1).getGlobalTime()) {
                                array.set(i, temp2);
                                array.set(i + 1, temp1);

                                i = -1;
                            }
                            continue;
                        }
                    }

                    // Tie-break on the second result's value
                    if (valueSortArray.get(1).second.get("checked").equalsIgnoreCase("True") && valueSortArray.get(1).second.get("ascending").equalsIgnoreCase("True")) {
                        if (array.get(i).getResults().get(1).getValue() == array.get(i + 1).getResults().get(1).getValue()) {
                            EventData temp1 = array.get(i);
                            EventData temp2 = array.get(i + 1);

                            if (array.get(i).getGlobalTime() > array.get(i + 1).getGlobalTime()) {
                                array.set(i, temp2);
                                array.set(i + 1, temp1);

                                i = -1;
                            }
                        }
                    }
                }
            }
            else {
                // An unrecognised prev falls back to plain ascending time order.
                return Integer.compare(c1.getGlobalTime(), c2.getGlobalTime());
            }
            return 0;
        }
    }
}
