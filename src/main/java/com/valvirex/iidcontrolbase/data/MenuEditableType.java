/*
 * Maps the integer editable-menu codes 0 to 7 to named constants, with a reverse lookup from an
 * integer.
 */
package com.valvirex.iidcontrolbase.data;

public enum MenuEditableType {
    NONE(0), CALIBRATION_ROOT(1), SERVICE_ROOT(2), CALIBRATION_ECU(3), SERVICE_ECU(4), PARENT(5), AIR_SUSPENSION_REQUIRED(6), DUMMY(7);

    public final int value;

    MenuEditableType(int value) {
        this.value = value;
    }

    /**
     * Scans values() in order; any code with no matching constant, such as 9 or -1, falls back to
     * NONE instead of failing.
     */
    public static MenuEditableType create(int value) {
        for (MenuEditableType type : MenuEditableType.values())
            if (type.value == value)
                return type;
        return NONE;
    }
}
