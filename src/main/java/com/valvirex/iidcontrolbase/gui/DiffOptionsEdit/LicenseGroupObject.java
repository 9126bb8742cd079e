/*
 * Named group whose option list starts empty and is filled in place through the returned
 * reference.
 */
package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

import java.util.ArrayList;

public class LicenseGroupObject extends BaseEditObject {

	public LicenseGroupObject() {
		groupOption = new ArrayList<LicenseOptionObject>();
	}

	private ArrayList<LicenseOptionObject> groupOption;
	
	public ArrayList<LicenseOptionObject> getGroupOption() {
		return groupOption;
	}
}
