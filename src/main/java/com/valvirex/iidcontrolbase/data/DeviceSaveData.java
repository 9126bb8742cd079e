/*
 * Holds one device's saved record: a build id and file id pair for each of the firm, fault, menu,
 * LV and CCF files, an owner number, and four firmware text fields. It converts the record to and
 * from a plist NSDictionary for SerializableData. toDictionary writes every number and each
 * non-null string under a key named after its field. fromDictionary reads the same keys back and
 * leaves a field unchanged when its key is absent. The delegate is never stored; postInit carries
 * it over from another instance.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

public class DeviceSaveData implements SerializableData{
    /**
     * Each file area keeps a build id and file id pair; all ten start at 0, which fromDictionary
     * keeps when the matching key is missing.
     */
    private int firmBuildId = 0;
    private int firmFileId = 0;
    private int faultBuildId = 0;
    private int faultFileId = 0;
    private int menuBuildId = 0;
    private int menuFileId = 0;
    private int LVBuildId = 0;
    private int LVFileId = 0;
    private int CCFBuildId = 0;
    private int CCFFileId = 0;
    /**
     * Not written by toDictionary; it only arrives through postInit.
     */
    private CarChangesDelegate delegate;
    /**
     * Starts at -1 and is saved and restored like the ids.
     */
    private int deviceOwner = -1;
    /**
     * The firmware texts start empty rather than null, so isProCode works on a new object; setting
     * one to null makes toDictionary skip its key.
     */
    private String deviceFirmName = "";
    private String deviceFirmCode = "";
    private String deviceFirmDate = "";
    private String deviceFirmVersion = "";

    public int getFirmFileId() {
        return firmFileId;
    }

    public void setFirmFileId(int firmFileId) {
        this.firmFileId = firmFileId;
    }

    public int getFirmBuildId() {
        return firmBuildId;
    }

    public void setFirmBuildId(int firmBuildId) {
        this.firmBuildId = firmBuildId;
    }

    public int getFaultFileId() {
        return faultFileId;
    }

    public void setFaultFileId(int faultFileId) {
        this.faultFileId = faultFileId;
    }

    public int getFaultBuildId() {
        return faultBuildId;
    }

    public void setFaultBuildId(int faultBuildId) {
        this.faultBuildId = faultBuildId;
    }

    public int getMenuFileId() {
        return menuFileId;
    }

    public void setMenuFileId(int menuFileId) {
        this.menuFileId = menuFileId;
    }

    public int getMenuBuildId() {
        return menuBuildId;
    }

    public void setMenuBuildId(int menuBuildId) {
        this.menuBuildId = menuBuildId;
    }

    public int getLVFileId() {
        return LVFileId;
    }

    public void setLVFileId(int LVFileId) {
        this.LVFileId = LVFileId;
    }

    public int getLVBuildId() {
        return LVBuildId;
    }

    public void setLVBuildId(int LVBuildId) {
        this.LVBuildId = LVBuildId;
    }

    public int getCCFFileId() {
        return CCFFileId;
    }

    public void setCCFFileId(int CCFFileId) {
        this.CCFFileId = CCFFileId;
    }

    public int getCCFBuildId() {
        return CCFBuildId;
    }

    public void setCCFBuildId(int CCFBuildId) {
        this.CCFBuildId = CCFBuildId;
    }

    public String getDeviceFirmName() {
        return deviceFirmName;
    }

    public void setDeviceFirmName(String deviceFirmName) {
        this.deviceFirmName = deviceFirmName;
    }

    public String getDeviceFirmCode() {
        return deviceFirmCode;
    }

    public void setDeviceFirmCode(String deviceFirmCode) {
        this.deviceFirmCode = deviceFirmCode;
    }

    public String getDeviceFirmDate() {
        return deviceFirmDate;
    }

    public void setDeviceFirmDate(String deviceFirmDate) {
        this.deviceFirmDate = deviceFirmDate;
    }

    public String getDeviceFirmVersion() {
        return deviceFirmVersion;
    }

    public void setDeviceFirmVersion(String deviceFirmVersion) {
        this.deviceFirmVersion = deviceFirmVersion;
    }

    /**
     * True only for "HRP" or "IRP" in any letter case, e.g. "hrp" gives true and the initial empty
     * code gives false; the code must not be null.
     */
    public boolean isProCode() {
        if (deviceFirmCode.equalsIgnoreCase("HRP"))
            return true;
        if (deviceFirmCode.equalsIgnoreCase("IRP"))
            return true;
        return false;
    }

    @Override
    public NSDictionary toDictionary() {
        // The int fields are passed as Java values, which dd-plist's put wraps as NSNumber, the
        // type fromDictionary casts them back to.
        NSDictionary dictionary = new NSDictionary();
        
        dictionary.put("firmBuildId", firmBuildId);
        dictionary.put("firmFileId", firmFileId);
        dictionary.put("faultBuildId", faultBuildId);
        dictionary.put("faultFileId", faultFileId);
        dictionary.put("menuBuildId", menuBuildId);
        dictionary.put("menuFileId", menuFileId);
        dictionary.put("LVBuildId", LVBuildId);
        dictionary.put("LVFileId", LVFileId);
        dictionary.put("CCFBuildId", CCFBuildId);
        dictionary.put("CCFFileId", CCFFileId);
        dictionary.put("deviceOwner", deviceOwner);
        // A null string is left out, so reading the dictionary back keeps that field's current
        // value.
        if (deviceFirmName != null)
            dictionary.put("deviceFirmName",deviceFirmName);
        if (deviceFirmCode != null)
            dictionary.put("deviceFirmCode", deviceFirmCode);
        if (deviceFirmDate != null)
            dictionary.put("deviceFirmDate", deviceFirmDate);
        if (deviceFirmVersion != null)
            dictionary.put("deviceFirmVersion", deviceFirmVersion);
        return dictionary;
    }

    @Override
    public void fromDictionary(NSDictionary dictionary) {
        // Each key is cast to the plist type toDictionary wrote; a key holding another type throws
        // ClassCastException, and an absent key leaves the field as it was.
        NSString name = (NSString)dictionary.objectForKey("deviceFirmName");
        if (name != null)
            deviceFirmName = name.getContent();
        NSString date = (NSString)dictionary.objectForKey("deviceFirmDate");
        if (date != null)
            deviceFirmDate = date.getContent();
        NSString code = (NSString)dictionary.objectForKey("deviceFirmCode");
        if (code != null)
            deviceFirmCode = code.getContent();
        code = (NSString)dictionary.objectForKey("deviceFirmVersion");
        if (code != null)
            deviceFirmVersion = code.getContent();
        NSNumber numero = (NSNumber)dictionary.objectForKey("deviceOwner");
        if (numero != null)
            deviceOwner = numero.intValue();
        // Example: a dictionary without "menuFileId" leaves menuFileId at what it held, 0 on a new
        // object.
        firmBuildId = readInt(dictionary, "firmBuildId", firmBuildId);
        firmFileId = readInt(dictionary, "firmFileId", firmFileId);
        faultBuildId = readInt(dictionary, "faultBuildId", faultBuildId);
        faultFileId = readInt(dictionary, "faultFileId", faultFileId);
        menuBuildId = readInt(dictionary, "menuBuildId", menuBuildId);
        menuFileId = readInt(dictionary, "menuFileId", menuFileId);
        LVBuildId = readInt(dictionary, "LVBuildId", LVBuildId);
        LVFileId = readInt(dictionary, "LVFileId", LVFileId);
        CCFBuildId = readInt(dictionary, "CCFBuildId", CCFBuildId);
        CCFFileId = readInt(dictionary, "CCFFileId", CCFFileId);
    }

    /**
     * Returns the int stored under key, or current when the key is absent, so callers pass the
     * field's own value to keep it.
     */
    private static int readInt(NSDictionary dictionary, String key, int current) {
        NSNumber number = (NSNumber)dictionary.objectForKey(key);
        return number != null ? number.intValue() : current;
    }

    @Override
    public void postInit(SerializableData newObj) {
        // Copies only the delegate, since it never goes into the dictionary; an argument of
        // another class throws ClassCastException.
        DeviceSaveData data = (DeviceSaveData)newObj;
        delegate = data.delegate;
    }
}
