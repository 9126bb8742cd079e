package com.valvirex.iidcontrolbase.gui.updater;

/**
 * One file of a firmware package: its data (inflated when the package stored it compressed), the
 * feature name, and for an external file the path to download it from.
 */
public class UpdaterFileBlock {

	private byte[] fileData;
	private String fileName;
	private String downloadPath;
	private boolean compressed;
	private boolean external;

	public byte[] getFileData() {
		return fileData;
	}

	public void setFileData(byte[] fileData) {
		this.fileData = fileData;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public boolean isExternal() {
		return external;
	}

	public void setExternal(boolean external) {
		this.external = external;
	}

}
