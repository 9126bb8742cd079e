/*
 * Holds one color for a trigger action. When fired, it passes itself and the trigger data back to
 * the visual's change-color callback, which decides how the color is applied.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

/**
 * Trigger action that tints its visual with one color.
 */
public class GaugeChangeColorEventData extends GaugeEventData
{
	private int color;
	
	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	@Override
	public void triggerEvent(GaugeVisualView vis, GaugeTriggerData data)
	{
		vis.onChangeColorEvent(data, this);
	}
}
