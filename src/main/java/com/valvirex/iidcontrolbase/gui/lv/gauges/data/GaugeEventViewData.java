/*
 * Data element whose only behavior is to build a GaugeEventViewView bound to itself and the given
 * gauge whenever a view is requested.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;

import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

public class GaugeEventViewData extends GaugeVisualElementData {
	@Override
	public GaugeVisualView createViewForData(Context context, GaugeView gaugeView)
	{
		return new GaugeEventViewView(context, gaugeView, this);
	}

}
