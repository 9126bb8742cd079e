/*
 * Plain mutable holder for a routine: its ID, title, session level, security type, tool ID and
 * working value, with no behaviour beyond getters and setters.
 */
package com.valvirex.iidcontrolbase.data;

public class RoutineData {
    private int routineID;
    private String title;
    private int sessionLevel;
    private int securityType;
    private int routineToolID;
    private int working;

    /**
     * Leaves every int at 0 and the title null until the setters fill them.
     */
    public RoutineData() {
    }

    public int getRoutineID() {
        return routineID;
    }

    public void setRoutineID(int routineID) {
        this.routineID = routineID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getSessionLevel() {
        return sessionLevel;
    }

    public void setSessionLevel(int sessionLevel) {
        this.sessionLevel = sessionLevel;
    }

    public int getSecurityType() {
        return securityType;
    }

    public void setSecurityType(int securityType) {
        this.securityType = securityType;
    }

    public int getRoutineToolID() {
        return routineToolID;
    }

    public void setRoutineToolID(int routineToolID) {
        this.routineToolID = routineToolID;
    }

    public int getWorking() {
        return working;
    }

    public void setWorking(int working) {
        this.working = working;
    }
}
