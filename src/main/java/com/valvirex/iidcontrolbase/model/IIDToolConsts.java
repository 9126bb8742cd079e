/*
 * Holds the fixed integer codes shared by the tool's messaging code: connection states, byte
 * offsets inside a protocol packet, destination codes, button bits, tool modes, request codes,
 * request results, response kinds and warning flags. Nothing here is computed; each value is a
 * constant that the code building packets and the code parsing them must agree on, so changing one
 * changes how every packet using it is written or read. RemoteIIDTModel reads the packet offsets
 * and header size from here, and it stores its connection state as one of the STATE_ values.
 */
package com.valvirex.iidcontrolbase.model;

/**
 * Only static final int fields with constant initializers, so Java inlines each value into the
 * classes that use it; after changing a value, those classes must be recompiled to see it.
 */
public class IIDToolConsts {
    /**
     * Connection states held by RemoteIIDTModel: it starts at NOT_CONNECTED, moves to HELPER when
     * the device list is queried and to COMMUNICATING when a pairing message arrives, and the
     * state held just before pairing (CLIENT or HELPER) decides which remote-control flag it sets.
     */
    public static final int STATE_NOT_CONNECTED     = 0;
    public static final int STATE_CONNECTING        = 1;
    public static final int STATE_CONNECTED			= 2;
    public static final int STATE_CLIENT			= 3;
    public static final int STATE_HELPER			= 4;
    public static final int STATE_COMMUNICATING		= 5;

    public static final int MAX_SELECTED            = 8;
    public static final int NA = -123456;


    /**
     * Byte offsets within a protocol packet: start at 0, length at 1, destination at 3, type at 4,
     * subtype at 5 and the message body from 6.
     */
    public static final int GAP_PROTOCOL_START_POS			= 0;
    public static final int GAP_PROTOCOL_LENGTH_POS			= 1;
    public static final int GAP_PROTOCOL_TYPE_POS			= 4;
    public static final int GAP_PROTOCOL_SUBTYPE_POS		= 5;
    /**
     * RemoteIIDTModel subtracts this header size, plus 4 more bytes, from a forwarded packet's
     * length to get the payload length.
     */
    public static final int GAP_PROTOCOL_HEADER_SIZE		= 7;
    public static final int GAP_PROTOCOL_MESSAGE_POS		= 6;



    /**
     * Offset of the destination byte; the DEST_ values below are the codes that can appear at this
     * offset.
     */
    public static final int GAP_PROTOCOL_DEST_POS			= 3;
    public static final int GAP_PROTOCOL_DEST_IIDT			= 0x01;
    public static final int GAP_PROTOCOL_DEST_EASC			= 0x02;
    public static final int GAP_PROTOCOL_DEST_MCDV			= 0x03;

    public static final int GAP_PROTOCOL_DEST_CLIENT			= 0x06;
    public static final int GAP_PROTOCOL_DEST_SERVER			= 0x05;
    public static final int GAP_PROTOCOL_DEST_GUI			= 0x04;

    /**
     * Each non-zero button code is a single bit (0x02, 0x04, 0x20, 0x40), and NONE is 0, meaning
     * no bit is set.
     */
    public static final int GAP_BUTTON_NONE					= 0x00;
    public static final int GAP_BUTTON_BACK					= 0x02;
    public static final int GAP_BUTTON_DOWN					= 0x04;
    public static final int GAP_BUTTON_UP					= 0x20;
    public static final int GAP_BUTTON_RESUME				= 0x40;

    /**
     * The two negative modes lie outside the 0 to 8 range used by the other modes.
     */
    public static final int GAP_MODE_NONE					= -1;
    public static final int GAP_MODE_INTEGRATED_INTERFACE	= -2;
    public static final int GAP_MODE_OUT_OF_MENU			= 0;
    public static final int GAP_MODE_LOGGING				= 1;
    public static final int GAP_MODE_HEIGHT_CONTROL			= 2;
    public static final int GAP_MODE_CCF					= 3;
    public static final int GAP_MODE_FAULTS					= 4;
    public static final int GAP_MODE_ROUTINE				= 5;
    public static final int GAP_MODE_IO						= 6;
    public static final int GAP_MODE_UNLOCK					= 7;
    public static final int GAP_MODE_AUTO_CALIB             = 8;

