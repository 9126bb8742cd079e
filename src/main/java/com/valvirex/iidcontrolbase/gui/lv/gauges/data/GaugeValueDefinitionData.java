/*
 * Defines a value's range (min, max, minInterval) and display format (multiplier, maxDecimals).
 * Each setter flags which group it touched. overrideValue copies whole flagged groups from another
 * definition onto this one. clone produces a new definition that shares the same NumberData
 * objects.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import com.valvirex.iidcontrolbase.data.ExpressionData;
import com.valvirex.iidcontrolbase.data.NumberData;
import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;

import java.util.HashMap;

public class GaugeValueDefinitionData implements ExpressionData {
	
	private String id = "";
	private String type = "";
	/**
	 * A -1 default marks min, max, minInterval and maxDecimals as not configured; the multiplier
	 * defaults to 1.
	 */
	private NumberData min = new NumberData(-1f);
	private NumberData max = new NumberData(-1f);
	private NumberData minInterval = new NumberData(-1f);
	private NumberData maxDecimals = new NumberData(-1f);
	private NumberData multiplier = new NumberData(1f);
	
	/**
	 * Set by the setters of each group. They decide which groups overrideValue copies.
	 */
	private boolean isMinMaxOverride = false;
	private boolean isDisplayOverride = false;
	
	public String getId() {
		return id;
	}
	
	public String getType() {
		return type;
	}
	
	public NumberData getMin() {
		return min;
	}
	
	public NumberData getMax() {
		return max;
	}
	
	public NumberData getMinInterval() {
		return minInterval;
	}
	
	public NumberData getMultiplier() {
		return multiplier;
	}
	
	public NumberData getMaxDecimals() {
		return maxDecimals;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setMin(NumberData min) {
		this.min = min;
		this.isMinMaxOverride = true;
	}
	
	public void setMax(NumberData max)
	{
		this.max = max;
		this.isMinMaxOverride = true;
	}
	
	public void setMinInterval(NumberData minInterval)
	{
		this.minInterval = minInterval;
		this.isMinMaxOverride = true;
	}
	
	public void setMultiplier(NumberData multiplier)
	{
		this.multiplier = multiplier;
		this.isDisplayOverride = true;
	}
	
	public void setMaxDecimals(NumberData maxDecimals)
	{
		this.maxDecimals = maxDecimals;
		this.isDisplayOverride = true;
	}
	
	@Override
	public GaugeValueDefinitionData clone()
	{
		// Only the field references are copied, so the clone and the source share the same
		// NumberData instances.
		GaugeValueDefinitionData clone = new GaugeValueDefinitionData();
		clone.id = this.id;
		clone.type = this.type;
		clone.min = this.min;
		clone.max = this.max;
		clone.minInterval = this.minInterval;
		clone.multiplier = this.multiplier;
		clone.maxDecimals = this.maxDecimals;
		clone.isMinMaxOverride = this.isMinMaxOverride;
		clone.isDisplayOverride = this.isDisplayOverride;
		return clone;
	}
	
	/**
	 * Copies a whole group even if only one of its setters was called. Example: an override that
	 * set only the multiplier also copies its maxDecimals, which is its default of -1.
	 */
	public void overrideValue(GaugeValueDefinitionData override)
	{
		// A null override leaves this definition unchanged.
		if (override == null)
			return;
		
		if (override.isMinMaxOverride)
		{
			this.min = override.min;
			this.max = override.max;
			this.minInterval = override.minInterval;
			this.isMinMaxOverride = true;
		}
		if (override.isDisplayOverride)
		{
			this.maxDecimals = override.maxDecimals;
			this.multiplier = override.multiplier;
			this.isDisplayOverride = true;
		}
	}

	@Override
	public void evaluate(HashMap<String, GapExpressionSetting> settings)
	{
		min.evaluate(settings);
		max.evaluate(settings);
		minInterval.evaluate(settings);
		multiplier.evaluate(settings);
		maxDecimals.evaluate(settings);
	}
}
