/*
 * Stores named filter strings in a map; the no-argument getter and setter work on the "mainFilter"
 * entry, which the constructor seeds with an empty string.
 */
package com.valvirex.iidcontrolbase.data;

import java.util.HashMap;

public class FilterData {


    private HashMap<String,String> filters = new HashMap<>();

    public String getFilter() {
        return getFilter("mainFilter");
    }

    public void setFilter(String newFilter) {
        setFilter("mainFilter",newFilter);
    }

    /**
     * Returns an empty string for a null or unknown ID.
     */
    public String getFilter(String filterID) {
        String value = "";
        if((filterID != null) && (filters.containsKey(filterID)))
        {
            value = filters.get(filterID);
        }
        return value;
    }

    /**
     * A null ID or value is ignored, so a stored filter never becomes null.
     */
    public void setFilter(String filterID,String newFilter) {
        if((filterID != null) && (newFilter != null)){
            this.filters.put(filterID,newFilter);
        }
    }

    public FilterData() {
        this.filters.put("mainFilter","");
    }
}
