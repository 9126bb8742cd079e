/*
 * Names routine attributes by an attached integer code; air suspension is code 1.
 */
package com.valvirex.iidcontrolbase.data;

public enum RoutineDataSpecialAttribute {
    HAS_AIR_SUSPENSION(1);

    public final int value;

    RoutineDataSpecialAttribute(int value) {
        this.value = value;
    }
}
