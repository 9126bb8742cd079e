/*
 * Holds one license add-on: an option and value pair, the base ids it applies to as raw text, a
 * quantity, a used flag, and English and French warnings, one of which is returned for a language.
 */
package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

public class LicenseAddOnObject extends BaseEditObject {
	public OptionObject option;
	public OptionValueObject value;
	private String baseIds;
	private String warningEn;
	private String warningFr;

	public LicenseAddOnObject() {
		option = new OptionObject();
		value = new OptionValueObject();
		// Starts at 1 so a new add-on counts as one unit until set otherwise.
		quantity = 1;
		// Kept as the text of the baseId attribute and never parsed here.
		baseIds = "0";
		warningEn = "";
		warningFr = "";
	}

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

	public String getBaseIds() {
		return baseIds;
	}

	public void setBaseIds(String baseIds) {
		this.baseIds = baseIds;
	}

	public void setWarning(String warning) {
		this.warningEn = warning;
	}

	public void setWarningFr(String warning) {
		this.warningFr = warning;
	}

	public String getLanguageWarning() {
		return getLanguageWarning(GlobalFunctions.currentLanguageCode());
	}

	// Falls back to the English warning when the localized one is empty
	public String getLanguageWarning(String language) {
		// Only "fr", in any letter case, selects the French text; every other code selects
		// English.
		String name = language.equalsIgnoreCase("fr") ? warningFr : warningEn;
		// Example: with language "fr", warningFr "" and warningEn "Check" the result is "Check".
		return name.length() == 0 ? warningEn : name;
	}

	public int quantity;

	public boolean used;
}
