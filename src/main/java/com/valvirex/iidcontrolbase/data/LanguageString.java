/*
 * Holds one text in English, French and German; each setter turns literal backslash-n sequences
 * into real newlines.
 */
package com.valvirex.iidcontrolbase.data;

public class LanguageString {

	private String en, fr, de;
	
	public LanguageString(){
		
	}

	public String getEn() {
		return en;
	}

	public void setEn(String en) {
		// replace is called on the argument, so passing null throws NullPointerException.
		this.en = en.replace("\\n","\n");
	}

	public String getFr() {
		return fr;
	}

	public void setFr(String fr) {
		this.fr = fr.replace("\\n","\n");
	}

	public String getDe() {
		return de;
	}

	public void setDe(String de) {
		this.de = de.replace("\\n","\n");
	}
	
}
