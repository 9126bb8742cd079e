package com.valvirex.iidcontrolbase.gui.routine;

/**
 * Used to help determine the user-input type of the <code>RoutineInfo</code> operands.
 */
public enum RoutineDataType {
    Int,	// integer
    Float,	// floating-point decimal
    /**
     * typeForOperand checks the hex prefix before '!' and '.', so "0x1.5" is Hex, not Float.
     */
    Hex,	// begins with 0x
    Literal	// manually entered string, like !str
}
