/*
 * Names two trigger kinds, START_STOP and EVENT, with no fields or behavior.
 */
package com.valvirex.iidcontrolbase.framework;

public enum TriggerConstant {
    START_STOP, EVENT
}