    /**
     * Request codes run from 0 to 61; the two test requests are kept apart at 100 and 101.
     */
    public static final int GAP_REQUEST_START_LOGGING		= 0x01;
    public static final int GAP_REQUEST_STOP_LOGGING		= 0x00;
    public static final int GAP_REQUEST_MENU_DATA			= 0x02;
    public static final int GAP_REQUEST_TASK_DONE			= 0x03;
    public static final int GAP_REQUEST_LV_DATA				= 4;
    public static final int GAP_REQUEST_ECU_DATA			= 3;
    public static final int GAP_REQUEST_IO_DATA				= 5;
    public static final int GAP_REQUEST_CCF_DATA			= 6;
    public static final int GAP_REQUEST_FAULTS				= 7;
    public static final int GAP_REQUEST_STOP_HEIGHT_CONTROL	= 8;
    public static final int GAP_REQUEST_START_HEIGHT_CONTROL	= 9;
    public static final int GAP_REQUEST_DEVICE_INFO			= 10;
    public static final int GAP_REQUEST_INTERFACE_ON		= 11;
    public static final int GAP_REQUEST_INTERFACE_OFF		= 12;
    public static final int GAP_REQUEST_DATA_SIZE			= 13;
    public static final int GAP_REQUEST_UPLOAD_CCF			= 14;
    public static final int GAP_REQUEST_START_CCF			= 15;
    public static final int GAP_REQUEST_ECU_FITTED			= 16;
    public static final int GAP_REQUEST_ACTIVATION_CODE		= 17;
    public static final int GAP_REQUEST_CLEAR_FAULTS		= 18;
    public static final int GAP_REQUEST_START_IO			= 19;
    public static final int GAP_REQUEST_STOP_IO				= 20;
    public static final int GAP_REQUEST_FILE_VERSIONS		= 21;
    public static final int GAP_REQUEST_MENU_FITTED			= 22;
    public static final int GAP_REQUEST_TOGGLE_LV			= 23;
    public static final int GAP_REQUEST_UPDATE_CCF_VALUE	= 24;
    public static final int GAP_REQUEST_SELECT_IO			= 25;
    public static final int GAP_REQUEST_UPDATE_IO_VALUE		= 26;
    public static final int GAP_REQUEST_UNLOCK_TOOL			= 27;
    public static final int GAP_REQUEST_EXECUTE_TASK		= 28;
    public static final int GAP_REQUEST_TOOL_MODE			= 29;
    public static final int GAP_REQUEST_TIMER_TEST			= 30;
    public static final int GAP_REQUEST_CALIB_VALUE			= 31;
    public static final int GAP_REQUEST_SET_H_CALIB_VALUE	= 32;
    public static final int GAP_REQUEST_SET_CALIB_VALUE		= 33;
    public static final int GAP_REQUEST_START_AUTO_CALIB	= 34;
    public static final int GAP_REQUEST_LANG_MENU			= 35;
    public static final int GAP_REQUEST_FIRM_DATA			= 36;
    public static final int GAP_REQUEST_REFLASH_INFO     	= 37;
    public static final int GAP_REQUEST_RECOVERY_DATA		= 38;
    public static final int GAP_REQUEST_SET_DEBUG_LOGGING	= 39;
    public static final int GAP_REQUEST_FORCE_EXIT_INTERFACE= 40;
    public static final int GAP_REQUEST_ECU_RESCAN		    = 41;
    public static final int GAP_REQUEST_STREAM_DATA			= 42;

    public static final int GAP_REQUEST_ABORT_TASK_SCREEN	= 43;
    public static final int GAP_REQUEST_ADD_FAV_CCF			= 44;
    public static final int GAP_REQUEST_CCF_FULL_READ		= 45;
    public static final int GAP_REQUEST_CCF_FULL_WRITE		= 46;

    public static final int GAP_REQUEST_BIG_REFLASH         = 46;
    public static final int GAP_REQUEST_BIG_REFLASH_FILES   = 47;
    public static final int GAP_REQUEST_ENTER_SNOWMOBILE_MODE	= 48;
    public static final int GAP_REQUEST_STARTECH_HEIGHT	    = 49;
    public static final int GAP_REQUEST_TASK_COMMAND		= 50;

