package com.valvirex.iidcontrolbase.gui.updater;

/**
 * The firmware of a firmware package: its version text, its file, and the build and file ids it
 * was published under.
 */
public class UpdaterFirmwareBlock {

	private String version;
	private UpdaterFileBlock fileBlock;
	private int buildId;
	private int fileId;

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

	public int getBuildId() {
		return buildId;
	}

	public void setBuildId(int buildId) {
		this.buildId = buildId;
	}

	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

}
