package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

/**
 * Trigger action that tints its visual with a color between startColor and endColor, following
 * the value inside the trigger's range.
 */
public class GaugeColorGradientEventData extends GaugeEventData
{
	private int startColor;
	private int endColor;
	
	public int getStartColor()
	{
		return startColor;
	}

	public void setStartColor(int startColor)
	{
		this.startColor = startColor;
	}

	public int getEndColor()
	{
		return endColor;
	}

	public void setEndColor(int endColor)
	{
		this.endColor = endColor;
	}

	@Override
	public void triggerEvent(GaugeVisualView vis, GaugeTriggerData data)
	{
		vis.onColorGradientEvent(data, this);
	}
}
