/*
 * Holds the state of a height control panel: an on flag, a cooling flag, four tire strings
 * labelled A to D, and a button mode. The mode lives in a static field, so every instance reads
 * and writes the same value, while the flags and tire strings belong to each object.
 */
package com.valvirex.iidcontrolbase.data;

public class HeightControlData{
	/**
	 * Static, so it is shared by all instances even though the accessors are instance methods.
	 */
	private static HeightControlButtonState serialMode;
	private boolean isCooling;
	private boolean isOn;
	private String currentTireA;
	private String currentTireB;
	private String currentTireC;
	private String currentTireD;

	public HeightControlButtonState getSerialMode() {
		return HeightControlData.serialMode;
	}
	
	/**
	 * Setting the mode through any instance changes what every other instance's getSerialMode
	 * returns.
	 */
	public void setSerialMode(HeightControlButtonState mode) {
		HeightControlData.serialMode = mode;
	}
	
	public boolean isCooling() {
		return isCooling;
	}
	
	public void setCooling(boolean isCooling) {
		this.isCooling = isCooling;
	}
	
	public boolean isOn() {
		return isOn;
	}
	
	public void setOn(boolean isOn) {
		this.isOn = isOn;
	}

	public String getCurrentTireA() {
		return currentTireA;
	}

	public void setCurrentTireA(String currentTireA) {
		this.currentTireA = currentTireA;
	}

	public String getCurrentTireB() {
		return currentTireB;
	}

	public void setCurrentTireB(String currentTireB) {
		this.currentTireB = currentTireB;
	}

	public String getCurrentTireC() {
		return currentTireC;
	}

	public void setCurrentTireC(String currentTireC) {
		this.currentTireC = currentTireC;
	}

	public String getCurrentTireD() {
		return currentTireD;
	}

	public void setCurrentTireD(String currentTireD) {
		this.currentTireD = currentTireD;
	}
	
	/**
	 * Constructing any new instance resets the shared mode to HEIGHT_CONTROL_NO_MODE, overwriting
	 * a mode set through an earlier instance; tire strings start empty rather than null.
	 */
	public HeightControlData() {
		serialMode = HeightControlButtonState.HEIGHT_CONTROL_NO_MODE;
		isCooling = false;
		isOn = false;
		currentTireA = "";
		currentTireB = "";
		currentTireC = "";
		currentTireD = "";
	}
	
}
