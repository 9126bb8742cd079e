/*
 * Holds a string id together with its English and French text.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import com.valvirex.iidcontrolbase.data.ExpressionData;
import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;

import java.util.HashMap;

public class GaugeStringData implements ExpressionData {
	
	private String id = "";
	private String englishValue = "";
	private String frenchValue = "";
	
	public String getId() {
		return id;
	}
	
	public String getEnglishValue() {
		return englishValue;
	}
	
	public String getFrenchValue() {
		return frenchValue;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setEnglishValue(String englishValue) {
		this.englishValue = englishValue;
	}
	
	public void setFrenchValue(String frenchValue) {
		this.frenchValue = frenchValue;
	}

	/**
	 * Does nothing, so expression settings never change these strings. It exists only to satisfy
	 * ExpressionData.
	 */
	@Override
	public void evaluate(HashMap<String, GapExpressionSetting> settings)
	{
	}
}
