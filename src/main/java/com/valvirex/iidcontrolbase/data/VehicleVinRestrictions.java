package com.valvirex.iidcontrolbase.data;

/**
 * One VIN restriction of a vehicle: the part of the VIN at the 1-based position over length
 * characters must be in the comma-separated matches list (or not, when inverse).
 */
public class VehicleVinRestrictions {
	private int position;
	private int length;
	private boolean inverse;
	private String matches;

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public boolean isInverse() {
		return inverse;
	}

	public void setInverse(boolean inverse) {
		this.inverse = inverse;
	}

	public String getMatches() {
		return matches;
	}

	public void setMatches(String matches) {
		this.matches = matches;
	}
}
