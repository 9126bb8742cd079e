/*
 * Data element that carries no settings of its own and only builds a GaugeJukeboxView bound to
 * itself and the gauge.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;

import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeJukeboxView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

public class GaugeJukeboxData extends GaugeVisualElementData {
	
	@Override
	public GaugeVisualView createViewForData(Context context, GaugeView gaugeView)
	{
		return new GaugeJukeboxView(context, gaugeView, this);
	}

}
