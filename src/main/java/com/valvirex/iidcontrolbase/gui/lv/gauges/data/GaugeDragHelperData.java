/*
 * Describes a drag handle in a gauge layout: the key of the saved setting it changes, its
 * direction (the view reads left, right, top or bottom) and an anchor number. It builds a
 * GaugeDragHelperView bound to this data.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;

import com.valvirex.iidcontrolbase.data.NumberData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

public class GaugeDragHelperData extends GaugeVisualElementData
{
	private String setting;
	private String direction;
	private NumberData anchor;
	
	public GaugeDragHelperData()
	{
		
	}
	
	public String getSetting()
	{
		return setting;
	}

	public void setSetting(String setting)
	{
		this.setting = setting;
	}

	public String getDirection()
	{
		return direction;
	}

	public void setDirection(String direction)
	{
		this.direction = direction;
	}

	public NumberData getAnchor()
	{
		return anchor;
	}

	public void setAnchor(NumberData anchor)
	{
		this.anchor = anchor;
	}

	@Override
	public GaugeVisualView createViewForData(Context c, GaugeView parentView)
	{
		return new GaugeDragHelperView(c, parentView, this);
	}
}
