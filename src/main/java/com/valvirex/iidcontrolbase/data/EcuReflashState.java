package com.valvirex.iidcontrolbase.data;

public enum EcuReflashState {
    READY(1),             // Reflashed is allowed
    NO_REFLASH(2),        // No reflash is allowed
    NO_RESPONSE(3),       // No response
    NO_ASSEMBLIES(4),     // No assembly avalibale
    HARDWARE_FOUND(5),    // A supported hardware has been found

    LATEST(1),             // Latest firmware is installed
    UPDATABLE(2),          // Updatable ECU
    NOT_UPDATABLE(3),      // Not updateable ECU
    OUTDATED(6),           // outdated firmware
    NO_INFO(7),            // ECU info not found
    CHOICE(8);             // Multiple assembly choice available!


    private int numVal;

    EcuReflashState(int numVal) {
        this.numVal = numVal;
    }

    public int getVal() {
        return numVal;
    }

    /**
     * Values outside 1 to 8 fall back to NO_ASSEMBLIES. Codes 1 to 3 always give READY, NO_REFLASH
     * and NO_RESPONSE, never LATEST, UPDATABLE or NOT_UPDATABLE, which share those numbers.
     */
    public static EcuReflashState getEnum(int val) {
        switch (val) {
            case 1:
                return READY;
            case 2:
                return NO_REFLASH;
            case 3:
                return NO_RESPONSE;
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
