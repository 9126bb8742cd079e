/*
 * Holds one recorded event with its timestamp, location, attached log text and a list of
 * ResultData entries, and converts it to and from a property-list NSDictionary. toDictionary
 * writes each scalar under a fixed key and writes the results as an array of their own
 * dictionaries. fromDictionary reads the same keys back and leaves any field whose key is absent
 * unchanged. The copy constructor copies each ResultData through its own copy constructor, so the
 * copy does not share result objects with the original.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.data.SerializableData;

import java.util.ArrayList;

public class EventData implements SerializableData {
	private String name;
	private double time;
	private int anchorID;
	private ArrayList<ResultData> results;
	private int eventID;
	private int eventType;
	private int globalTime;
	private float latitude;
	private float longitude;
	private String attachedLog;
	private boolean logExists;

	/**
	 * Defaults are an empty name and log, zeros elsewhere, and an empty, non-null results list, so
	 * fromDictionary can clear and refill that list.
	 */
	public EventData() {
		name = "";
		time = 0.0;
		anchorID = 0;
		results = new ArrayList<ResultData>();
		eventID = 0;
		eventType = 0;
		globalTime = 0;
		latitude = 0;
		longitude = 0;
		attachedLog = "";
		logExists = false;
	}

	/**
	 * Scalars are copied field by field. Results get a new list of new ResultData copies, so
	 * editing one event's results leaves the other's alone. The private getLatitude and
	 * getLongitude are reachable here only because this is the same class.
	 */
	public EventData(EventData other) {
		this.name = other.getName();
		this.time = other.getTime();
		this.anchorID = other.getAnchorID();
		this.eventID = other.getEventID();
		this.eventType = other.getEventType();
		this.results = new ArrayList<ResultData>();
		this.globalTime = other.getGlobalTime();
		this.latitude = other.getLatitude();
		this.longitude = other.getLongitude();
		this.attachedLog = other.getAttachedLog();
		this.logExists = other.getLogExists();
		for (ResultData tmp : other.getResults()) {
			this.results.add(new ResultData(tmp));
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The boxed Double is unboxed into the primitive field, so passing null throws
	 * NullPointerException.
	 */
	public void setTime(Double time) {
		this.time = time;
	}

	public void setAnchorID(int anchorID) {
		this.anchorID = anchorID;
	}

	/**
	 * Stores the given list itself rather than a copy, so later changes made by the caller show up
	 * here. A null list makes toDictionary and the copy constructor throw at results.size().
	 */
	public void setResults(ArrayList<ResultData> results) {
		this.results = results;
	}

	public void setEventID(int eventID) {
		this.eventID = eventID;
	}

	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public String getName() {
		return name;
	}

	public Double getTime() {
		return time;
	}

	public int getAnchorID() {
		return anchorID;
	}

	public ArrayList<ResultData> getResults() {
		return results;
	}

	public int getEventID() {
		return eventID;
	}

	public int getEventType() {
		return eventType;
	}

	@Override
	public NSDictionary toDictionary() {
		NSDictionary temp = new NSDictionary();
		temp.put("name", name);
		temp.put("time", time);
		temp.put("anchorID", anchorID);
		temp.put("eventID", eventID);
		temp.put("eventType", eventType);
		temp.put("globalTime", globalTime);
		temp.put("latitude", latitude);
		temp.put("longitude", longitude);
		temp.put("attachedLog", attachedLog);
		// Results keep their list order, and an empty list is written as an empty array rather
		// than being left out.
		NSDictionary[] resultsElements = new NSDictionary[this.results.size()];
		for (int i = 0; i < this.results.size(); i++) {
			resultsElements[i] = this.results.get(i).toDictionary();
		}
		temp.put("results", NSArray.wrap((Object[])resultsElements));

		return temp;
	}

	@Override
	public void fromDictionary(NSDictionary dictionary) {
		NSString nsString;
		NSNumber nsNumber;

		// Every key is optional: a missing key keeps the current value. A value of another plist
		// type makes the cast throw ClassCastException. logExists is neither read here nor written
		// by toDictionary.
		nsString = (NSString)(dictionary.objectForKey("name"));
		if (null != nsString) {
			name = nsString.getContent();
		}

		nsNumber = (NSNumber)(dictionary.objectForKey("time"));
		if (null != nsNumber) {
			time = nsNumber.doubleValue();
		}

		nsNumber = (NSNumber)(dictionary.objectForKey("anchorID"));
		if (null != nsNumber) {
			anchorID = nsNumber.intValue();
		}

		nsNumber = (NSNumber)(dictionary.objectForKey("eventID"));
		if (null != nsNumber) {
			eventID = nsNumber.intValue();
		}

		nsNumber = (NSNumber)(dictionary.objectForKey("eventType"));
		if (null != nsNumber) {
			eventType = nsNumber.intValue();
		}

		nsNumber = (NSNumber)(dictionary.objectForKey("globalTime"));
		if (null != nsNumber) {
			globalTime = nsNumber.intValue();
		}

		nsNumber = (NSNumber)(dictionary.objectForKey("latitude"));
		if (null != nsNumber) {
			latitude = nsNumber.floatValue();
		}

		nsNumber = (NSNumber)(dictionary.objectForKey("longitude"));
		if (null != nsNumber) {
			longitude = nsNumber.floatValue();
		}

		nsString = (NSString)(dictionary.objectForKey("attachedLog"));
		if (null != nsString) {
			attachedLog = nsString.getContent();
		}

		// The list is cleared only when a results array is present, so an absent key keeps the
		// existing results. Each element must be a dictionary and is read, in order, into a fresh
		// ResultData.
		NSArray resultsArray = (NSArray)dictionary.objectForKey("results");
		if (null != resultsArray) {
			results.clear();
			for (int k = 0; k < resultsArray.count(); k++) {
				ResultData tmpData = new ResultData();
				tmpData.fromDictionary((NSDictionary)resultsArray.objectAtIndex(k));
				results.add(tmpData);
			}
		}
	}

	@Override
	public void postInit(SerializableData parent) {
		return;
	}

	public int getGlobalTime() {
		return globalTime;
	}
	public void setGlobalTime(int globalTime) {
		this.globalTime = globalTime;
	}

	private float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	private float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public String getAttachedLog() {
		return attachedLog;
	}

	public void setAttachedLog(String attachedLog) {
		this.attachedLog = attachedLog;
	}

	public void setLogExists(boolean logExists) {
		this.logExists = logExists;
	}

	public boolean getLogExists() {
		return logExists;
	}
}
