/*
 * Holds one process log entry: category, integer timestamp, VIN, uid, upload flags, and the ID and
 * type used by the web async layer. The metadata round-trips through an NSDictionary, while the
 * file content and asyncType stay in memory only. The constructor calls postInit, which sets the
 * fixed async type, so every instance starts tagged processLog. An instance filled by
 * fromDictionary keeps that tag because fromDictionary does not touch it.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.gui.web.WebAsyncObject;

public class ProcessLog implements SerializableData, WebAsyncObject {
    private String category;
    private int timestamp;
    private String fileContent; // Excluded from toDictionary()
    private String unalteredVin;
    private int uid;

    /**
     * Both flags start false and are written to the dictionary, so upload state survives a save
     * and reload.
     */
    private boolean isToBeUploaded;
    private boolean isUploaded;

    private int asyncId;
    private String asyncType;

    public ProcessLog() {
        postInit(null);
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }

    public String getUnalteredVin() {
        return unalteredVin;
    }

    public void setUnalteredVin(String unalteredVin) {
        this.unalteredVin = unalteredVin;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public boolean isToBeUploaded() {
        return isToBeUploaded;
    }

    public void setToBeUploaded(boolean toBeUploaded) {
        isToBeUploaded = toBeUploaded;
    }

    public boolean isUploaded() {
        return isUploaded;
    }

    public void setUploaded(boolean uploaded) {
        isUploaded = uploaded;
    }

    @Override
    public int getAsyncId() {
        return asyncId;
    }

    @Override
    public void setAsyncId(int asyncId) {
        this.asyncId = asyncId;
    }

    @Override
    public String getAsyncType() {
        return asyncType;
    }

    @Override
    public void setAsyncType(String type) {
        asyncType = type;
    }

    @Override
    public NSDictionary toDictionary() {
        // The VIN is stored under the key vin rather than unalteredVin, and the key is left out
        // entirely when the VIN is null.
        NSDictionary dictionary = new NSDictionary();
        dictionary.put("category", category);
        dictionary.put("timestamp", timestamp);
        // Save the unaltered VIN with each report
        if (unalteredVin != null)
            dictionary.put("vin", unalteredVin);
        dictionary.put("uid", uid);
        dictionary.put("isToBeUploaded", isToBeUploaded);
        dictionary.put("isUploaded", isUploaded);
        dictionary.put("asyncId", asyncId);
        return dictionary;
    }

    @Override
    public void fromDictionary(NSDictionary nsDictionary) {
        NSString str = (NSString) nsDictionary.objectForKey("category");
        if (str != null)
            category = str.getContent();
        NSNumber number = (NSNumber) nsDictionary.objectForKey("timestamp");
        if (number != null)
            timestamp = number.intValue();
        unalteredVin = null;
        // Restore the unaltered VIN with each report
        str = (NSString) nsDictionary.objectForKey("vin");
        if (str != null)
            unalteredVin = str.getContent();
        number = (NSNumber) nsDictionary.objectForKey("uid");
        if (number != null)
            uid = number.intValue();
        number = (NSNumber) nsDictionary.objectForKey("asyncId");
        if (number != null)
            asyncId = number.intValue();
        // Booleans come back as NSNumber because the plist library stores them as numbers;
        // boolValue converts them back.
        NSNumber bool = (NSNumber) nsDictionary.objectForKey("isToBeUploaded");
        if (bool != null)
            isToBeUploaded = bool.boolValue();
        bool = (NSNumber) nsDictionary.objectForKey("isUploaded");
        if (bool != null)
            isUploaded = bool.boolValue();
    }

    @Override
    public void postInit(SerializableData parent) {
        asyncType = "processLog";
    }
}
