/*
 * Identifies a value inside an ECU's data by two ECU IDs, platform, position, bit mask, bit shift
 * and data type, and encodes these as a 16-byte Base64 ID. That ID is the object's identity:
 * equals and hashCode both compare generated IDs, and the string constructor decodes one back into
 * fields.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.Base64;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

public class PermaValueData {

    private int ecuID;
    private int ecuID2;
    private int platformID;
    private int position;
    private int bitMask;
    private int bitShift;
    private int dataType;

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getEcuID() {
        return ecuID;
    }

    public void setEcuID(int ecuID) {
        this.ecuID = ecuID;
    }

    public int getEcuID2() {
        return ecuID2;
    }

    public void setEcuID2(int ecuID2) {
        this.ecuID2 = ecuID2;
    }

    public int getPlatformID() {
        return platformID;
    }

    public void setPlatformID(int platformID) {
        this.platformID = platformID;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {

        this.position = position;
    }

    public int getBitShift() {
        return bitShift;
    }

    public void setBitShift(int bitShift) {

        this.bitShift = bitShift;
    }

    public int getBitMask() {
        return bitMask;
    }

    public void setBitMask(int bitMask) {

        this.bitMask = bitMask;
    }

    public PermaValueData() {
        ecuID = 0;
        platformID = 0;
        position = 0;
        bitMask = 0;
        bitShift = 0;
        dataType = 0;
    }

    /**
     * Byte layout is 0 ecuID, 1 ecuID2, 2 platformID, 3-6 position, 7-10 bitMask, 11-14 bitShift,
     * 15 dataType. Any exception, such as a short buffer or bad Base64, is printed and swallowed.
     * Fields assigned before the failure keep their values and the rest stay 0.
     */
    public PermaValueData(String b64ID) {
        try {
            byte[] buffer = Base64.decode(b64ID);

            ecuID = buffer[0] & 0xFF;
            ecuID2 = buffer[1] & 0xFF;
            platformID = buffer[2] & 0xFF;
            position = GlobalFunctions.signedIntFromBuffer(buffer, 3);
            bitMask = GlobalFunctions.signedIntFromBuffer(buffer, 7);
            bitShift = GlobalFunctions.signedIntFromBuffer(buffer, 11);
            dataType = buffer[15] & 0xFF;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object object) {
        // Compares exact classes, so an instance of a subclass never equals a PermaValueData.
        if ((object == null) || (getClass() != object.getClass())) {
            return false;
        }

        // Only the low 8 bits of ecuID, ecuID2, platformID and dataType go into the ID, so for
        // example ecuID 300 and ecuID 44 give equal objects.
        String ownID = this.generateBase64ID();
        String objectID = ((PermaValueData) object).generateBase64ID();

        return objectID.equals(ownID);
    }

    @Override
    public int hashCode() {
        return generateBase64ID().hashCode();
    }

    public String generateBase64ID() {
        byte[] buffer = new byte[16];

        buffer[0] = (byte) ecuID;
        buffer[1] = (byte) ecuID2;
        buffer[2] = (byte) platformID;
        // Integers are written low byte first: position 0x00040010 becomes bytes 10 00 04 00.
        buffer[3] = (byte) (position & 0xFF);
        buffer[4] = (byte) ((position >> 8) & 0xFF);
        buffer[5] = (byte) ((position >> 16) & 0xFF);
        buffer[6] = (byte) ((position >> 24) & 0xFF);
        buffer[7] = (byte) (bitMask & 0xFF);
        buffer[8] = (byte) ((bitMask >> 8) & 0xFF);
        buffer[9] = (byte) ((bitMask >> 16) & 0xFF);
        buffer[10] = (byte) ((bitMask >> 24) & 0xFF);
        buffer[11] = (byte) (bitShift & 0xFF);
        buffer[12] = (byte) (bitShift >> 8 & 0xFF);
        buffer[13] = (byte) (bitShift >> 16 & 0xFF);
        buffer[14] = (byte) (bitShift >> 24 & 0xFF);
        buffer[15] = (byte) dataType;

        return Base64.encodeBytes(buffer);
    }

    /**
     * Returns bits 16 to 23 of position, the third position byte in the ID; position 0x00040010
     * gives 4.
     */
    public int getLv_Value_Length() {
        return (position >> 16) & 0xFF;
    }


}
