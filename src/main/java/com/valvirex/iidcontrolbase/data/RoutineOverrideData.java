/*
 * Pairs a routine ID with an override ID and a title, and builds a text key from the two IDs.
 */
package com.valvirex.iidcontrolbase.data;

import java.util.Locale;

public class RoutineOverrideData {
    private int routineID;
    private int overrideID;
    private String title;

    public int getRoutineID() {
        return routineID;
    }

    public void setRoutineID(int routineID) {
        this.routineID = routineID;
    }

    public int getOverrideID() {
        return overrideID;
    }

    public void setOverrideID(int overrideID) {
        this.overrideID = overrideID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A fixed locale keeps the digits independent of the default locale; routineID 12 and
     * overrideID 3 give "12_3".
     */
    public String getOverrideKey() {
        return String.format(Locale.CANADA, "%d_%d", routineID, overrideID);
    }


}
