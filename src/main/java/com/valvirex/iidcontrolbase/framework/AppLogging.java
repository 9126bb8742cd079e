package com.valvirex.iidcontrolbase.framework;

import android.util.Log;

/**
 * Static logging by type and level bit masks. Output goes to logcat and, while log_debug_to_file
 * is set, to the bluetooth log file.
 */
public class AppLogging {

    // TYPES
    ////////////////////////////////////////////////////////////////////////////////

    public static final int LOG_BLUETOOTH = 0x01;
    /**
     * Each type is one bit so masks can combine them. The default type mask 0x1f enables all five.
     */
    public static final int LOG_SCREEN_SWITCH = 0x02;
    public static final int LOG_LOADING = 0x04;
    public static final int LOG_GRAPH = 0x08;
    public static final int LOG_GUI = 0x10;

    // LOG INFO
    ////////////////////////////////////////////////////////////////////////////////

    // Levels of logging
    //  From none allowed to all output
    private static int activated_levels = 0x0f;

    // Which types of logging are activated
    private static int activated_log_types = 0x1f;

    // Should the log get saved to file as well
    private static boolean log_debug_to_file = true;

    // LOG METHOD
    ////////////////////////////////////////////////////////////////////////////////

    // log
    // Log information on demand
    public static void log(int type, int level, String s){

        // Should we output whatever we feed to the class?
        if (!((level == 0 && type == 0)
                || ((activated_log_types & type) > 0 && (level & activated_levels) > 0))) {return;}

        // Output happens only when type and level each share a bit with the active masks. Type 0
        // with level 0 always passes. Example: level 1 passes the 0x0f mask, level 0x10 does not.
        Log.d(stringForType(type), s);
        if (log_debug_to_file) GlobalFunctions.logBluetooth(
                stringForType(type) + ": " + s);

    }

    /**
     * LOG_GRAPH has no case, so it is tagged "LOG", like unknown or combined types such as 0x03.
     */
    private static String stringForType(int type) {
        switch (type) {
            default:
                return "LOG";
            case LOG_LOADING:
                return "LOADING";
            case LOG_GUI:
                return "GUI";
            case LOG_SCREEN_SWITCH:
                return "SWITCH";
            case LOG_BLUETOOTH:
                return "BLUETOOTH";
        }
    }

}
