/*
 * Clock element data holding an optional Typeface and the alignment string. When asked for its
 * view, it creates a GaugeTimeView bound to this object and the owning gauge view.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;
import android.graphics.Typeface;

import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeTimeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

/**
 * Clock element. The alignment is kept as the raw attribute string.
 */
public class GaugeTimeData extends GaugeVisualElementData {
	/**
	 * Stays null until setFont is called, and getFont returns it unchanged, so a view reading it
	 * must handle the null case.
	 */
	private Typeface font = null;
	private String align;
	
	public Typeface getFont() {
		return font;
	}
	
	public void setFont(Typeface font) {
		this.font = font;
	}
	
	public void setAlign(String align) {
		this.align = align;
	}

	@Override
	public GaugeVisualView createViewForData(Context context, GaugeView gaugeView)
	{
		return new GaugeTimeView(context, gaugeView, this);
	}
}
