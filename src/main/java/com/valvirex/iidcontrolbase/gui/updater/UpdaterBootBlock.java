package com.valvirex.iidcontrolbase.gui.updater;

/**
 * A bootloader of a firmware package: its version as a number ("1.2.3" gives 123), the address it
 * is written at and its file.
 */
public class UpdaterBootBlock {

	private int version;
	private int address;
	private UpdaterFileBlock fileBlock;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getAddress() {
		return address;
	}

	public void setAddress(int address) {
		this.address = address;
	}

	public UpdaterFileBlock getFileBlock() {
		return fileBlock;
	}

	public void setFileBlock(UpdaterFileBlock fileBlock) {
		this.fileBlock = fileBlock;
	}

}
