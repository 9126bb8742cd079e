/*
 * Holds mutable state shared across the updater flow: step progress, file counters, bootloader
 * values, extra-memory table data, database handles, programming progress, vehicle and account
 * details, and firmware choices. It contains no logic, and every method stores or returns one
 * field with no copying. As a result, the lists, maps and byte array passed in or out are shared
 * by reference, and a change made through either side shows up in the other. The firmware
 * selection fragment reads getNextFirmwares and writes setChosenFirmwareIndex on this object.
 */
package com.valvirex.iidcontrolbase.gui.updater;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class UpdaterInfo {
	
	/**
	 * Null until setCurrentStep is called. This class never advances the step itself.
	 */
	private UpdaterSteps currentStep;
	private int currentSubStep;
	/**
	 * currentFileIndex and currentFileCount are independent ints starting at 0, and nothing here
	 * checks that the index stays below the count.
	 */
	private int currentFileIndex;
	private int currentFileCount;
	private int bootloaderVersion;
	private int bootloaderAddress;
	/**
	 * Null until set. getExtraFiles returns this same list, so edits by any holder change the
	 * state seen by all.
	 */
	private ArrayList<UpdaterExtraMemBlock> extraFiles;
	private boolean extraFilesActive;
	private int extraMemPos;
	private int extraMemType;
	private int extraMemFatEnd;
	private int extraMemFatSlots;
	private String extraMemFatType;
	/**
	 * Each row is a string-to-string map whose keys are chosen by whoever fills the table.
	 */
	private ArrayList<HashMap<String, String>> extraMemFatTable;
	private UpdaterProgrammingTask currentProgrammingTask;
	private UpdaterFileBlock currentFileBlock;
	/**
	 * dbRef and dbStmt hold references only. This class never opens or closes the database or
	 * cursor, so closing stays with the code that set them.
	 */
	private SQLiteDatabase dbRef;
	private Cursor dbStmt;
	private String pendingTableName;
	/**
	 * Returned without copying. currentFATOffset is kept beside it but is never checked against
	 * the array length.
	 */
	private byte[] currentFAT;
	private int currentFATOffset;
	private int currentMemBlock;
	/**
	 * Stored only; any behavior that depends on this flag happens outside this class.
	 */
	private boolean simulateProgMode;
	/**
	 * secondsToProgram is a float and bytesToProgram an int, and neither is derived from the other
	 * here.
	 */
	private float secondsToProgram;
	private int bytesToProgram;
	
	/**
	 * firstYear is a String while vehYear is an int. They are separate fields with no conversion
	 * between them.
	 */
	private String firstYear;
	/**
	 * Defaults to 0, so before any tap the selection fragment marks row 0 as chosen whenever the
	 * list is non-empty.
	 */
	private int chosenFirmwareIndex;

	private int uid;
	private int vehYear;
	private String vehName;
	private String vehPlatform;
	private String webStatus;
	private String username;

	private UpdaterFirmwareInfo currentFirmware;
	/**
	 * The adapter in the selection fragment keeps whatever list is set here when that adapter is
	 * created, so this must be set to a non-null list before the screen opens.
	 */
	private ArrayList<UpdaterFirmwareInfo> nextFirmwares;

	/**
	 * Every field starts at its Java default: 0, false or null.
	 */
	public UpdaterInfo() {}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getWebStatus() {
		return webStatus;
	}

	public void setWebStatus(String webStatus) {
		this.webStatus = webStatus;
	}

	public String getVehPlatform() {
		return vehPlatform;
	}

	public void setVehPlatform(String vehPlatform) {
		this.vehPlatform = vehPlatform;
	}

	public String getVehName() {
		return vehName;
	}

	public void setVehName(String vehName) {
		this.vehName = vehName;
	}

	public int getVehYear() {
		return vehYear;
	}

	public void setVehYear(int vehYear) {
		this.vehYear = vehYear;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public UpdaterFirmwareInfo getCurrentFirmware() {
		return currentFirmware;
	}

	public void setCurrentFirmware(UpdaterFirmwareInfo currentFirmware) {
		this.currentFirmware = currentFirmware;
	}

	public ArrayList<UpdaterFirmwareInfo> getNextFirmwares() {
		return nextFirmwares;
	}

	public void setNextFirmwares(ArrayList<UpdaterFirmwareInfo> nextFirmwares) {
		this.nextFirmwares = nextFirmwares;
	}

	public int getChosenFirmwareIndex() {
		return chosenFirmwareIndex;
	}

	/**
	 * No range check is made; the fragment passes the tapped list position straight in.
	 */
	public void setChosenFirmwareIndex(int chosenFirmwareIndex) {
		this.chosenFirmwareIndex = chosenFirmwareIndex;
	}

	public String getFirstYear() {
		return firstYear;
	}

	public void setFirstYear(String firstYear) {
		this.firstYear = firstYear;
	}
	
	public UpdaterSteps getCurrentStep() {
		return currentStep;
	}
	public void setCurrentStep(UpdaterSteps currentStep) {
		this.currentStep = currentStep;
	}
	public int getCurrentSubStep() {
		return currentSubStep;
	}
	public void setCurrentSubStep(int currentSubStep) {
		this.currentSubStep = currentSubStep;
	}
	public int getCurrentFileIndex() {
		return currentFileIndex;
	}
	public void setCurrentFileIndex(int currentFileIndex) {
		this.currentFileIndex = currentFileIndex;
	}
	public int getCurrentFileCount() {
		return currentFileCount;
	}
	public void setCurrentFileCount(int currentFileCount) {
		this.currentFileCount = currentFileCount;
	}
	public int getBootloaderVersion() {
		return bootloaderVersion;
	}
	public void setBootloaderVersion(int bootloaderVersion) {
		this.bootloaderVersion = bootloaderVersion;
	}

	public int getBootloaderAddress() {
		return bootloaderAddress;
	}

	public void setBootloaderAddress(int bootloaderAddress) {
		this.bootloaderAddress = bootloaderAddress;
	}

	public ArrayList<UpdaterExtraMemBlock> getExtraFiles() {
		return extraFiles;
	}

	public void setExtraFiles(ArrayList<UpdaterExtraMemBlock> extraFiles) {
		this.extraFiles = extraFiles;
	}

	public boolean isExtraFilesActive() {
		return extraFilesActive;
	}

	public void setExtraFilesActive(boolean extraFilesActive) {
		this.extraFilesActive = extraFilesActive;
	}

	public int getExtraMemPos() {
		return extraMemPos;
	}
	public void setExtraMemPos(int extraMemPos) {
		this.extraMemPos = extraMemPos;
	}
	public int getExtraMemType() {
		return extraMemType;
	}
	public void setExtraMemType(int extraMemType) {
		this.extraMemType = extraMemType;
	}
	public int getExtraMemFatEnd() {
		return extraMemFatEnd;
	}
	public void setExtraMemFatEnd(int extraMemFatEnd) {
		this.extraMemFatEnd = extraMemFatEnd;
	}
	public int getExtraMemFatSlots() {
		return extraMemFatSlots;
	}
	public void setExtraMemFatSlots(int extraMemFatSlots) {
		this.extraMemFatSlots = extraMemFatSlots;
	}
	public String getExtraMemFatType() {
		return extraMemFatType;
	}
	public void setExtraMemFatType(String extraMemFatType) {
		this.extraMemFatType = extraMemFatType;
	}
	public ArrayList<HashMap<String, String>> getExtraMemFatTable() {
		return extraMemFatTable;
	}
	public void setExtraMemFatTable(
			ArrayList<HashMap<String, String>> extraMemFatTable) {
		this.extraMemFatTable = extraMemFatTable;
	}
	public UpdaterProgrammingTask getCurrentProgrammingTask() {
		return currentProgrammingTask;
	}
	public void setCurrentProgrammingTask(
			UpdaterProgrammingTask currentProgrammingTask) {
		this.currentProgrammingTask = currentProgrammingTask;
	}
	public UpdaterFileBlock getCurrentFileBlock() {
		return currentFileBlock;
	}
	public void setCurrentFileBlock(UpdaterFileBlock currentFileBlock) {
		this.currentFileBlock = currentFileBlock;
	}
	public SQLiteDatabase getDbRef() {
		return dbRef;
	}
	public void setDbRef(SQLiteDatabase dbRef) {
		this.dbRef = dbRef;
	}
	public Cursor getDbStmt() {
		return dbStmt;
	}
	public void setDbStmt(Cursor dbStmt) {
		this.dbStmt = dbStmt;
	}
	public String getPendingTableName() {
		return pendingTableName;
	}
	public void setPendingTableName(String pendingTableName) {
		this.pendingTableName = pendingTableName;
	}
	public byte[] getCurrentFAT() {
		return currentFAT;
	}
	public void setCurrentFAT(byte[] currentFAT) {
		this.currentFAT = currentFAT;
	}
	public int getCurrentFATOffset() {
		return currentFATOffset;
	}
	public void setCurrentFATOffset(int currentFATOffset) {
		this.currentFATOffset = currentFATOffset;
	}
	public int getCurrentMemBlock() {
		return currentMemBlock;
	}
	public void setCurrentMemBlock(int currentMemBlock) {
		this.currentMemBlock = currentMemBlock;
	}
	public boolean isSimulateProgMode() {
		return simulateProgMode;
	}
	public void setSimulateProgMode(boolean simulateProgMode) {
		this.simulateProgMode = simulateProgMode;
	}
	public float getSecondsToProgram() {
		return secondsToProgram;
	}
	public void setSecondsToProgram(float secondsToProgram) {
		this.secondsToProgram = secondsToProgram;
	}
	public int getBytesToProgram() {
		return bytesToProgram;
	}
	public void setBytesToProgram(int bytesToProgram) {
		this.bytesToProgram = bytesToProgram;
	}

}
