/*
 * Tree edge: the option/value choice taken and the node it leads to.
 */
package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

public class LicenseGroupTreeOption {
	public LicenseGroupTreeOption() {
		choice = null;
		nextNode = null;
	}
	
	public LicenseOptionObject choice;
	public LicenseGroupTreeNode nextNode;
}
