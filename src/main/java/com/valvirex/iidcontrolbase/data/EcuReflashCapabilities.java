package com.valvirex.iidcontrolbase.data;

public enum EcuReflashCapabilities {
    LATEST(1),             // Latest firmware is installed
    UPDATABLE(2),          // Updatable ECU
    NOT_UPDATABLE(3),      // Not updateable ECU
    NO_ASSEMBLIES(4),      // No assembly avalibale
    HARDWARE_FOUND(5),     // A supported hardware has been found
    OUTDATED(6),           // outdated firmware
    NO_INFO(7),            // ECU info not found
    CHOICE(8);             // Multiple assembly choice available!

    private int numVal;

    EcuReflashCapabilities(int numVal) {
        this.numVal = numVal;
    }

    public int getVal() {
        return numVal;
    }

    /**
     * Values outside 1 to 8 fall back to NO_ASSEMBLIES, so getEnum(0) and getEnum(4) give the same
     * constant. getEnum(getVal()) returns the original constant for every value.
     */
    public static EcuReflashCapabilities getEnum(int val) {
        switch (val) {
            case 1:
                return LATEST;
            case 2:
                return UPDATABLE;
            case 3:
                return NOT_UPDATABLE;
            case 4:
                return NO_ASSEMBLIES;
            case 5:
                return HARDWARE_FOUND;
            case 6:
                return OUTDATED;
            case 7:
                return NO_INFO;
            case 8:
                return CHOICE;
            default:
                return NO_ASSEMBLIES;
        }
    }

}
