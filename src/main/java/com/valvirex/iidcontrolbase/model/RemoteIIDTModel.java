/*
 * Keeps the process-wide state of a remote link with another device: its own id, the peer's id,
 * the list of available device ids and whether it is controlling or being controlled.
 * interpretBytes dispatches on the packet's type byte: type 1 stores the own id and marks the link
 * connected, type 4 fills the device list, type 6 stores the peer id and moves to
 * STATE_COMMUNICATING, and type 7 passes the embedded packet to GapProtocolModel. sendDataPacket
 * prefixes data with both ids, so types 1 and 6 must arrive before it is used.
 */
package com.valvirex.iidcontrolbase.model;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class RemoteIIDTModel {
    private static RemoteIIDTModel singleton;
    private int state;
    private int currentId;
    private int otherId;
    private boolean connected;
    private boolean isRemoteControlling;
    private boolean isRemoteControlled;
    private int intervalList;
    private ArrayList<String> availableDevices;

    private RemoteIIDTModel() {
        state = IIDToolConsts.STATE_NOT_CONNECTED;
        currentId = 0;
        otherId = 0;
        connected = false;
        isRemoteControlling = false;
        isRemoteControlled = false;
        intervalList = 0;
        availableDevices = new ArrayList<>();
    }

    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static RemoteIIDTModel getSharedInstance() {
        if(singleton == null) {
            singleton = new RemoteIIDTModel();
        }

        return singleton;
    }


    public boolean isConnected() {
        return connected;
    }

    public boolean interpretBytes(ByteBuffer data, int length) {
        // Only type 7 can return false; every other type, including unknown ones, returns true.
        boolean isFinished = true;
        switch(data.get(IIDToolConsts.GAP_PROTOCOL_TYPE_POS)) {
            case 1: {
                // Our own id, sent high byte first
                currentId = (data.get(IIDToolConsts.GAP_PROTOCOL_MESSAGE_POS) & 0xFF) << 8;
                // Example: bytes 0x01 and 0x2C give 0x012C = 300; masking with 0xFF keeps a byte
                // of 0x80 or above from sign-extending.
                currentId += data.get(IIDToolConsts.GAP_PROTOCOL_MESSAGE_POS + 1) & 0xFF;
                connected = true;
                // Sets the state to HELPER, so the pairing message that follows marks this side as
                // remote controlling.
                queryAvailableDevices(true);
                break;
            }
            case 4: {
                availableDevices.clear();

                // The count byte is read signed, so a value of 128 or more is negative and adds no
                // devices.
                int numDevices = data.get(IIDToolConsts.GAP_PROTOCOL_MESSAGE_POS);
                // Limits the count to the two-byte ids that fit after the count byte: a 15-byte
                // buffer gives (15 - 6 - 1) / 2 = 4.
                int maxDevices = (data.limit() - IIDToolConsts.GAP_PROTOCOL_MESSAGE_POS - 1) / 2;
                if(numDevices > maxDevices) {
                    numDevices = maxDevices;
                }
                for(int i = 0; i < numDevices; ++i) {
                    int deviceId = (data.get(IIDToolConsts.GAP_PROTOCOL_MESSAGE_POS + 1 + i * 2) & 0xFF) << 8;
                    deviceId += data.get(IIDToolConsts.GAP_PROTOCOL_MESSAGE_POS + 1 + i * 2 + 1) & 0xFF;
                    // Ids are kept as decimal strings, for example 300 as "300".
                    availableDevices.add(Integer.toString(deviceId));
                }
                break;
            }
            case 6: {
                // Id of the device we are now paired with
                otherId = (data.get(IIDToolConsts.GAP_PROTOCOL_MESSAGE_POS) & 0xFF) << 8;
                otherId += data.get(IIDToolConsts.GAP_PROTOCOL_MESSAGE_POS + 1) & 0xFF;

                // The state held before pairing chooses which role flag to set; any other state
                // sets neither flag.
                if(state == IIDToolConsts.STATE_CLIENT)
                    isRemoteControlled = true;
                if(state == IIDToolConsts.STATE_HELPER)
                    isRemoteControlling = true;
                state = IIDToolConsts.STATE_COMMUNICATING;
                break;
            }
            case 7: {
                // Forwarded packet, handed on to the regular protocol parser
                byte[] array = data.array();
                // Example: length 30 gives 30 - 7 - 4 = 19 payload bytes, read from offset 10 of
                // the backing array; a negative or oversized length skips the packet and returns
                // true.
                int payloadLength = length - IIDToolConsts.GAP_PROTOCOL_HEADER_SIZE - 4;
                if(payloadLength < 0 || payloadLength > array.length - 10) {
                    break;
                }
                isFinished = GapProtocolModel.interpretBytes(ByteBuffer.wrap(array, 10, payloadLength), payloadLength, 0L);
                break;
            }
        }

        return isFinished;
    }

    private void queryAvailableDevices(boolean sendRequest) {
        state = IIDToolConsts.STATE_HELPER;
        // True restarts the counter, so it ends at 1; false keeps counting, and the counter wraps
        // from 500 back to 0.
        intervalList = sendRequest ? 0 : intervalList;
        ++intervalList;
        if(intervalList == 500) {
            intervalList = 0;
        }
    }

    public void sendDataPacket(ByteBuffer data) {
        byte[] finalData = data.array();
        // Sized from the whole backing array plus the 4 id bytes, not from the buffer's remaining
        // bytes.
        ByteBuffer finalMessage = ByteBuffer.allocate(finalData.length + 4);
        // Own id then peer id, each high byte first, ahead of the data bytes.
        finalMessage.put((byte)((currentId >> 8) & 0xFF));
        finalMessage.put((byte)(currentId & 0xFF));
        finalMessage.put((byte)((otherId >> 8) & 0xFF));
        finalMessage.put((byte)(otherId & 0xFF));
        finalMessage.put(data);
    }

    public boolean isRemoteControlling() {
        return isRemoteControlling;
    }

    public boolean isRemoteControlled() {
        return isRemoteControlled;
    }

    public int getState() {
        return state;
    }

    public interface OnMessageReceived {
    }
}
