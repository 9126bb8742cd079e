package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

/**
 * A constraint of a licence option or value, as the licence options list gives it.
 */
public class OptionConstraint {
	private String name;
	private String licenseId;

	public void setName(String name) {
		this.name = name;
	}

	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}
}
