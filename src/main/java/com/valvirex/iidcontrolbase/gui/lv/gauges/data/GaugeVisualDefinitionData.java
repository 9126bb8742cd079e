/*
 * Root of a gauge's visual tree. It inherits the layout's children, layout choices and recursive
 * evaluation, but builds no view itself.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;

import com.valvirex.iidcontrolbase.data.ExpressionData;
import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

import java.util.HashMap;

public class GaugeVisualDefinitionData extends GaugeLayoutData implements ExpressionData {

	public GaugeVisualDefinitionData()
	{
	}
	
	@Override
	public void evaluate(HashMap<String, GapExpressionSetting> settings)
	{
		super.evaluate(settings);
	}
	
	@Override
	public GaugeVisualView createViewForData(Context context, GaugeView gaugeView)
	{
		// Returns null, so callers get no view from this root.
		return null;
	}
}
