/*
 * Holds a slider's orientation string and the ids of its plus and minus buttons, and builds a
 * GaugeSliderView from this data.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;

import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeSliderView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

public class GaugeSliderData extends GaugeVisualElementData {
	
	/**
	 * Defaults to "vertical"; the button ids stay null unless set.
	 */
	private String orientation = "vertical";
	private String plusButtonId = null;
	private String minusButtonId = null;
	
	public String getOrientation() {
		return orientation;
	}
	
	public String getPlusButtonId() {
		return plusButtonId;
	}
	
	public String getMinusButtonId() {
		return minusButtonId;
	}
	
	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}
	
	public void setPlusButtonId(String plusId) {
		this.plusButtonId = plusId;
	}
	
	public void setMinusButtonId(String minusId) {
		this.minusButtonId = minusId;
	}
	
	@Override
	public GaugeVisualView createViewForData(Context context, GaugeView gaugeView)
	{
		return new GaugeSliderView(context, gaugeView, this);
	}
}
