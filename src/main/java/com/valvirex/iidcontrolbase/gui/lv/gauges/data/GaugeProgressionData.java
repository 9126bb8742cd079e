/*
 * Abstract base for progression-style data elements; it only re-declares view creation as abstract
 * so that each subclass must supply its own view.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;

import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

public abstract class GaugeProgressionData extends GaugeVisualElementData {
	
	@Override
	public abstract GaugeVisualView createViewForData(Context context, GaugeView gaugeView);
	
}
