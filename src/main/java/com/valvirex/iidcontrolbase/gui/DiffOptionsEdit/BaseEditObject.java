package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

/**
 * Common part of the licence edit objects: an id and an English and a French name.
 */
public class BaseEditObject {
	public int objectId;
	private String name;
	private String nameFr;

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNameFr(String nameFr) {
		this.nameFr = nameFr;
	}

	public String getLanguageName() {
		return getLanguageName(GlobalFunctions.currentLanguageCode());
	}

	// A missing name reads as ""; any code other than "fr" selects the English name
	public String getLanguageName(String language) {
		String languageName = language.equalsIgnoreCase("fr") ? nameFr : name;
		return languageName == null ? "" : languageName;
	}
}
