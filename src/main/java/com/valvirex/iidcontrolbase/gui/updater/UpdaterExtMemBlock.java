/*
 * A plain mutable record that pairs a block's position and ordering numbers with descriptive
 * strings, ids and a linked UpdaterFileBlock. It holds no logic and does no validation: unset ints
 * read 0 and unset strings or the block read null.
 */
package com.valvirex.iidcontrolbase.gui.updater;

public class UpdaterExtMemBlock {

	private int startBlock;
	private int numBlock;
	private int order;
	private String feature;
	private String version;
	/**
	 * Only the reference is stored, so the linked UpdaterFileBlock is shared with anyone else
	 * holding it.
	 */
	private UpdaterFileBlock fileBlock;
	private int fileId;
	private int buildId;
	private int preCheck;

	public int getStartBlock() {
		return startBlock;
	}

	/**
	 * No check ties startBlock and numBlock together. Callers must keep the pair consistent, and a
	 * negative or overflowing value is stored as given.
	 */
	public void setStartBlock(int startBlock) {
		this.startBlock = startBlock;
	}

	public int getNumBlock() {
		return numBlock;
	}

	public void setNumBlock(int numBlock) {
		this.numBlock = numBlock;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public UpdaterFileBlock getFileBlock() {
		return fileBlock;
	}

	public void setFileBlock(UpdaterFileBlock fileBlock) {
		this.fileBlock = fileBlock;
	}

	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	public int getBuildId() {
		return buildId;
	}

	public void setBuildId(int buildId) {
		this.buildId = buildId;
	}

	public int getPreCheck() {
		return preCheck;
	}

	public void setPreCheck(int preCheck) {
		this.preCheck = preCheck;
	}
	
}
