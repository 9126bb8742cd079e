/*
 * Holds the log and sublog lists together with a VIN string and a latest timestamp. It only stores
 * them, so nothing here keeps the timestamp in step with the lists.
 */
package com.valvirex.iidcontrolbase.data;

import java.util.ArrayList;

public class VinLogList
{
	private ArrayList<LVLogData> 		logs = new ArrayList<LVLogData>();
	private ArrayList<LVSubLogData> 	sublogs = new ArrayList<LVSubLogData>();
	private String						vin;
	private long 						latestTimestamp;
	
	/**
	 * Returns the live list, so callers can add entries in place; setLogs replaces the reference.
	 */
	public ArrayList<LVLogData> getLogs() {
		return logs;
	}
	public void setLogs(ArrayList<LVLogData> logs) {
		this.logs = logs;
	}
	public ArrayList<LVSubLogData> getSublogs() {
		return sublogs;
	}
	public void setSublogs(ArrayList<LVSubLogData> sublogs) {
		this.sublogs = sublogs;
	}
	public String getVin() {
		return vin;
	}
	public void setVin(String vin) {
		this.vin = vin;
	}
	public long getLatestTimestamp() {
		return latestTimestamp;
	}
	public void setLatestTimestamp(long latestTimestamp) {
		this.latestTimestamp = latestTimestamp;
	}
}
