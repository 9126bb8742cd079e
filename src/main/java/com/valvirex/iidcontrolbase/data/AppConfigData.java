/*
 * Holds app settings and converts them to and from a property-list dictionary for saving.
 * toDictionary writes every field, while fromDictionary overwrites only fields whose key is
 * present, so missing keys keep the constructor defaults or earlier values. A stored value of the
 * wrong plist type makes the casts throw ClassCastException.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

public class AppConfigData implements SerializableData {

    /**
     * Has no accessor here; it is only carried through the dictionary round trip.
     */
    private boolean isReady = false;
    private int saveVersion ;
    private boolean wasIOWarningSeen;
    /**
     * Stored under the key "savedUUID", which fromDictionary reads back into this field.
     */
    private String savedMac;
    private boolean addStatusBitInMail;
    private int wantedStatusBit;

    public int getSaveVersion() {
        return saveVersion;
    }
    public void setSaveVersion(int saveVersion) {
        this.saveVersion = saveVersion;
    }
    public String getSavedMac() {
        return this.savedMac;
    }
    public void setSavedMac(String macString) {
        this.savedMac = macString;
    }
    public boolean isWasIOWarningSeen() {
        return wasIOWarningSeen;
    }
    public void setWasIOWarningSeen(boolean wasIOWarningSeen) {
        this.wasIOWarningSeen = wasIOWarningSeen;
    }
    public boolean isAddStatusBitInMail() {
        return addStatusBitInMail;
    }
    public void setAddStatusBitInMail(boolean addStatusBitInMail) {
        this.addStatusBitInMail = addStatusBitInMail;
    }
    public int getWantedStatusBit() {
        return wantedStatusBit;
    }
    public void setWantedStatusBit(int wantedStatusBit) {
        this.wantedStatusBit = wantedStatusBit;
    }

    public AppConfigData() {
        savedMac = "";
        isReady = false;
        saveVersion = 0;
        wasIOWarningSeen = false;
        addStatusBitInMail = false;
        // Default used until a loaded dictionary supplies wantedStatusBit.
        wantedStatusBit = 8;

    }
    public NSDictionary toDictionary() {
        NSDictionary dic = new NSDictionary();
        dic.put("isReady", isReady);
        dic.put("saveVersion", saveVersion);
        dic.put("wasIOWarningSeen", wasIOWarningSeen);
        dic.put("savedUUID", savedMac);
        dic.put("addStatusBitInMail", addStatusBitInMail);
        dic.put("wantedStatusBit", wantedStatusBit);
        return dic;
    }
    public void fromDictionary(NSDictionary dic) {
        NSNumber num = (NSNumber) dic.objectForKey("isReady");
        if (num != null) isReady = num.boolValue();
        num = (NSNumber) dic.objectForKey("saveVersion");
        if (num != null) saveVersion = num.intValue();
        num = (NSNumber) dic.objectForKey("wasIOWarningSeen");
        if (num != null) wasIOWarningSeen = num.boolValue();
        NSString str = (NSString) dic.objectForKey("savedUUID");
        if (str != null) savedMac = str.toString();
        num = (NSNumber) dic.objectForKey("addStatusBitInMail");
        if (num != null) addStatusBitInMail = num.boolValue();
        num = (NSNumber) dic.objectForKey("wantedStatusBit");
        if (num != null) wantedStatusBit = num.intValue();

    }
    /**
     * Nothing to restore after loading; all state comes from the constructor and fromDictionary.
     */
    public void postInit(SerializableData root) {

    }


}
