/*
 * Describes a trigger: a condition string, a low and a high bound, and the events attached to it.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import com.valvirex.iidcontrolbase.data.ExpressionData;
import com.valvirex.iidcontrolbase.data.NumberData;
import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;

import java.util.ArrayList;
import java.util.HashMap;

public class GaugeTriggerData implements ExpressionData {
	
	private String condition = "";
	/**
	 * Both bounds default to 0 until set.
	 */
	private NumberData lowValue = new NumberData(0f);
	private NumberData highValue = new NumberData(0f);
	/**
	 * There is no setter; callers fill this list through getEvents.
	 */
	private ArrayList<GaugeEventData> events = new ArrayList<GaugeEventData>();
	
	public String getCondition() {
		return condition;
	}
	
	public NumberData getLowValue() {
		return lowValue;
	}
	
	public NumberData getHighValue() {
		return highValue;
	}
	
	public ArrayList<GaugeEventData> getEvents() {
		return events;
	}
	
	public void setCondition(String condition) {
		this.condition = condition;
	}
	
	public void setLowValue(NumberData lowValue) {
		this.lowValue = lowValue;
	}
	
	public void setHighValue(NumberData highValue) {
		this.highValue = highValue;
	}
	
	@Override
	public void evaluate(HashMap<String, GapExpressionSetting> settings)
	{
		// Only the two bounds are evaluated; the condition and events are untouched here.
		this.lowValue.evaluate(settings);
		this.highValue.evaluate(settings);
	}
}
