/*
 * A mutable record for one programming job, with no computation in any method. The constructor
 * fixes the file block and its block size, start, encryption, flag, checksum and type settings.
 * Chunk size, write function, current address, file offset and the started flag begin at 0 or
 * false and are set later through setters.
 */
package com.valvirex.iidcontrolbase.gui.updater;

public class UpdaterProgrammingTask {

	private boolean startedProgramming;
	private int chunkSize;
	private int writeFunction;
	private int currentAddress;
	private int currentFileOffset;
	/**
	 * Holds the reference passed in; the block is not copied.
	 */
	private UpdaterFileBlock fileToProgram;
	private int blockSize;
	private boolean encrypted;
	private int blockStart;
	private boolean isHack;
	/**
	 * isHack and isHack2 are independent flags, so setting one leaves the other as it was.
	 */
	private boolean isHack2;
	private int checksum;
	private int specialType;
	
	public UpdaterProgrammingTask(UpdaterFileBlock fileToProgram,
			int blockSize, boolean encrypted, int blockStart, boolean isHack,
			boolean isHack2, int checksum, int specialType) {
		// Calls only Object's constructor, so it has no effect on the fields.
		super();
		this.fileToProgram = fileToProgram;
		this.blockSize = blockSize;
		this.encrypted = encrypted;
		this.blockStart = blockStart;
		this.isHack = isHack;
		this.isHack2 = isHack2;
		this.checksum = checksum;
		this.specialType = specialType;
	}

	public UpdaterFileBlock getFileToProgram() {
		return fileToProgram;
	}

	public void setFileToProgram(UpdaterFileBlock fileToProgram) {
		this.fileToProgram = fileToProgram;
	}

	public int getBlockSize() {
		return blockSize;
	}
	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}
	public boolean isEncrypted() {
		return encrypted;
	}
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
	public int getBlockStart() {
		return blockStart;
	}
	public void setBlockStart(int blockStart) {
		this.blockStart = blockStart;
	}
	/**
	 * The property is exposed as isHack/setHack, matching the field name rather than following an
	 * is-prefix-on-getter-only pattern.
	 */
	public boolean isHack() {
		return isHack;
	}
	public void setHack(boolean isHack) {
		this.isHack = isHack;
	}
	public boolean isHack2() {
		return isHack2;
	}
	public void setHack2(boolean isHack2) {
		this.isHack2 = isHack2;
	}
	public int getChecksum() {
		return checksum;
	}
	public void setChecksum(int checksum) {
		this.checksum = checksum;
	}
	public int getSpecialType() {
		return specialType;
	}
	public void setSpecialType(int specialType) {
		this.specialType = specialType;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	public int getWriteFunction() {
		return writeFunction;
	}

	public void setWriteFunction(int writeFunction) {
		this.writeFunction = writeFunction;
	}

	public int getCurrentAddress() {
		return currentAddress;
	}
	
	public void setCurrentAddress(int currentAddress) {
		this.currentAddress = currentAddress;
	}
	
	/**
	 * currentFileOffset and currentAddress are separate ints, and nothing here keeps them in step.
	 * A caller advancing one must advance the other itself.
	 */
	public int getCurrentFileOffset() {
		return currentFileOffset;
	}
	
	public void setCurrentFileOffset(int currentFileOffset) {
		this.currentFileOffset = currentFileOffset;
	}

	/**
	 * Stays false until setStartedProgramming(true) is called, because the constructor does not
	 * set it.
	 */
	public boolean isStartedProgramming() {
		return startedProgramming;
	}

	public void setStartedProgramming(boolean startedProgramming) {
		this.startedProgramming = startedProgramming;
	}
	
}
