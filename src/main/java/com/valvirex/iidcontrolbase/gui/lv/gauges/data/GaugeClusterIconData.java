/*
 * Data for one cluster icon element. It keeps a raw type string and, when asked for its view,
 * builds a GaugeClusterIconView bound to this object and its owning gauge view.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;

import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeClusterIconView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

/**
 * One cluster warning icon (glowplug, oil, light, battery, temperature, engine).
 */
public class GaugeClusterIconData extends GaugeVisualElementData {
	/**
	 * Stored exactly as set; nothing here checks it against the known icon kinds, so an unknown
	 * string passes through to the view.
	 */
	private String type;
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public GaugeVisualView createViewForData(Context context, GaugeView gaugeView)
	{
		return new GaugeClusterIconView(context, gaugeView, this);
	}
}
