/*
 * Routine kinds identified by ordinal, with NONE at ordinal 0.
 */
package com.valvirex.iidcontrolbase.data;

public enum RoutineDataType {
    NONE, SIMPLE, COMPLEX_CALL, COMPLEX_TASK, PARENT_ELEMENT, COMPLEX_APP_CALL
}
