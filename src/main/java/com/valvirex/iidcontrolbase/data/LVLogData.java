/*
 * Describes one recorded log: its file names, tool, date, duration, VIN, event count, webserver
 * ids and optional start and stop triggers. toDictionary and fromDictionary move it to and from a
 * property-list NSDictionary, nesting each trigger as its own dictionary, and the async id and
 * type serve web async handling. Only part of the state is serialized: marks, sync, online,
 * sublog, auto-selection, sharing code and async type stay in memory only. On loading, some fields
 * fall back to fixed defaults when their key is missing, while others keep whatever value they
 * held before.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.web.WebAsyncObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LVLogData implements SerializableData, WebAsyncObject {
	// webserver uid
	private int uid;
	// log author (webserver uid)
	private int owner;
	private String logName = "";
	private String fileName = "";
	private String dataFileName;
	// name of tool that generated the log
	private String toolName = GlobalFunctions.customSettings.TOOLNAME_BT();
	private String date = "";
	private double logDuration;
	private double firstMark;
	private double secondMark;
	// boolean is this log downloaded locally from webserver
	private boolean synchronizedLog;
	// webserver id
	private int logId;
	// number of files including
	// multiple file archives
	private int fileParts;
	// vin identifying vehicle
	private String vin = "";
	// internally used flag
	private boolean onlineLog = false;
	private int numberOfEvents;
	private boolean isAutoSelected;
	// recorded while a log was being created
	private TriggerData startedTrigger;
	private TriggerData stoppedTrigger;
	// log created from split on file originally downloaded
	// from webserver
	private boolean isSublog;
	// log contains some form of external values
	private boolean hasExternalValues;

	private int asyncId;
	/**
	 * Defaults to "log" and is never written to or read from the dictionary.
	 */
	private String asyncType = "log";
	private int liveValuesCount = 0;

	public boolean isUploadedLog() {
		// A zero logId counts as not uploaded; fromDictionary sets logId to 0 when the key is
		// missing, so such a log reads as not uploaded.
		return logId != 0;
	}

	public boolean isOnlineLog() {
		return onlineLog;
	}

	public boolean isSublog() {
		return isSublog;
	}

	public void setSublog(boolean isSublog) {
		this.isSublog = isSublog;
	}

	public void setOnlineLog(boolean onlineLog) {
		this.onlineLog = onlineLog;
	}

	public boolean isAutoSelected() {
		return isAutoSelected;
	}

	public void setAutoSelected(boolean isAutoSelected) {
		this.isAutoSelected = isAutoSelected;
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	public String getToolName() {
		return toolName;
	}

	public void setToolName(String toolName) {
		this.toolName = toolName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public void setDataFileName(String dataFileName){
		this.dataFileName = dataFileName;
	}

	public String getDate() {
		return date;
	}
	
	// returns the date string parsed as a long timestamp, 0 if it is not a number
	public long getTimestamp() {
		if (date == null)
			return 0;
		
		try {
			// For example, a date of "12345" gives 12345, while "" or any non-numeric text gives
			// 0.
			return Long.parseLong(date);
		} 
		catch (NumberFormatException e) {
			return 0;
		}
	}

	public double getLogDuration() {
		return logDuration;
	}

	public void setLogDuration(double logDuration) {
		this.logDuration = logDuration;
	}

	public double getFirstMark() {
		return firstMark;
	}

	public void setFirstMark(double firstMark) {
		this.firstMark = firstMark;
	}

	public double getSecondMark() {
		return secondMark;
	}

	public void setSecondMark(double secondMark) {
		this.secondMark = secondMark;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getOwner() {
		return owner;
	}

	public void setOwner(int owner) {
		this.owner = owner;
	}

	/**
	 * The tuner that owns the log's tool (0 for none); the same value as getOwner().
	 */
	public int getOwnerLock() {
		return owner;
	}

	public int getLogId() {
		return logId;
	}

	public void setLogId(int logId) {
		this.logId = logId;
	}

	public int getNumberOfEvents() {
		return numberOfEvents;
	}

	public void setNumberOfEvents(int numberOfEvents) {
		this.numberOfEvents = numberOfEvents;
	}

	public String getDateString() {
		return getDateString(getDate());
	}
	
	/**
	 * Picks the pattern from the default locale's language: French gets day-first 24-hour text,
	 * any other language a 12-hour pattern with AM/PM. The input is read as epoch milliseconds. If
	 * parsing fails, including for null, the stack trace is printed and the input is returned
	 * unchanged.
	 */
	public static String getDateString(String str) {
		SimpleDateFormat format;
		Locale currentLocale = Locale.getDefault();
		String localeCode = currentLocale.getLanguage();
		
		if(localeCode.equals("fr")){
			format = new SimpleDateFormat("E d MMM yyyy HH:mm:ss", Locale.CANADA_FRENCH);
		}else{
			format = new SimpleDateFormat("E, MMM d yyyy hh:mm:ss a", Locale.CANADA);
		}
		
		// Starts as the current time but is only formatted after setTime has replaced it with the
		// parsed value.
		Date resultdate = new Date();
		try {
			resultdate.setTime(Long.parseLong(str));
			str = format.format(resultdate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return str;
	}

	public String logDurationAsString() {
		// The double duration is truncated to whole units before formatting, so 12.9 is passed as
		// 12.
		return GlobalFunctions.timeAsString((int) logDuration);
	}

	public void setDate(String date) {
		this.date = date;
	}

	public boolean getSynchronizedLog() {
		return synchronizedLog;
	}

	public void setSynchronizedLog(boolean synchronizedLog) {
		this.synchronizedLog = synchronizedLog;
	}
	
	public String getVin() {
		// When the user wants VINs hidden and the VIN has at least 11 characters, the first 11 are
		// kept and six zeros appended, so a 17-character VIN keeps its length. Shorter or null
		// VINs come back unchanged. toDictionary and getUnalteredVin use the raw value.
		if (GlobalFunctions.userWantsVINObfuscated() && vin != null && vin.length() >= 11) {
			return String.format("%s%s", vin.substring(0, 11), "000000");
		} else {
			return vin;
		}
	}
	
	public String getUnalteredVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}

	public int getLiveValuesCount() {
		return liveValuesCount;
	}

	public void setLiveValuesCount(int liveValuesCount) {
		this.liveValuesCount = liveValuesCount;
	}
	
	public int getFileParts() {
		return fileParts;
	}
	
	public void setFileParts(int fileParts) {
		this.fileParts = fileParts;
	}
	
	public TriggerData getStartedTrigger() {
		return startedTrigger;
	}

	public void setStartedTrigger(TriggerData startedTrigger) {
		this.startedTrigger = startedTrigger;
	}

	public TriggerData getStopedTrigger() {
		return stoppedTrigger;
	}

	public void setStoppedTrigger(TriggerData stoppedTrigger) {
		this.stoppedTrigger = stoppedTrigger;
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
		// dataFileName and the two triggers are written only when non-null; the remaining listed
		// fields are put unconditionally. Trigger keys are "startTrigger" and "stopTrigger",
		// matching what fromDictionary reads.
		NSDictionary dict = new NSDictionary();
		dict.put("logName", logName);
		dict.put("fileName", fileName);
		if (dataFileName != null)
			dict.put("dataFileName", dataFileName);
		dict.put("toolName", toolName);
		dict.put("asyncId", asyncId);
		dict.put("date", date);
		dict.put("liveValuesCount", liveValuesCount);
		dict.put("vin", vin);
		dict.put("fileParts", fileParts);
		dict.put("logDuration", logDuration);
		dict.put("uid", uid);
		dict.put("logId", logId);
		dict.put("numberOfEvents", numberOfEvents);
		dict.put("owner", owner);
		dict.put("hasExternalValues", hasExternalValues);
		if (startedTrigger != null)
			dict.put("startTrigger", startedTrigger.toDictionary());
		if (stoppedTrigger != null)
			dict.put("stopTrigger", stoppedTrigger.toDictionary());
		return dict;
	}

	@Override
	public void fromDictionary(NSDictionary dict) {
		// Each value is cast to the expected plist type, so a stored value of the wrong type
		// throws ClassCastException. For logName, fileName, dataFileName, date, vin,
		// liveValuesCount, asyncId and numberOfEvents, a missing key leaves the field's current
		// value in place.
		NSString str = (NSString) dict.objectForKey("logName");
		if (str != null) logName = str.getContent();
		
		str = (NSString) dict.objectForKey("fileName");
		if (str != null) fileName = str.getContent();
		
		str = (NSString) dict.objectForKey("dataFileName");
		if (str != null) dataFileName = str.getContent();
		
		// Reset first so a missing key yields the settings default rather than a previously loaded
		// name.
		toolName = GlobalFunctions.customSettings.TOOLNAME_BT();
		str = (NSString) dict.objectForKey("toolName");
		if (str != null) toolName = str.getContent();
		
		str = (NSString) dict.objectForKey("date");
		if (str != null) date = str.getContent();
		
		NSNumber num = (NSNumber) dict.objectForKey("liveValuesCount");
		if (num != null) liveValuesCount = num.intValue();
		
		num = (NSNumber) dict.objectForKey("asyncId");
		if (num != null) asyncId = num.intValue();
		
		num = (NSNumber) dict.objectForKey("numberOfEvents");
		if (num != null) numberOfEvents = num.intValue();
		
		str = (NSString) dict.objectForKey("vin");
		if (str != null) vin = str.getContent();
		
		// A log with no stored part count is treated as one file.
		fileParts = 1;
		num = (NSNumber) dict.objectForKey("fileParts");
		if (num != null) fileParts = num.intValue();
		
		// A missing uid becomes -1, unlike owner and logId, which fall back to 0.
		uid = -1;
		num = (NSNumber) dict.objectForKey("uid");
		if (num != null) uid = num.intValue();
		
		owner = 0;
		num = (NSNumber) dict.objectForKey("owner");
		if (num != null) owner = num.intValue();
		
		logId = 0;
		num = (NSNumber) dict.objectForKey("logId");
		if (num != null) logId = num.intValue();
		
		logDuration = 0;
		num = (NSNumber) dict.objectForKey("logDuration");
		// Read back with doubleValue, so a stored 12.5 stays 12.5.
		if (num != null) logDuration = num.doubleValue();
		
		// Stored as an NSNumber and read with boolValue.
		hasExternalValues = false;
		num = (NSNumber) dict.objectForKey("hasExternalValues");
		if (num != null) hasExternalValues = num.boolValue();
		
		// A fresh TriggerData is built for each trigger that is present; an absent key leaves any
		// existing trigger object untouched.
		NSDictionary dictionary = (NSDictionary) dict.objectForKey("startTrigger");
		if (dictionary != null) {
			startedTrigger = new TriggerData();
			startedTrigger.fromDictionary(dictionary);
		}
		
		dictionary = (NSDictionary) dict.objectForKey("stopTrigger");
		if (dictionary != null) {
			stoppedTrigger = new TriggerData();
			stoppedTrigger.fromDictionary(dictionary);
		}
	}

	@Override
	public void postInit(SerializableData data) {
		setAutoSelected(false);
	}
	
	public String getSharingCode() {
		return sharingCode;
	}

	public void setSharingCode(String sharingCode) {
		this.sharingCode = sharingCode;
	}
	
	/**
	 * Kept in memory only; not part of the dictionary form.
	 */
	private String sharingCode;

	public String getDataFileName() {
		return dataFileName;
	}

	public boolean hasExternalValues() {
		return hasExternalValues;
	}

	public void setHasExternalValues(boolean hasExternalValues) {
		this.hasExternalValues = hasExternalValues;
	}
}
