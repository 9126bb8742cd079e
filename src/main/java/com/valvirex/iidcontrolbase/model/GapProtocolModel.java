/*
 * Almost all state is static and shared: the list of waiting queries, the stack of HUD listeners,
 * the current tool mode, the running task and the last reply buffers. The lazily created singleton
 * holds only the main interface, the progress figures and the last error. Senders build
 * little-endian payloads with le and join, then send queues a query (unless it expects no reply)
 * and starts the main-looper tick that times it. interpretBytes handles unsolicited frames first,
 * then acknowledgements, then replies. readReply writes a reply's data into CarDataModel,
 * BluetoothControlModel or the static buffers before finish removes the query and calls its
 * listener.
 */
package com.valvirex.iidcontrolbase.model;

import android.os.Handler;
import android.os.Looper;

import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.FaultData;
import com.valvirex.iidcontrolbase.data.GapMessageData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.HeightControlButtonState;
import com.valvirex.iidcontrolbase.data.HeightControlData;
import com.valvirex.iidcontrolbase.data.LiveTunePack;
import com.valvirex.iidcontrolbase.data.MainInterfaceData;
import com.valvirex.iidcontrolbase.data.RoutineData;
import com.valvirex.iidcontrolbase.data.TaskVariableData;
import com.valvirex.iidcontrolbase.data.UserFlagData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.VehPartData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialogWheelAdapter;
import com.valvirex.iidcontrolbase.gui.routine.JobSession;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The tool protocol. A request becomes a frame (GapMessageData, destination IIDT) whose type is
 * the request code, queued as a GapQueryData and sent through BluetoothControlModel. The tool's
 * frames (destination GUI) come back through interpretBytes: a frame whose type is a request code
 * completes the oldest query waiting for it (subtype 0xFF fails it), type 2 acknowledges one,
 * and types 0x1F to 0x23 drive the HUD, its text lines, the debug log, the live values and the log's events.
 * A query that gets no answer is sent again every 2.5 s, 5 times, then fails (state 5).
 */
public class GapProtocolModel {

    private static final int TYPE_ACK = 2;
    private static final int TYPE_HUD = 0x1F;
    private static final int TYPE_TEXT = 0x20;
    private static final int TYPE_DEBUG = 0x21;
    private static final int TYPE_LIVE_VALUE = 0x22;
    private static final int TYPE_EVENT = 0x23;
    /**
     * Frame type with which respondWith answers a prompt of the tool, the answer going in the
     * subtype.
     */
    private static final int TYPE_RESPONSE = 16;
    /**
     * A reply with this subtype matches any waiting query of its type and fails it, unless that
     * query itself expects subtype 0xFF.
     */
    private static final int SUBTYPE_FAILED = 0xFF;
    /**
     * Unit of a query's timer: each tick adds one to every waiting query's timer, so a maxTimer of
     * 25 resends after 2.5 s.
     */
    private static final int TICK_MS = 100;

    public static GapProtocolModel singleton;

    /**
     * Waiting queries in send order, oldest first; every access goes through synchronized
     * (queries), since the tick, the senders and the frame reader all change it.
     */
    private static final ArrayList<GapQueryData> queries = new ArrayList<>();
    /**
     * Used as a stack: the last added listener receives HUD events, and removing it hands them
     * back to the one beneath.
     */
    private static final ArrayList<GapProtocolResponseListener> responseListeners = new ArrayList<>();
    /**
     * The reply layout of each pending task command, read by readReply and dropped in finish
     * whatever the outcome.
     */
    private static final HashMap<GapQueryData, TaskVariableData[]> taskResponseVars = new HashMap<>();
    /**
     * Made on the first queued query and bound to the main looper, so the tick and the listeners
     * it fails run on the main thread.
     */
    private static Handler timerHandler;
    private static BaseActivity baseActive;
    private static ArrayList<CustomDialogWheelAdapter> pickerArray = new ArrayList<>();
    private static HeightControlData heightControl = new HeightControlData();

    private static int toolMode = IIDToolConsts.GAP_MODE_OUT_OF_MENU;
    /**
     * Byte 1 of the tool mode reply; nonzero means the tool reported its mode as locked.
     */
    private static boolean modeLocked = false;
    // from the reply to 48 until the reply to 51 the tool sends its values by their index in the snowmobile array
    private static boolean snowmobileMode = false;
    private static boolean scanComplete = false;
    /**
     * The mode last sent to the tool, set only when the request could be sent; the tool's reply
     * does not change it.
     */
    private static int debugMode = 0;
    private static int taskId = 0;
    /**
     * The query that started the running task; its failure ends the task through finish.
     */
    private static GapQueryData taskQuery;
    /**
     * Outcome of the last task, written by endTask and cleared by startTask.
     */
    private static boolean success = false;
    private static boolean done = false;
    /**
     * The whole payload of the latest ISO 14229 reply, replaced on each one.
     */
    private static byte[] isoBuffer = new byte[0];
    /**
     * Payload of the latest reply to a request code of 0x47 or more that readReply has no case
     * for.
     */
    private static byte[] updaterResponseBuffer = new byte[0];
    private static long lastFrameTime = 0;
    /**
     * Milliseconds between the timestamps of the last two GUI frames; it stays 0 until a second
     * frame arrives.
     */
    private static long demoTimeOffset = 0;

    private final MainInterfaceData mainI = new MainInterfaceData();
    /**
     * Kept in units of totalProgress; progress() turns it into percent, e.g. 30 of 60 gives 50.
     */
    private float progress = 0;
    private int totalProgress = 100;
    private String titleString = "";
    /**
     * Passed to writeLine with each text line of the tool.
     */
    private boolean loggingDebug = false;
    /**
     * The first payload byte of the last completed reply, as a signed byte.
     */
    private int lastError = 0;

