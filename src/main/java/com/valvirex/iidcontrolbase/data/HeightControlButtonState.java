/*
 * Maps height-control button states to the integer codes -1 to 8 and back; getEnum turns any
 * unmatched code into HEIGHT_CONTROL_UNKNOWN.
 */
package com.valvirex.iidcontrolbase.data;

public enum HeightControlButtonState{
    HEIGHT_CONTROL_UNKNOWN(-1),
    HEIGHT_CONTROL_NO_MODE(0),
    HEIGHT_CONTROL_OFFROAD(1),
    HEIGHT_CONTROL_STANDARD(2),
    HEIGHT_CONTROL_ACCESS(3),
    HEIGHT_CONTROL_BUMP(4),
    HEIGHT_CONTROL_OFFROAD_SWITCH(5),
    HEIGHT_CONTROL_STANDARD_SWITCH(6),
    HEIGHT_CONTROL_ACCESS_SWITCH(7),
    HEIGHT_CONTROL_BUMP_SWITCH(8);
    private int numVal;

    HeightControlButtonState(int numVal) {
        this.numVal = numVal;
    }

    public int getVal() {
        return numVal;
    }

    /**
     * Codes outside -1 to 8 fall back to HEIGHT_CONTROL_UNKNOWN, so 9 becomes UNKNOWN and
     * getConstVal then gives -1, not 9.
     */
    public static HeightControlButtonState getEnum(int val) {
        switch (val){
            case -1: return HEIGHT_CONTROL_UNKNOWN;
            case 0: return HEIGHT_CONTROL_NO_MODE;
            case 1: return HEIGHT_CONTROL_OFFROAD;
            case 2: return HEIGHT_CONTROL_STANDARD;
            case 3: return HEIGHT_CONTROL_ACCESS;
            case 4: return HEIGHT_CONTROL_BUMP;
            case 5: return HEIGHT_CONTROL_OFFROAD_SWITCH;
            case 6: return HEIGHT_CONTROL_STANDARD_SWITCH;
            case 7: return HEIGHT_CONTROL_ACCESS_SWITCH;
            case 8: return HEIGHT_CONTROL_BUMP_SWITCH;
        }
        return HEIGHT_CONTROL_UNKNOWN;
    }

    /**
     * Returns the same code as getVal for every constant, and a null argument throws because
     * switching on a null enum does. A new constant must be added to both switches, or getEnum
     * returns UNKNOWN for its code and this returns -1.
     */
    public static int getConstVal(HeightControlButtonState val){
        switch (val){
            case HEIGHT_CONTROL_UNKNOWN: return -1;
            case HEIGHT_CONTROL_NO_MODE: return 0;
            case HEIGHT_CONTROL_OFFROAD: return 1;
            case HEIGHT_CONTROL_STANDARD: return 2;
            case HEIGHT_CONTROL_ACCESS: return 3;
            case HEIGHT_CONTROL_BUMP: return 4;
            case HEIGHT_CONTROL_OFFROAD_SWITCH: return 5;
            case HEIGHT_CONTROL_STANDARD_SWITCH: return 6;
            case HEIGHT_CONTROL_ACCESS_SWITCH: return 7;
            case HEIGHT_CONTROL_BUMP_SWITCH: return 8;
        }
        return -1;
    }
}
