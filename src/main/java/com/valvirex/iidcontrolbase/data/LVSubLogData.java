/*
 * Represents a named time range within a log, linked to its parent log through logID and
 * optionally held in memory through logRef. It serializes ids, names, times and async id to an
 * NSDictionary and reads them back; asyncType, sharingCode and logRef are not stored. The
 * constructor runs postInit, so a fresh object has ID and logID of -1 and async type "sublog".
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.web.WebAsyncObject;

public class LVSubLogData implements SerializableData, WebAsyncObject {
	private int ID;
	// references ID of a LVLogData instance
	private int logID;
	private String localLogName;
	private String name;
	private int startTime;
	private int endTime;
	private int asyncId;
	private String asyncType;
	// in memory reference
	private LVLogData logRef;
	
	/**
	 * Calling postInit here gives unloaded sublogs the -1 ids, which remain if fromDictionary
	 * finds no "id" or "logId" key.
	 */
	public LVSubLogData() {
		postInit(this);
	}

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public int getLogID() {
		return logID;
	}

	public void setLogID(int logID) {
		this.logID = logID;
	}

	public String getLocalLogName() {
		return localLogName;
	}

	public void setLocalLogName(String localLogName) {
		this.localLogName = localLogName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public LVLogData getLogRef() {
		return logRef;
	}

	public void setLogRef(LVLogData logRef) {
		this.logRef = logRef;
	}
	
	public String getSharingCode() {
		return sharingCode;
	}

	public void setSharingCode(String sharingCode) {
		this.sharingCode = sharingCode;
	}
	private String sharingCode;

	public String logDurationAsString() {
		// Duration is endTime minus startTime; for example, 30 to 95 passes 65 to timeAsString.
		return GlobalFunctions.timeAsString(endTime - startTime);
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
	public void setAsyncType(String asyncType) {
		this.asyncType = asyncType;
	}

	@Override
	public NSDictionary toDictionary() {
		// Only seven keys are written, so after loading, logRef stays unset and asyncType keeps
		// its constructor value.
		NSDictionary dict = new NSDictionary();
		dict.put("id", ID);
		dict.put("logId", logID);
		dict.put("localLogName", localLogName);
		dict.put("name", name);
		dict.put("startTime", startTime);
		dict.put("endTime", endTime);
		dict.put("asyncId", asyncId);
		return dict;
	}

	@Override
	public void fromDictionary(NSDictionary dict) {
		// Missing keys leave the current values, including the -1 ids from the constructor.
		NSNumber num = (NSNumber) dict.objectForKey("id");
		if (num != null) ID = num.intValue();
		
		num = (NSNumber) dict.objectForKey("logId");
		if (num != null) logID = num.intValue();
		
		NSString str = (NSString) dict.objectForKey("localLogName");
		if (str != null) localLogName = str.getContent();
		
		str = (NSString) dict.objectForKey("name");
		if (str != null) name = str.getContent();
		
		num = (NSNumber) dict.objectForKey("asyncId");
		if (num != null) asyncId = num.intValue();
		
		num = (NSNumber) dict.objectForKey("startTime");
		if (num != null) startTime = num.intValue();
		
		num = (NSNumber) dict.objectForKey("endTime");
		if (num != null) endTime = num.intValue();	
	}

	@Override
	public void postInit(SerializableData data) {
		ID = -1;
		logID = -1;
		asyncType = "sublog";
	}
}