    /**
     * Every 100 ms each waiting query's timer goes up by one; on reaching maxTimer the timer goes
     * back to 0 and the query is sent again while retries remain, else it is taken out. With 5
     * retries a query is sent 6 times before it fails. Failed queries are finished after the lock
     * is released.
     */
    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            ArrayList<GapQueryData> failed = new ArrayList<>();
            synchronized (queries) {
                // Iterates a copy because the loop removes queries from the list.
                for (GapQueryData query : new ArrayList<>(queries)) {
                    query.setTimer(query.getTimer() + 1);
                    if (query.getTimer() < query.getMaxTimer()) continue;
                    query.setTimer(0);
                    if (query.getRetriesAllowed() > 0) {
                        query.setRetriesAllowed(query.getRetriesAllowed() - 1);
                        query.setQueryState(GapQueryData.QUERY_STATE_RETRYING);
                        BluetoothControlModel.getSharedInstance().sendToDevice(query);
                    } else {
                        queries.remove(query);
                        failed.add(query);
                    }
                }
                // The tick reposts itself only while queries wait; send starts it again when a
                // query enters an empty list.
                if (!queries.isEmpty()) timerHandler.postDelayed(this, TICK_MS);
            }
            for (GapQueryData query : failed) finish(query, GapQueryData.QUERY_STATE_FAILED);
        }
    };

    /**
     * Created on first use; most state is static, so the instance carries only per-session display
     * data.
     */
    public static GapProtocolModel getSingleton() {
        if (singleton == null) singleton = new GapProtocolModel();
        return singleton;
    }

    public static GapProtocolModel getSharedInstance() {
        return getSingleton();
    }

    /**
     * Only makes sure the singleton exists.
     */
    public static void queryInit() {
        getSingleton();
    }

    /** Drops every waiting query; runs on each clearCurrentData, also before queryInit. */
    public static void queryReset() {
        synchronized (queries) {
            queries.clear();
        }
        // Clears the running task without touching done or success.
        taskQuery = null;
        if (singleton != null) singleton.mainI.setDoingTask(false);
        toolMode = IIDToolConsts.GAP_MODE_OUT_OF_MENU;
    }

    public static void setBaseActive(BaseActivity activity) {
        baseActive = activity;
    }

    // ----- sending

    private static GapQueryData send(int request, int type, int subtype, byte[] payload, GapProtocolListener listener) {
        BluetoothControlModel bt = BluetoothControlModel.getSharedInstance();
        if (bt.getService() == null || bt.getCurrentlyUsedDevice() == null) return null;
        GapQueryData query = bt.newQueryForCurrentDevice();
        query.setRequest(request);
        query.setListener(listener);
        query.setCommand(new GapMessageData(type, subtype & 0xFF, IIDToolConsts.GAP_PROTOCOL_DEST_IIDT,
                payload == null || payload.length == 0 ? null : ByteBuffer.wrap(payload)));
        query.setSuccessResponse(new GapMessageData(request, 0, IIDToolConsts.GAP_PROTOCOL_DEST_GUI, null));
        if (request >= 0) {
            synchronized (queries) {
                // The tick runs only while the list is non-empty, so it is started when the first
                // query arrives; removing any pending tick first keeps a single chain of ticks.
                if (queries.isEmpty()) {
                    if (timerHandler == null) timerHandler = new Handler(Looper.getMainLooper());
                    timerHandler.removeCallbacks(tick);
                    timerHandler.postDelayed(tick, TICK_MS);
                }
                // Queued before it is sent, so a reply that arrives at once still finds its query.
                queries.add(query);
            }
        }
        query.setQueryState(GapQueryData.QUERY_STATE_SENT);
        bt.sendToDevice(query);
        return query;
    }

    /** A frame that expects no reply. */
    private static void sendFrame(int type, int subtype, byte[] payload) {
        // A request code of -1 keeps the frame out of the queue and the timer.
        send(-1, type, subtype, payload, null);
    }

    /**
     * The request code is also the frame type, with subtype 0.
     */
    public static void request(int requestCode, GapProtocolListener listener) {
        // 46 writes the selected value of the full CCF list: its place and wanted value, as 24 gives them
        send(requestCode, requestCode, 0, requestCode == IIDToolConsts.GAP_REQUEST_CCF_FULL_WRITE
                ? ccfValueWrite(CarDataModel.getSharedInstance().getSelectedValue()) : null, listener);
    }

    /**
     * The ECU id goes in the subtype, the reply is awaited with subtype 0.
     */
    public static void ecuRequest(int requestCode, int ecu, GapProtocolListener listener) {
        send(requestCode, requestCode, ecu, null, listener);
    }

    /**
     * Little-endian, low byte first; bytes beyond length are dropped, e.g. le(0x12345, 2) gives
     * {0x45, 0x23}.
     */
    private static byte[] le(long value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = (byte) (value >> (8 * i));
        return bytes;
    }

    /**
     * A byte array is copied whole and an Integer writes its low 8 bits as one byte, e.g. join(1,
     * le(5, 2)) gives {1, 5, 0}; any other part type fails the cast.
     */
    private static byte[] join(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof byte[]) out.write((byte[]) part, 0, ((byte[]) part).length);
            else out.write((Integer) part);
        }
        return out.toByteArray();
    }

    public static void doSoftwareConnect() {
        // When this query finishes, finish sends BluetoothEvent.CONNECT, whatever its outcome.
        request(IIDToolConsts.GAP_REQUEST_INTERFACE_ON, BluetoothControlModel.getSharedInstance());
    }

    public void sendRecoveryMessage() {
        // The reply sets the tool mode, the mode lock and the tool's state flags.
        request(IIDToolConsts.GAP_REQUEST_TOOL_MODE, BluetoothControlModel.getSharedInstance());
    }

    /**
     * Operation 0 reads the height, min and max; any other operation sends the wanted height in mm
     * as LE16 and runs as a task in height control mode.
     */
    public static void startechHeightControl(int operation, int mm, GapProtocolListener listener) {
        if (operation == 0)
            request(IIDToolConsts.GAP_REQUEST_STARTECH_HEIGHT, listener);
        else
            startTask(send(IIDToolConsts.GAP_CHANGE_STARTECH_HEIGHT, IIDToolConsts.GAP_CHANGE_STARTECH_HEIGHT, 0, le(mm, 2), listener), IIDToolConsts.GAP_MODE_HEIGHT_CONTROL);
    }

    /**
     * The code is sent as LE32 and runs as a task in unlock mode.
     */
    public static void unlockTool(int code, GapProtocolListener listener) {
        startTask(send(IIDToolConsts.GAP_REQUEST_UNLOCK_TOOL, IIDToolConsts.GAP_REQUEST_UNLOCK_TOOL, 0, le(code, 4), listener), IIDToolConsts.GAP_MODE_UNLOCK);
    }

    /**
     * Each char is sent as its low byte, followed by 1 or 0 for the flag.
     */
    public static void executeTask(char task, char parameter, boolean flag, GapProtocolListener listener) {
        startTask(send(IIDToolConsts.GAP_REQUEST_EXECUTE_TASK, IIDToolConsts.GAP_REQUEST_EXECUTE_TASK, 0,
                new byte[]{(byte) task, (byte) parameter, (byte) (flag ? 1 : 0)}, listener), IIDToolConsts.GAP_MODE_ROUTINE);
    }

    /**
     * Four bytes: routine tool id LE16, session level, security type; the ECU id goes in the
     * subtype, 0 without an ECU.
     */
    public static void requestRoutine(RoutineData routine, EcuData ecu, GapProtocolListener listener) {
        startTask(send(IIDToolConsts.GAP_REQUEST_START_ROUTINE, IIDToolConsts.GAP_REQUEST_START_ROUTINE, ecu == null ? 0 : ecu.getEcuId(),
                join(le(routine.getRoutineToolID(), 2), routine.getSessionLevel(), routine.getSecurityType()), listener), IIDToolConsts.GAP_MODE_ROUTINE);
    }

    /**
     * The ECU id is the payload, not the subtype; the reply lists the ECUs that could not be
     * cleared.
     */
    public static void clearFaultsForEcu(int ecuId, GapProtocolListener listener) {
        startTask(send(IIDToolConsts.GAP_REQUEST_CLEAR_FAULTS, IIDToolConsts.GAP_REQUEST_CLEAR_FAULTS, 0, new byte[]{(byte) ecuId}, listener), IIDToolConsts.GAP_MODE_ROUTINE);
    }

    /** The tool is in the task's mode from its request until the task ends or is refused. */
    private static void startTask(GapQueryData query, int mode) {
        if (query == null) return;
        taskQuery = query;
        done = false;
        success = false;
        getSingleton().mainI.setDoingTask(true);
        setCurrentToolMode(mode);
    }

    /**
     * Reached from a HUD done event or when the task's query fails; it always puts the tool back
     * out of the menu.
     */
    private static void endTask(boolean succeeded) {
        taskQuery = null;
        success = succeeded;
        done = true;
        getSingleton().mainI.setDoingTask(false);
        setCurrentToolMode(IIDToolConsts.GAP_MODE_OUT_OF_MENU);
    }

    public static void respondWith(int response) {
        sendFrame(TYPE_RESPONSE, response, null);
    }

    public static void nextWarningStep() {
        respondWith(IIDToolConsts.GAP_RESPONSE_CONTINUE);
    }

    /**
     * The button travels in the subtype of a menu data frame, and no reply is awaited.
     */
    public static void pushButton(int button) {
        sendFrame(IIDToolConsts.GAP_REQUEST_MENU_DATA, button, null);
    }

    /** The tool answers a button as it answers request 9, with its heights and mode. */
    public static void pushSuspensionButton(int button) {
        // Queued with no listener, so the reply only updates heightControl through readReply; the
        // button goes in the subtype while the reply is matched with subtype 0.
        send(IIDToolConsts.GAP_REQUEST_START_HEIGHT_CONTROL, IIDToolConsts.GAP_REQUEST_START_HEIGHT_CONTROL, button, null, null);
    }

    /**
     * Returns false when there is no device to send to, leaving debugMode unchanged.
     */
    public static boolean toggleDebugMode(int mode) {
        if (send(IIDToolConsts.GAP_REQUEST_SET_DEBUG_LOGGING, IIDToolConsts.GAP_REQUEST_SET_DEBUG_LOGGING, 0, new byte[]{(byte) mode}, null) == null)
            return false;
        debugMode = mode;
        return true;
    }

    public static boolean isDebugMode() {
        return debugMode != 0;
    }

    /**
     * Selecting appends the value at the index equal to the current list size; deselecting uses
     * its present index. Live value frames later name the value by that index. Payload: 1 or 0,
     * ECU id (the value's parent ECU when none is given, else 0), log offset LE16, length: 5
     * bytes.
     */
    public static void toggleSelectionForLiveValue(ValueData value, EcuData ecu, GapProtocolListener listener, android.app.Activity activity) {
        ArrayList<ValueData> selected = CarDataModel.getSharedInstance().getSelectedLiveValues();
        boolean select = !value.isSelected();
        int index = select ? selected.size() : selected.indexOf(value);
        if (ecu == null) ecu = value.getParentECU();
        value.setSelected(select);
        send(IIDToolConsts.GAP_REQUEST_TOGGLE_LV, IIDToolConsts.GAP_REQUEST_TOGGLE_LV, index,
                join(select ? 1 : 0, ecu == null ? 0 : ecu.getEcuId(), le(value.getLogOffset(), 2), value.getLength()), listener);
    }

    public static void toggleAutoLogging(boolean on, GapProtocolListener listener) {
        send(IIDToolConsts.GAP_REQUEST_TOGGLE_AUTO_LOGGING, IIDToolConsts.GAP_REQUEST_TOGGLE_AUTO_LOGGING, 0, new byte[]{(byte) (on ? 1 : 0)}, listener);
    }

    /**
     * Payload: pack id LE32, default index, default config, then one byte per tune index, e.g. 3
     * tunes give 9 bytes.
     */
    public static void sendLiveTunesConfig(LiveTunePack pack) {
        byte[] tunes = new byte[pack.getPackTunes().size()];
        for (int i = 0; i < tunes.length; i++) tunes[i] = (byte) pack.getPackTunes().get(i).getIndex();
        sendFrame(IIDToolConsts.GAP_REQUEST_SET_JUKEBOX_CONFIG, 0, join(le(pack.getPackID(), 4), pack.getDefaultIndex(), pack.getDefaultConfig(), tunes));
    }

    public static void sendIOControlForIndex(int index, int mode, int value) {
        // The output's index goes in the subtype, followed by the mode byte and the value as LE32.
        sendFrame(IIDToolConsts.GAP_REQUEST_IO_REQUEST, index, join(mode, le(value, 4)));
    }

    public static void updateCCFValue(ValueData value, EcuData ecu, GapProtocolListener listener) {
        // The ECU is dereferenced, so it must not be null.
        send(IIDToolConsts.GAP_REQUEST_UPDATE_CCF_VALUE, IIDToolConsts.GAP_REQUEST_UPDATE_CCF_VALUE, ecu.getEcuId(), ccfValueWrite(value), listener);
    }

    /**
     * Ten bytes: offset LE16, bit mask LE32, wanted value LE32. The first wanted value is used, or
     * 0 when none is set; a position of 0x00030010 gives offset 0x0010.
     */
    private static byte[] ccfValueWrite(ValueData value) {
        int wanted = value.getWantedValue().isEmpty() ? 0 : value.getWantedValue().get(0);
        // a configuration's place in the tool's block is its permanent identifier's: offset (low 16 bits of the position) and bit mask
        return join(le(value.getPermanentIdentifier().getPosition() & 0xFFFF, 2), le(value.getPermanentIdentifier().getBitMask(), 4), le(wanted, 4));
    }

    public static void sendCCFUpdateTotal(int total, GapProtocolListener listener) {
        // The total is sent as LE16, so values above 65535 lose their high bits.
        send(IIDToolConsts.GAP_REQUEST_START_CCF, IIDToolConsts.GAP_REQUEST_START_CCF, 0, le(total, 2), listener);
    }

    public static void selectIOValue(ValueData value, EcuData ecu, GapProtocolListener listener) {
        // The range in the reply is written to the model's selected value, not to the value passed
        // here, so the two should be the same.
        send(IIDToolConsts.GAP_REQUEST_SELECT_IO, IIDToolConsts.GAP_REQUEST_SELECT_IO, ecu == null ? 0 : ecu.getEcuId(),
                join(le(value.getLogOffset(), 2), value.getLength()), listener);
    }

    public static void updateIOValue(int value, GapProtocolListener listener) {
        send(IIDToolConsts.GAP_REQUEST_UPDATE_IO_VALUE, IIDToolConsts.GAP_REQUEST_UPDATE_IO_VALUE, 0, le(value, 4), listener);
    }

    public static void requestLicenseVersion(int index, GapProtocolListener listener) {
        send(IIDToolConsts.GAP_REQUEST_GET_LICENSE_VERSION, IIDToolConsts.GAP_REQUEST_GET_LICENSE_VERSION, index, null, listener);
    }

    public static void sendLicenseVersion(int version, int index, GapProtocolListener listener) {
        send(IIDToolConsts.GAP_REQUEST_SET_LICENSE_VERSION, IIDToolConsts.GAP_REQUEST_SET_LICENSE_VERSION, index, le(version, 4), listener);
    }

    public static void sendSDData(byte[] block, int length, int address, int kind, GapProtocolListener listener) {
        byte[] data = new byte[length];
        // Only the first length bytes are sent; a length longer than the block throws.
        System.arraycopy(block, 0, data, 0, length);
        // Payload: address LE32, then the data; the kind goes in the subtype.
        send(IIDToolConsts.GAP_REQUEST_STREAM_DATA, IIDToolConsts.GAP_REQUEST_STREAM_DATA, kind, join(le(address, 4), data), listener);
    }

    public static void sendDataStream(byte[] stream, int length, GapProtocolListener listener) {
        byte[] data = new byte[length];
        System.arraycopy(stream, 0, data, 0, length);
        send(IIDToolConsts.GAP_REQUEST_STREAM_DATA, IIDToolConsts.GAP_REQUEST_STREAM_DATA, 0, data, listener);
    }

    public static void sendToolFlag(UserFlagData flag, GapProtocolListener listener) {
        // The flag index LE16 followed by the value's characters, one ISO-8859-1 byte each, with
        // no terminator.
        send(IIDToolConsts.GAP_REQUEST_ONLINE_TOOL_FLAG, IIDToolConsts.GAP_REQUEST_ONLINE_TOOL_FLAG, 0,
                join(le(flag.getToolFlagIndex(), 2), flag.getValue().getBytes(StandardCharsets.ISO_8859_1)), listener);
    }

    public static void requestToolISO14229(int ecuRel, JobSession session, byte[] did, int didLength, GapProtocolListener listener) {
        byte[] data = new byte[didLength];
        System.arraycopy(did, 0, data, 0, didLength);
        // Payload: the session's ordinal as one byte, then the DID bytes; readReply stores the
        // reply in isoBuffer before the listener is called.
        send(IIDToolConsts.GAP_REQUEST_ISO14229_REQUEST, IIDToolConsts.GAP_REQUEST_ISO14229_REQUEST, ecuRel, join(session.ordinal(), data), listener);
    }

    public static void addReflashWithID(int packageId, int index, GapProtocolListener listener) {
        // The package id LE16, with its index in the subtype.
        send(IIDToolConsts.GAP_REQUEST_BIG_REFLASH_FILES, IIDToolConsts.GAP_REQUEST_BIG_REFLASH_FILES, index, le(packageId, 2), listener);
    }

    public static void executeReflashWithId(GapProtocolListener listener) {
        // No payload; runs as a task in routine mode.
        startTask(send(IIDToolConsts.GAP_REQUEST_BIG_REFLASH, IIDToolConsts.GAP_REQUEST_BIG_REFLASH, 0, null, listener), IIDToolConsts.GAP_MODE_ROUTINE);
    }

    /** The task XML gives the frame's type and subtype and the reply that completes it. */
    public static void sendTaskCommand(int type, int subtype, int replyType, int replySubtype, byte[] payload, int length,
                                       GapProtocolListener listener, TaskVariableData[] responseVars) {
        byte[] data = new byte[length];
        System.arraycopy(payload, 0, data, 0, length);
        // Queued under the task command code so readReply can find its layout, while the frame
        // itself carries the XML's type.
        GapQueryData query = send(IIDToolConsts.GAP_REQUEST_TASK_COMMAND, type, subtype, data, listener);
        if (query != null) {
            // Replaces the default awaited reply, so waitingQuery matches the XML's reply type and
            // subtype.
            query.setSuccessResponse(new GapMessageData(replyType, replySubtype, IIDToolConsts.GAP_PROTOCOL_DEST_GUI, null));
            query.getTransactionalResponse().clear();
            // Kept until finish, so readReply can split the reply into these variables.
            taskResponseVars.put(query, responseVars);
        }
    }

    public static void requestUpdaterFor(int code, GapProtocolListener listener) {
        // The code is both the request and the frame type; readReply stores the reply in
        // updaterResponseBuffer when the code is 0x47 or more.
        send(code, code, 0, null, listener);
    }

    /** Reads the FAT header (0x14 bytes, answered as 0x57) or a FAT block (answered as 0x54). */
    public static void requestUpdaterFatMemory(int size, int block, GapProtocolListener listener) {
        int request = size == 0x14 ? 0x57 : 0x54;
        // The size goes in the subtype and the block number as LE32.
        send(request, request, size, le(block, 4), listener);
    }

    public static void requestUpdaterForProgramBlock(byte[] data, int writeFunction, int address, boolean encrypted, int checksum, GapProtocolListener listener) {
        // Payload: address LE32, 1 or 0 for encryption, checksum LE32, then the data; the write
        // function goes in the subtype. Replies of type 0x54 complete the oldest query waiting for
        // them.
        send(0x54, 0x54, writeFunction, join(le(address, 4), encrypted ? 1 : 0, le(checksum, 4), data), listener);
    }

    public static void requesUpdaterForEraseBlocks(int startBlock, int blockCount, GapProtocolListener listener) {
        // Payload: first block LE32, block count LE32.
        send(0x53, 0x53, 0, join(le(startBlock, 4), le(blockCount, 4)), listener);
    }

    public static byte[] getUpdaterResponseBuffer() {
        return updaterResponseBuffer;
    }

    public static byte[] getISOBuffer() {
        return isoBuffer;
    }

    // ----- query bookkeeping

    public static void removeQueriesFromListener(GapProtocolListener listener) {
        // Removed queries are not finished: no listener is called and they are neither resent nor
        // failed.
        synchronized (queries) {
            for (GapQueryData query : new ArrayList<>(queries))
                if (query.getListener() == listener) queries.remove(query);
        }
    }

    public static void removeQueriesFromDevice(DeviceData device) {
        if (device == null) return;
        synchronized (queries) {
            for (GapQueryData query : new ArrayList<>(queries))
                if (java.util.Objects.equals(query.getDevice(), device.getDevice())) queries.remove(query);
        }
    }

    /**
     * Returns the oldest query awaiting this reply type whose subtype matches, or any of that type
     * when the reply subtype is 0xFF. Two queries waiting for type 0x54 are answered oldest first.
     */
    private static GapQueryData waitingQuery(int type, int subtype) {
        synchronized (queries) {
            for (GapQueryData query : queries) {
                GapMessageData expected = query.getSuccessResponse();
                if (expected.getMessageType() == type && (subtype == expected.getMessageSubtype() || subtype == SUBTYPE_FAILED))
                    return query;
            }
        }
        return null;
    }

    /**
     * The query leaves the list before its listener runs, so a listener that sends the same
     * request again is not matched by this reply. The state and the task's end are set first, so
     * the listener reads the final state, done and success.
     */
    private static void finish(GapQueryData query, int state) {
        synchronized (queries) {
            queries.remove(query);
        }
        taskResponseVars.remove(query);
        query.setQueryState(state);
        if (query == taskQuery && state == GapQueryData.QUERY_STATE_FAILED) endTask(false);
        if (query.getListener() != null) query.getListener().notifyListener(query);
        if (query.getRequest() == IIDToolConsts.GAP_REQUEST_INTERFACE_ON)
            BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.CONNECT);
        // A rescan tells the car model only when it succeeded.
        if (query.getRequest() == IIDToolConsts.GAP_REQUEST_ECU_RESCAN && state == GapQueryData.QUERY_STATE_DONE)
            CarDataModel.getSharedInstance().notifyListeners(CarEvent.RESCAN_DONE);
        // The device info reply completes a name connection only on success.
        if (query.getRequest() == IIDToolConsts.GAP_REQUEST_DEVICE_INFO
                && BluetoothControlModel.getSharedInstance().getConnectionMode() == BluetoothControlModel.CONNECT_NAME
                && state == GapQueryData.QUERY_STATE_DONE)
            BluetoothControlModel.getSharedInstance().didGetInfo();
    }

    // ----- receiving

    /**
     * Reads one frame of the tool. BluetoothControlModel passes the frame's total length and the
     * demo handler its payload length, both with the frame at index 0; RemoteIIDTModel passes a
     * buffer whose position is the start of the forwarded frame.
     */
    public static boolean interpretBytes(ByteBuffer buffer, int size, long timeMs) {
        // Start stays 0 when size equals the frame's total length (payload plus header) or its
        // payload length; otherwise the buffer's position marks the frame.
        int start = 0;
        int length = unsignedShort(buffer, IIDToolConsts.GAP_PROTOCOL_LENGTH_POS);
        if (length + IIDToolConsts.GAP_PROTOCOL_HEADER_SIZE != size && length != size) {
            start = buffer.position();
            // Fewer than three bytes from start cannot hold a header.
            if (start + 3 > buffer.capacity()) return false;
            length = unsignedShort(buffer, start + IIDToolConsts.GAP_PROTOCOL_LENGTH_POS);
        }
        // A frame must begin with 0x3B and lie wholly inside the buffer.
        if (buffer.get(start) != 0x3B || start + length + IIDToolConsts.GAP_PROTOCOL_HEADER_SIZE > buffer.capacity())
            return false;

        int destination = buffer.get(start + IIDToolConsts.GAP_PROTOCOL_DEST_POS);
        // Frames for the server or client go to RemoteIIDTModel, only when the frame starts at
        // index 0.
        if (destination == IIDToolConsts.GAP_PROTOCOL_DEST_SERVER || destination == IIDToolConsts.GAP_PROTOCOL_DEST_CLIENT)
            return start == 0 && RemoteIIDTModel.getSharedInstance().interpretBytes(buffer, size);
        if (destination != IIDToolConsts.GAP_PROTOCOL_DEST_GUI) return false;

        // Type and subtype are read unsigned, so 0xFF stays 255 and can match SUBTYPE_FAILED.
        int type = buffer.get(start + IIDToolConsts.GAP_PROTOCOL_TYPE_POS) & 0xFF;
        int subtype = buffer.get(start + IIDToolConsts.GAP_PROTOCOL_SUBTYPE_POS) & 0xFF;
        byte[] payload = new byte[length];
        for (int i = 0; i < length; i++) payload[i] = buffer.get(start + IIDToolConsts.GAP_PROTOCOL_MESSAGE_POS + i);

        // The first frame only records its time; each later one sets the offset, e.g. frames at
        // 1000 and 1250 ms give 250.
        if (lastFrameTime != 0) demoTimeOffset = timeMs - lastFrameTime;
        lastFrameTime = timeMs;

        // Unsolicited frames are handled before any query lookup and never complete a query.
        switch (type) {
            case TYPE_HUD:
                hudEvent(subtype, payload);
                return true;
            case TYPE_TEXT:
                // The text runs up to the first zero byte; the subtype is passed to writeLine with
                // it.
                getSingleton().mainI.writeLine(text(payload, 0), text(payload, 0).length(), subtype, getSingleton().loggingDebug);
                getSingleton().mainI.refreshDisplay();
                return true;
            case TYPE_DEBUG:
                // Debug text is dropped while debug mode is off.
                if (isDebugMode()) BluetoothControlModel.getSharedInstance().appendDebugLog(text(payload, 0));
                return true;
            case TYPE_LIVE_VALUE: {
                // In snowmobile mode the subtype is also recorded as a received index.
                if (snowmobileMode) CarDataModel.getSharedInstance().setSnowmobileReceivedFlag(subtype);
                ArrayList<ValueData> selected = snowmobileMode ? CarDataModel.getSharedInstance().getSnowmobileArray() : CarDataModel.getSharedInstance().getSelectedLiveValues();
                // in IO control the tool samples the output being edited, then the only value selected, whatever view mode the live value screens left
                if (toolMode == IIDToolConsts.GAP_MODE_IO && subtype < selected.size())
                    selected.get(subtype).setCurrentValue(readLE(payload, 0, 4), 0);
                else if (subtype < selected.size() && selected.get(subtype) != null)
                    CarDataModel.getSharedInstance().setCurrentValue(readLE(payload, 0, 4), payload.length > 4 ? payload[4] : 0, selected.get(subtype), timeMs);
                // while logging the model drops each value's own LOGGING_NEW_VALUE: the frame announces the sample
                if (CarDataModel.getSharedInstance().isLogging())
                    CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                // A subtype past the end of the list is ignored; otherwise the value is LE32 with
                // byte 4, when present, passed alongside.
                return true;
            }
            case TYPE_EVENT:
                // an event of the running log (its type the subtype): id LE16, sequence number, then its results as the vehicle's events file lays them out
                CarDataModel.getSharedInstance().logNewEvent(subtype, readLE(payload, 0, 2), readLE(payload, 2, 1), buffer, start + IIDToolConsts.GAP_PROTOCOL_MESSAGE_POS + 3);
                return true;
        }

        // An acknowledgement with subtype 0 applies to the oldest query, any other subtype to the
        // oldest one awaiting that type with subtype 0. A nonzero first payload byte fails the
        // query; otherwise its timer restarts, giving it a full wait again but not its spent
        // retries back.
        if (type == TYPE_ACK) {
            GapQueryData query = subtype == 0 ? oldestQuery() : waitingQuery(subtype, 0);
            if (query == null) return true;
            if (payload.length > 0 && payload[0] != 0) {
                finish(query, GapQueryData.QUERY_STATE_FAILED);
            } else {
                query.setTimer(0);
                query.setQueryState(GapQueryData.QUERY_STATE_STARTED);
            }
            return true;
        }

        GapQueryData query = waitingQuery(type, subtype);
        // A reply nobody waits for is consumed and dropped.
        if (query == null) return true;
        // Subtype 0xFF fails the query unless that query expects subtype 0xFF itself.
        if (subtype == SUBTYPE_FAILED && query.getSuccessResponse().getMessageSubtype() != SUBTYPE_FAILED) {
            finish(query, GapQueryData.QUERY_STATE_FAILED);
            return true;
        }
        // Taken as a signed byte, so 0xFF gives -1, and 0 for an empty payload.
        getSingleton().lastError = payload.length > 0 ? payload[0] : 0;
        // The data goes into the models before finish calls the listener, so the listener reads
        // the new values.
        readReply(query, payload);
        finish(query, GapQueryData.QUERY_STATE_DONE);
        return true;
    }

    private static int unsignedShort(ByteBuffer buffer, int index) {
        // Little-endian: bytes 0x10, 0x01 give 0x0110, 272.
        return (buffer.get(index) & 0xFF) | (buffer.get(index + 1) & 0xFF) << 8;
    }

    private static GapQueryData oldestQuery() {
        synchronized (queries) {
            return queries.isEmpty() ? null : queries.get(0);
        }
    }

    /**
     * ISO-8859-1 maps each byte to one character, so the string's length equals the bytes it used,
     * which the record loops below rely on.
     */
    private static String text(byte[] payload, int from) {
        int end = from;
        while (end < payload.length && payload[end] != 0) end++;
        return new String(payload, from, end - from, StandardCharsets.ISO_8859_1);
    }

    private static int readLE(byte[] payload, int from, int length) {
        int value = 0;
        // Missing bytes count as 0, e.g. {0x34, 0x12} read with length 4 gives 0x1234; a length of
        // 4 can set the sign bit.
        for (int i = 0; i < length && from + i < payload.length; i++) value |= (payload[from + i] & 0xFF) << (8 * i);
        return value;
    }

    private static boolean bit(byte[] payload, int n) {
        // Bit n is bit n % 8 of byte n / 8, low bit first: n = 10 tests mask 0x04 of byte 1; bits
        // past the payload are false.
        return n / 8 < payload.length && (payload[n / 8] & (1 << (n % 8))) != 0;
    }

    /** The ECU of the loaded ECU list with that id, else a new one named by its id. */
    private static EcuData ecuWithId(int id) {
        for (EcuData ecu : CarDataModel.getSharedInstance().getEcus())
            if (ecu.getEcuId() == id) return ecu;
        // Unknown ids still yield an ECU, named by its id in decimal.
        return new EcuData(Integer.toString(id), id, CarDataModel.getSharedInstance());
    }

    /** Puts the data of a reply into the models before its query's listener is told. */
    private static void readReply(GapQueryData query, byte[] payload) {
        // Each case reads its fields at fixed offsets; readLE and text give 0 or an empty string
        // where the payload is short.
        CarDataModel car = CarDataModel.getSharedInstance();
        switch (query.getRequest()) {
            case IIDToolConsts.GAP_REQUEST_ENTER_SNOWMOBILE_MODE:
            case IIDToolConsts.GAP_REQUEST_EXIT_SNOWMOBILE_MODE:
                // Both requests land here: entering sets the mode, leaving clears it.
                snowmobileMode = query.getRequest() == IIDToolConsts.GAP_REQUEST_ENTER_SNOWMOBILE_MODE;
                // entering, the tool tells its live tune pack as request 56 sets it: pack id LE32 (0: none), default tune, shown tunes (a bit each)
                if (snowmobileMode && readLE(payload, 0, 4) != 0) {
                    LiveTunePack pack = new LiveTunePack();
                    pack.setPackID(readLE(payload, 0, 4));
                    pack.setDefaultIndex(readLE(payload, 4, 1));
                    pack.setDefaultConfig(readLE(payload, 5, 1));
                    car.setTunePack(pack);
                    car.notifyListeners(CarEvent.TUNE_PACKID_RECEIVED);
                }
                break;
            case IIDToolConsts.GAP_REQUEST_DEVICE_INFO: {
                DeviceData info = new DeviceData();
                info.setDevSerial(readLE(payload, 0, 4));
                info.setCarSerial(readLE(payload, 4, 4));
                info.setToolStateFlags(readLE(payload, 8, 2));
                info.setToolFailFlags(readLE(payload, 10, 2));
                // The VIN is the 17 bytes from offset 12, kept only when the payload is at least
                // 29 bytes long, else empty.
                info.setVin(payload.length >= 29 ? new String(payload, 12, 17, StandardCharsets.ISO_8859_1) : "");
                DeviceData current = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                // Taken before the device data is replaced, so the VIN comparison below sees the
                // old one.
                String oldVin = current == null ? null : current.getUnalteredVin();
                if (current != null)
                    BluetoothControlModel.getSharedInstance().setCurrentDeviceData(info);
                // the firmware's compiled features (DeviceData.TOOL_COMPILED_*) follow the VIN
                if (current != null) current.setCompiledFeatures(readLE(payload, 29, 2));
                // the tool was given another car
                if (current != null && !info.getUnalteredVin().equals(oldVin))
                    BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.NEWVIN);
                break;
            }
            case IIDToolConsts.GAP_REQUEST_FILE_VERSIONS: {
                // file id, build id (LE16 each) of the firmware, ECU, menu, LV and CCF files
                DeviceSaveData files = new DeviceSaveData();
                // Twenty bytes in all, two for each id.
                files.setFirmFileId(readLE(payload, 0, 2));
                files.setFirmBuildId(readLE(payload, 2, 2));
                files.setFaultFileId(readLE(payload, 4, 2));
                files.setFaultBuildId(readLE(payload, 6, 2));
                files.setMenuFileId(readLE(payload, 8, 2));
                files.setMenuBuildId(readLE(payload, 10, 2));
                files.setLVFileId(readLE(payload, 12, 2));
                files.setLVBuildId(readLE(payload, 14, 2));
                files.setCCFFileId(readLE(payload, 16, 2));
                files.setCCFBuildId(readLE(payload, 18, 2));
                car.setNewerSavedData(files);
                break;
            }
            case IIDToolConsts.GAP_REQUEST_ECU_FITTED:
                // bit n set: ECU n is fitted
                for (int i = 0; i < car.getEcus().size(); i++)
                    car.getEcus().get(i).setFitted(bit(payload, i));
                car.setEcuCount(car.getEcus().size());
                car.notifyListeners(CarEvent.ECU_FOUND);
                break;
            case IIDToolConsts.GAP_REQUEST_ECU_RESCAN:
                // payload[0] = 1 if the scanned ECU (the request's subtype) answered
                ecuWithId(query.getCommand().getMessageSubtype()).setFitted(payload.length > 0 && payload[0] != 0);
                break;
            case IIDToolConsts.GAP_REQUEST_FAULTS:
                // records {ECU id, fault text, 0} of every fault stored in the car: they replace the faults held
                car.removeFaults();
                // Each record is one id byte, the text and its zero, so the next starts text
                // length + 2 further on: {3, 'P', '1', 0, 5, 'U', 0} gives "P1" for ECU 3 and "U"
                // for ECU 5.
                for (int i = 0; i + 1 < payload.length; i += text(payload, i + 1).length() + 2) {
                    EcuData ecu = ecuWithId(payload[i] & 0xFF);
                    car.addFaultToEcu(new FaultData(text(payload, i + 1), ecu.getEcuNetwork()), ecu);
                }
                car.notifyListeners(CarEvent.FAULT_AVAILABLE);
                break;
            case IIDToolConsts.GAP_REQUEST_REFLASH_INFO:
                // records {ECU id, DID LE16, label, 0, part number, 0}: each ECU's identification, by its label
                for (int i = 0; i + 3 < payload.length; ) {
                    VehPartData part = new VehPartData();
                    part.setPartCode(readLE(payload, i + 1, 2));
                    part.setPartName(text(payload, i + 3));
                    part.setPartNumber(text(payload, i + 4 + part.getPartName().length()));
                    ecuWithId(payload[i] & 0xFF).getCurrentInfo().put(part.getPartName(), part);
                    i += part.getPartName().length() + part.getPartNumber().length() + 5;
                }
                break;
            case IIDToolConsts.GAP_REQUEST_CLEAR_FAULTS:
                // the ids of the ECUs whose faults could not be cleared
                car.setFaultCounter(0);
                for (byte ecu : payload) car.addFaultFail(ecu & 0xFF);
                car.notifyListeners(CarEvent.CLEAR_FAULT_AVAILABLE);
                break;
            case IIDToolConsts.GAP_REQUEST_START_LOGGING:
            case IIDToolConsts.GAP_REQUEST_STOP_LOGGING:
            case IIDToolConsts.GAP_REQUEST_START_IO:
                // the tool is now logging (its live values can be chosen), in IO control, or out of the menu
                setCurrentToolMode(query.getRequest() == IIDToolConsts.GAP_REQUEST_START_LOGGING ? IIDToolConsts.GAP_MODE_LOGGING
                        : query.getRequest() == IIDToolConsts.GAP_REQUEST_START_IO ? IIDToolConsts.GAP_MODE_IO : IIDToolConsts.GAP_MODE_OUT_OF_MENU);
                // Live values are ready only after start logging; both other requests clear the
                // flag.
                car.setLVReady(query.getRequest() == IIDToolConsts.GAP_REQUEST_START_LOGGING);
                if (car.isLVReady()) car.notifyListeners(CarEvent.LV_AVAILABLE);
                break;
            case IIDToolConsts.GAP_REQUEST_SELECT_IO:
                // the range of the selected value: min, max and step, LE32 each
                car.getSelectedValue().setMinValue(readLE(payload, 0, 4));
                car.getSelectedValue().setMaxValue(readLE(payload, 4, 4));
                car.getSelectedValue().setInterval(readLE(payload, 8, 4));
                car.notifyListeners(CarEvent.IO_VALUE_RANGE);
                break;
            case IIDToolConsts.GAP_REQUEST_CCF_FULL_READ:
                // the car's configuration block: the selected value is read at its offset, under its bit mask
                car.getSelectedValue().setCurrentValue(readLE(payload, car.getSelectedValue().getPermanentIdentifier().getPosition() & 0xFFFF, 4)
                        & car.getSelectedValue().getPermanentIdentifier().getBitMask(), 0);
                break;
            case IIDToolConsts.GAP_REQUEST_MENU_FITTED:
                // bit n set: menu element n is shown
                for (int i = 0; i < car.getMenuElements().size(); i++)
                    if (car.getMenuElements().get(i) != null) car.getMenuElements().get(i).setElementDisplayed(bit(payload, i));
                break;
            case IIDToolConsts.GAP_REQUEST_TOOL_MODE:
                modeLocked = payload.length > 1 && payload[1] != 0;
                // Byte 0 is signed, so 0xFE gives mode -2; setting the mode may raise integrated
                // interface events.
                if (payload.length > 0) setCurrentToolMode(payload[0]);
                // the tool's state flags as they are now (an unlock task changes them)
                if (payload.length > 3 && BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() != null)
                    BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setToolStateFlags(readLE(payload, 2, 2));
                break;
            case IIDToolConsts.GAP_REQUEST_ACTIVATION_CODE:
                // Byte 0 is the unlock count, then the activation code text that
                // OnlineActivationFragment sends to the server.
                car.setUnlockLeft(readLE(payload, 0, 1));
                if (payload.length > 1) car.setActivationCode(text(payload, 1));
                break;
            case IIDToolConsts.GAP_REQUEST_STARTECH_HEIGHT:
                // Byte 0 of 1 or 2 reports an error; any other byte 0 with at least 7 bytes gives
                // current, min and max heights as signed LE16, so 0xFFF6 is -10.
                if (payload.length > 0 && payload[0] == 1) {
                    car.notifyListeners(CarEvent.STARTECH_HEIGHT_RECIEVED_COMM_ERROR);
                } else if (payload.length > 0 && payload[0] == 2) {
                    car.notifyListeners(CarEvent.STARTECH_HEIGHT_RECIEVED_CALIB_ERROR);
                } else if (payload.length >= 7) {
                    car.setStartechHeight((short) readLE(payload, 1, 2));
                    car.setStartechMinHeight((short) readLE(payload, 3, 2));
                    car.setStartechMaxHeight((short) readLE(payload, 5, 2));
                    car.notifyListeners(CarEvent.STARTECH_HEIGHT_RECIEVED);
                }
                break;
            case IIDToolConsts.GAP_REQUEST_START_HEIGHT_CONTROL:
                // Missing bytes read as off and not cooling.
                heightControl.setOn(payload.length > 0 && payload[0] != 0);
                heightControl.setCooling(payload.length > 1 && payload[1] != 0);
                // then its mode (HeightControlButtonState) and the four tyre heights in mm, LE16 each: front left, front right, rear left, rear right
                if (payload.length >= 11) {
                    heightControl.setSerialMode(HeightControlButtonState.getEnum(payload[2]));
                    // The short cast keeps negative heights, so 0xFFFB shows as "-5 mm".
                    heightControl.setCurrentTireA(String.format(java.util.Locale.US, "%d mm", (short) readLE(payload, 3, 2)));
                    heightControl.setCurrentTireB(String.format(java.util.Locale.US, "%d mm", (short) readLE(payload, 5, 2)));
                    heightControl.setCurrentTireC(String.format(java.util.Locale.US, "%d mm", (short) readLE(payload, 7, 2)));
                    heightControl.setCurrentTireD(String.format(java.util.Locale.US, "%d mm", (short) readLE(payload, 9, 2)));
                }
                break;
            case IIDToolConsts.GAP_REQUEST_GET_LICENSE_VERSION:
                car.currentReflashLicenseVersion = readLE(payload, 0, 4);
                break;
            case IIDToolConsts.GAP_REQUEST_ISO14229_REQUEST:
                isoBuffer = payload;
                break;
            case IIDToolConsts.GAP_REQUEST_TASK_COMMAND: {
                TaskVariableData[] vars = taskResponseVars.get(query);
                int offset = 0;
                // The variables lie back to back: a numeric one of length 2 then a string one of
                // length 4 take bytes 0 to 1 and 2 to 5. String bytes are clipped to the payload,
                // so a variable past its end gets an empty string.
                for (int i = 0; vars != null && i < vars.length; i++) {
                    if (vars[i].getType().equalsIgnoreCase("num"))
                        vars[i].setNumericValue(readLE(payload, offset, vars[i].getLength()));
                    else
                        vars[i].setStringValue(new String(payload, Math.min(offset, payload.length),
                                Math.max(0, Math.min(vars[i].getLength(), payload.length - offset)), StandardCharsets.ISO_8859_1));
                    offset += vars[i].getLength();
                }
                // Sent even when no layout was stored for the query.
                car.notifyListeners(CarEvent.TASK_NEW_FIELD_VALUE);
                break;
            }
            default:
                // Replies with a lower code and no case here leave nothing behind.
                if (query.getRequest() >= 0x47) updaterResponseBuffer = payload;
        }
    }

    /** A HUD event of the tool (its subtype); 6 ends the running task, payload[0] telling success. */
    private static void hudEvent(int event, byte[] payload) {
        GapProtocolModel model = getSingleton();
        // The tool's percent is scaled to totalProgress units: 50 with a total of 200 gives 100,
        // which progress() turns back into 50.
        if (event == IIDToolConsts.GAP_RESPONSE_PROGRESS && payload.length > 0)
            model.progress = (payload[0] & 0xFF) * model.totalProgress / 100f;
        if (event == IIDToolConsts.GAP_RESPONSE_PROGRESS_START) {
            model.progress = 0;
            model.titleString = text(payload, 0);
        }
        // An empty payload counts as success.
        if (event == IIDToolConsts.GAP_RESPONSE_DONE)
            endTask(payload.length == 0 || payload[0] != 0);
        // The listener is told after progress, title and task state are updated.
        GapProtocolResponseListener listener = getStaticResponseListener();
        if (listener != null) listener.notifyResponseListener(event);
        // 9 with the index of a task of the task file: the tool hides its HUD behind that task's screen
        if (event == IIDToolConsts.GAP_RESPONSE_HIDE_WINDOW && payload.length > 0 && (payload[0] & 0xFF) < CarDataModel.getSharedInstance().getTasks().size()) {
            CarDataModel.getSharedInstance().setCurrentTask(CarDataModel.getSharedInstance().getTasks().get(payload[0] & 0xFF));
            BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.ENTERING_USER_TASK);
        }
    }

    // ----- HUD, response listeners, user tasks

    public static void addResponseListener(GapProtocolResponseListener listener) {
        responseListeners.add(listener);
    }

    public static void removeResponseListener(GapProtocolResponseListener listener) {
        responseListeners.remove(listener);
    }

    /** The most recently added listener, i.e. the HUD on top. */
    public static GapProtocolResponseListener getStaticResponseListener() {
        return responseListeners.isEmpty() ? null : responseListeners.get(responseListeners.size() - 1);
    }

    public GapProtocolResponseListener getResponseListener() {
        return getStaticResponseListener();
    }

    public static void showHiddenHUD(GapProtocolResponseListener listener) {
        // Only tells the listener to show its window again; nothing goes to the tool.
        if (listener != null) listener.notifyResponseListener(IIDToolConsts.GAP_RESPONSE_SHOW_WINDOW);
    }

    /** Drives a local progress HUD: 1 starts it, n >= 2 is step n - 2, 0 closes it. */
    public static void executeUserTask(int step) {
        // Progress is set in units directly, not scaled as in hudEvent: step 7 gives 5, which is
        // 50 percent of a total of 10. Without a listener nothing changes.
        GapProtocolResponseListener listener = getStaticResponseListener();
        if (listener == null) return;
        if (step == IIDToolConsts.GAP_USER_TASK_DONE) {
            listener.notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
        } else if (step == IIDToolConsts.GAP_USER_TASK_START_PROGRESS) {
            getSingleton().setProgress(0);
            listener.notifyResponseListener(IIDToolConsts.GAP_RESPONSE_PROGRESS_START);
        } else {
            getSingleton().setProgress(step - IIDToolConsts.GAP_USER_TASK_PROGRESS);
            listener.notifyResponseListener(IIDToolConsts.GAP_RESPONSE_PROGRESS);
        }
    }

    public static void setPickerArray(ArrayList<CustomDialogWheelAdapter> array) {
        pickerArray = array;
    }

    public static ArrayList<CustomDialogWheelAdapter> getPickerArray() {
        return pickerArray;
    }

    /** Progress in percent of the total. */
    public static float progress() {
        // Divides by totalProgress, which setTotalProgress never lets be 0.
        return getSingleton().progress * 100f / getSingleton().totalProgress;
    }

    public static String titleString() {
        return getSingleton().titleString;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setTotalProgress(int totalProgress) {
        // Zero is replaced by 1 so progress() cannot divide by zero.
        this.totalProgress = totalProgress == 0 ? 1 : totalProgress;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    public float getProgress() {
        return progress();
    }

    public int getLastError() {
        return lastError;
    }

    public static MainInterfaceData mainInterface() {
        return getSingleton().mainI;
    }

    public MainInterfaceData getMainI() {
        return mainI;
    }

    public void setLoggingDebug(boolean loggingDebug) {
        this.loggingDebug = loggingDebug;
    }

    public boolean isLoggingDebug() {
        return loggingDebug;
    }

    public static long getDemoTimeOffset() {
        return demoTimeOffset;
    }

    // ----- tasks

    public static void setTaskId(int id) {
        taskId = id;
    }

    public static int taskId() {
        return taskId;
    }

    public static boolean success() {
        return success;
    }

    public static boolean done() {
        return done;
    }

    public static void setDone(boolean isDone) {
        // Lets a caller clear done before waiting on a new task.
        done = isDone;
    }

    // ----- tool modes

    public static int getCurrentToolMode() {
        return toolMode;
    }

    /** Entering or leaving mode -2 tells the screens about the integrated interface. */
    public static void setCurrentToolMode(int mode) {
        // Events fire only on a change, so setting the same mode twice stays silent.
        int old = toolMode;
        toolMode = mode;
        if (mode == IIDToolConsts.GAP_MODE_INTEGRATED_INTERFACE && old != mode)
            BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.ENTERING_INTEGRATED_INTERFACE);
        if (old == IIDToolConsts.GAP_MODE_INTEGRATED_INTERFACE && old != mode)
            BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.LEAVING_INTEGRATED_INTERFACE);
    }

    public int getCurrentMode() {
        return toolMode;
    }

    public boolean isUsingIntegrateInterface() {
        return toolMode == IIDToolConsts.GAP_MODE_INTEGRATED_INTERFACE;
    }

    public static boolean isModeLocked() {
        return modeLocked;
    }

    public static void setScanComplete(boolean complete) {
        scanComplete = complete;
    }

    /**
     * The same object is updated in place by each height control reply.
     */
    public static HeightControlData heightControl() {
        return heightControl;
    }
}
