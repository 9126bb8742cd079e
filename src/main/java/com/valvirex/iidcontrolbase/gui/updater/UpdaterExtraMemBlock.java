/*
 * A plain mutable record for one stored file entry, combining ids, names, identifiers, timestamps,
 * slot, state flags, version strings and size. Each getter returns its field as it is and each
 * setter assigns directly with no checks. Unset numbers read 0, flags read false and strings read
 * null.
 */
package com.valvirex.iidcontrolbase.gui.updater;

public class UpdaterExtraMemBlock {

	private int rowId;
	private int devSerial;
	private String filename;
	private String friendlyName;
	private String vin;
	private String ecuSerial;
	/**
	 * createTime and modifyTime are stored as plain ints with no unit conversion here, so any
	 * interpretation is left to the code that reads them.
	 */
	private int createTime;
	private int modifyTime;
	private int slot;
	/**
	 * active is an int, while activeInTool and userChosen are booleans. These are separate fields,
	 * and setting one never changes the others.
	 */
	private int active;
	private boolean activeInTool;
	private boolean userChosen;
	/**
	 * Stored whole as one int, with no per-flag helpers in this class.
	 */
	private int featureFlags;
	private String stockCode;
	private String comment;
	private String pakVersion;
	private String cpVersion;
	/**
	 * As an int, filesize cannot hold values above Integer.MAX_VALUE.
	 */
	private int filesize;
	
	public int getRowId() {
		return rowId;
	}
	public void setRowId(int rowId) {
		this.rowId = rowId;
	}
	public int getDevSerial() {
		return devSerial;
	}
	public void setDevSerial(int devSerial) {
		this.devSerial = devSerial;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getFriendlyName() {
		return friendlyName;
	}
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}
	public String getVin() {
		return vin;
	}
	public void setVin(String vin) {
		this.vin = vin;
	}
	public String getEcuSerial() {
		return ecuSerial;
	}
	public void setEcuSerial(String ecuSerial) {
		this.ecuSerial = ecuSerial;
	}
	public int getCreateTime() {
		return createTime;
	}
	public void setCreateTime(int createTime) {
		this.createTime = createTime;
	}
	public int getModifyTime() {
		return modifyTime;
	}
	public void setModifyTime(int modifyTime) {
		this.modifyTime = modifyTime;
	}
	public int getSlot() {
		return slot;
	}
	public void setSlot(int slot) {
		this.slot = slot;
	}
	public int getActive() {
		return active;
	}
	public void setActive(int active) {
		this.active = active;
	}
	/**
	 * This boolean getter uses the get prefix, unlike isUserChosen, so callers must use
	 * getActiveInTool.
	 */
	public boolean getActiveInTool() {
		return activeInTool;
	}
	public void setActiveInTool(boolean activeInTool) {
		this.activeInTool = activeInTool;
	}
	public boolean isUserChosen() {
		return userChosen;
	}
	public void setUserChosen(boolean userChosen) {
		this.userChosen = userChosen;
	}
	public int getFeatureFlags() {
		return featureFlags;
	}
	public void setFeatureFlags(int featureFlags) {
		this.featureFlags = featureFlags;
	}
	public String getStockCode() {
		return stockCode;
	}
	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public String getPakVersion() {
		return pakVersion;
	}
	public void setPakVersion(String pakVersion) {
		this.pakVersion = pakVersion;
	}
	public String getCpVersion() {
		return cpVersion;
	}
	public void setCpVersion(String cpVersion) {
		this.cpVersion = cpVersion;
	}
	public int getFilesize() {
		return filesize;
	}
	public void setFilesize(int filesize) {
		this.filesize = filesize;
	}
	
}
