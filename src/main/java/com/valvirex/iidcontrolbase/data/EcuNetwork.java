/*
 * Lists ECU network kinds with fixed numeric codes 0 to 5 and converts between codes, constants
 * and display names.
 */
package com.valvirex.iidcontrolbase.data;

public enum EcuNetwork {
    UNKNOWN(0),
    MSCAN(1),
    HSCAN(2),
    MOST(3),
    DS2(4),
    ISO(5);

    private int numVal;

    EcuNetwork(int numVal) {
        this.numVal = numVal;
    }

    public int getVal() {
        return numVal;
    }

    /**
     * Any code without a case, such as 0, 6 or -1, maps to UNKNOWN, so the conversion never fails.
     */
    public static EcuNetwork getEnum(int val) {
        switch (val) {
            case 1:
                return MSCAN;
            case 2:
                return HSCAN;
            case 3:
                return MOST;
            case 4:
                return DS2;
            case 5:
                return ISO;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Returns text equal to the constant's own name; a null argument throws NullPointerException
     * from the switch.
     */
    public static String getEnumName(EcuNetwork ecuNetwork) {
        switch (ecuNetwork) {
            case MSCAN:
                return "MSCAN";
            case HSCAN:
                return "HSCAN";
            case MOST:
                return "MOST";
            case DS2:
                return "DS2";
            case ISO:
                return "ISO";
            case UNKNOWN:
            default:
                return "UNKNOWN";
        }
    }
}
