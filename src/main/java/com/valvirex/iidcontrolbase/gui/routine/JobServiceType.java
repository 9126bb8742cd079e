/*
 * Defines the job service kinds and turns a digit code read as text into one of them.
 */
package com.valvirex.iidcontrolbase.gui.routine;

/**
 * Job service type - LV, MESSAGE, ROUTINE, or POLLED.
 */
public enum JobServiceType {
    NONE,
    LV,
    MESSAGE,
    ROUTINE,
    POLLED;

    /**
     * Codes "1" to "4" give LV, MESSAGE, ROUTINE and POLLED; any other text gives NONE, and a null
     * argument throws a NullPointerException.
     */
    public static JobServiceType getServiceType(String type) {
	if(type.equalsIgnoreCase("1")) { return LV; }
        else if(type.equalsIgnoreCase("2")) { return MESSAGE; }
        else if(type.equalsIgnoreCase("3")) { return ROUTINE; }
        else if(type.equalsIgnoreCase("4")) { return POLLED; }
        else { return NONE; }
    }
}
