/*
 * Converts the gauge's first current value into a percentage between 0 and 100, using the min and
 * max of the gauge's value definition. The percentage is kept in number for subclasses to draw,
 * and the value from before the latest update is kept in previousNumber.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;

import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

public abstract class GaugeProgressionView extends GaugeVisualView {
	
	protected float number = 0f;
	protected float previousNumber;
	
	public GaugeProgressionView(Context context, GaugeView gaugeView, GaugeProgressionData data)
	{
		super(context, gaugeView, data);
	}
	
	@Override
	public void updateValues() {
		
		ValueData currentValue = gaugeView.getValue();

		if (currentValue == null)
			return;

		// The first current value must be present, or this read throws.
		int numberRaw = currentValue.getCurrentValue().get(0);
		
		previousNumber = number;
		
		GaugeValueDefinitionData def = gaugeView.getValueDefinitionData();
		
		// A max of 0, or a raw value below min, forces 0.
		if (def.getMax().number == 0 || numberRaw < def.getMin().number)
		{
			number = 0f;
		}
		else
		{
			// Example: min 10, max 60, raw 35 gives (35 - 10) / 50 * 100 = 50.
			number = (currentValue.getCurrentValue().get(0).floatValue() - def.getMin().number) / (def.getMax().number - def.getMin().number) * 100f;
		}
				
		// Clamping bounds the result: with min 10 and max 60, a raw value of 80 computes 140 and
		// ends as 100.
		number = Math.min(number, 100f);
		number = Math.max(number, 0f);
	}
}
