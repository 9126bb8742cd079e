/*
 * Base for actions a gauge trigger fires on a visual: subclasses implement triggerEvent, given the
 * target view and the trigger. visualId, empty by default, names the target visual, and evaluate
 * does nothing, so subclasses without expressions need not override it.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import com.valvirex.iidcontrolbase.data.ExpressionData;
import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

import java.util.HashMap;

public abstract class GaugeEventData implements ExpressionData
{
	private String visualId = "";
	
	public GaugeEventData()
	{
	}
	
	public String getVisualId()
	{
		return visualId;
	}

	public void setVisualId(String visualId)
	{
		this.visualId = visualId;
	}

	public abstract void triggerEvent(GaugeVisualView vis, GaugeTriggerData data);
	
	@Override
	public void evaluate(HashMap<String, GapExpressionSetting> vars)
	{
		
	}
}
