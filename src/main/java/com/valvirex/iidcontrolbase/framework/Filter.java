package com.valvirex.iidcontrolbase.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A generic class to filter and array list of a given array
 * @param <T> the object type
 */
public class Filter<T> {
    /**
     * A method to return a filtered array list, based off the provided arraylist and condition.
     * @param arrayList The ArrayList to filter
     * @param condition The predicate condition to filter from
     * @return a filtered array list that follows the predicate of the condition
     */
    public ArrayList<T> filter(ArrayList<T> arrayList, Predicate<T> condition){
        List<T> filteredList = arrayList.stream().filter(condition).collect(Collectors.toList());
        // Source order is kept. The input list is left unchanged, and the result is a new
        // modifiable ArrayList.
        return new ArrayList<T>(filteredList);
    }
}