    public static final int GAP_REQUEST_EXIT_SNOWMOBILE_MODE	= 51;
    public static final int GAP_REQUEST_SWITCH_ENGINE_MAP	= 52;
    /**
     * Belongs to the same request numbering, taking the next value after 52, despite its different
     * prefix.
     */
    public static final int GAP_CHANGE_STARTECH_HEIGHT		= 53;
    public static final int GAP_REQUEST_TOGGLE_AUTO_LOGGING	= 54;
    public static final int GAP_REQUEST_IO_REQUEST			= 55;
    public static final int GAP_REQUEST_SET_JUKEBOX_CONFIG  = 56;
    public static final int GAP_REQUEST_SET_LICENSE_VERSION = 57;
    public static final int GAP_REQUEST_GET_LICENSE_VERSION = 58;
    public static final int GAP_REQUEST_ISO14229_REQUEST    = 59;
    public static final int GAP_REQUEST_ONLINE_TOOL_FLAG    = 60;
    public static final int GAP_REQUEST_START_ROUTINE       = 61;

    public static final int GAP_REQUEST_TEST_PING           = 100;
    public static final int GAP_REQUEST_TEST_BURST          = 101;

    /**
     * Outcome of a request: 0 succeeded, 1 failed, 2 cancelled, declared here out of numeric
     * order.
     */
    public static final int GAP_REQUEST_CANCELLED				= 2;
    public static final int GAP_REQUEST_SUCCEEDED				= 0;
    public static final int GAP_REQUEST_FAILED					= 1;


    /**
     * Response kinds for warning windows; the numbering skips 4 to 6.
     */
    public static final int GAP_RESPONSE_WARNING_TIMED				= 0;
    public static final int GAP_RESPONSE_WARNING_TIMED_WITH_SKIP	= 1;
    public static final int GAP_RESPONSE_WARNING_CONFIRM			= 2;
    public static final int GAP_RESPONSE_WARNING_CHOICE				= 3;
    public static final int GAP_RESPONSE_WARNING_CONFIRM_WITH_ABORT	= 7;
    public static final int GAP_RESPONSE_WARNING_DONE				= 8;
    public static final int GAP_RESPONSE_HIDE_WINDOW				= 9;
    public static final int GAP_RESPONSE_SHOW_WINDOW				= 10;
    public static final int GAP_RESPONSE_WARNING_ABORT				= 11;
    public static final int GAP_RESPONSE_PICKER_CHANGED				= 12;


    /**
     * Stages reported for a user task, from 0 done to 2 progress.
     */
    public static final int GAP_USER_TASK_DONE				= 0;
    public static final int GAP_USER_TASK_START_PROGRESS	= 1;
    public static final int GAP_USER_TASK_PROGRESS			= 2;


    /**
     * Answer codes, starting with 0 for still waiting.
     */
    public static final int GAP_RESPONSE_WAIT				= 0;
    public static final int GAP_RESPONSE_YES				= 1;
    public static final int GAP_RESPONSE_NO					= 2;
    public static final int GAP_RESPONSE_CONTINUE			= 3;
    public static final int GAP_RESPONSE_ABORT				= 4;
    public static final int GAP_RESPONSE_PROGRESS			= 4;
    public static final int GAP_RESPONSE_PROGRESS_START		= 5;
    public static final int GAP_RESPONSE_DONE				= 6;


    /**
     * Warning flags, mostly single bits meant for testing with a mask.
     */
    public static final int GAP_WARNING_CONFIRM					= 0x02;
    /**
     * 0x82 is ABORT (0x80) combined with CONFIRM (0x02), so a mask test for either of those flags
     * also matches this value.
     */
    public static final int GAP_WARNING_CONFIRM_ABORT			= 0x82;
    public static final int GAP_WARNING_YES_NO					= 0x40;
    public static final int GAP_WARNING_ABORT					= 0x80;
    public static final int GAP_WARNING_MENU_NOT_MENDATORY		= 0x10;
    /**
     * Written in decimal, but 1, 4 and 8 are also single bits (0x01, 0x04, 0x08), distinct from
     * the hex flags.
     */
    public static final int GAP_WARNING_6SECS_FORCED			= 1;
    public static final int GAP_WARNING_6SECS_FIRST_TIME		= 4;
    public static final int GAP_WARNING_AUTO_CONFIRM			= 0x20;
    public static final int GAP_WARNING_READ_SOURCE				= 8;
    public static final int GAP_WARNING_RECEIVED_LINE_TEXT	    = 13;
}
