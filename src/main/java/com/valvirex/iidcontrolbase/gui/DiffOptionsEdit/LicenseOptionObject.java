/*
 * Pairs one option with one chosen value under its own id; both start as empty objects so the
 * parser can fill them through the getters.
 */
package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

public class LicenseOptionObject extends BaseEditObject {

	public LicenseOptionObject() {
		option = new OptionObject();
		value = new OptionValueObject();
	}

	public OptionObject option;
	public LicenseGroupTreeNode relatedNode;
	public OptionValueObject value;
	
	public OptionObject getOption() {
		return option;
	}

	public void setOption(OptionObject option) {
		this.option = option;
	}

	public OptionValueObject getValue() {
		return value;
	}

	public void setValue(OptionValueObject value) {
		this.value = value;
	}

}
