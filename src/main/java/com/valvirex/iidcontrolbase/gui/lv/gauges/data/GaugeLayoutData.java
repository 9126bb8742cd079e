/*
 * Node in a tree of gauge elements. It holds child elements, alternative layouts keyed by name, a
 * size and a layout type. retrieveDefaultSettings and evaluate apply the base-class step first,
 * then recurse into every layout choice and then every child, so one call on the root reaches the
 * whole tree. The type picks which view class createViewForData builds.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;

import com.valvirex.iidcontrolbase.data.GSize;
import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeAbsoluteLayoutView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeLinearLayoutView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

import java.util.ArrayList;
import java.util.HashMap;

public class GaugeLayoutData extends GaugeVisualElementData {
	
	private String type = "";
	private GSize size = new GSize();
	/**
	 * Alternative layouts keyed by name. They are traversed the same way as children, but views
	 * are not built for them here.
	 */
	private HashMap<String, GaugeLayoutData> layoutChoices = new HashMap<String, GaugeLayoutData>();
	private ArrayList<GaugeVisualElementData> children = new ArrayList<GaugeVisualElementData>();
	
	/**
	 * Returns the live list, so callers add children by mutating it; there is no setter.
	 */
	public ArrayList<GaugeVisualElementData> getChildren() {
		return children;
	}
	
	public String getType() {
		return type;
	}
	
	public GSize getSize() {
		return size;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setSize(GSize size) {
		this.size = size;
	}
	
	public HashMap<String, GaugeLayoutData> getLayoutChoices() {
		return layoutChoices;
	}
	
	@Override
	public void retrieveDefaultSettings(SavedGaugeSettings settings) {
		super.retrieveDefaultSettings(settings);
		
		for (GaugeLayoutData layout : this.layoutChoices.values())
			layout.retrieveDefaultSettings(settings);
		for (GaugeVisualElementData child : children)
			child.retrieveDefaultSettings(settings);
	}
	
	@Override
	public GaugeVisualView createViewForData(Context context, GaugeView gaugeView)
	{
		// Only the exact, case-sensitive string "absolute" selects the absolute layout. Any other
		// type, including the default empty string, gives a linear layout.
		if (type.equals("absolute"))
			return new GaugeAbsoluteLayoutView(context, gaugeView, this);
		else
			return new GaugeLinearLayoutView(context, gaugeView, this);
	}

	@Override
	public void evaluate(HashMap<String, GapExpressionSetting> settings)
	{
		super.evaluate(settings);
		// Size is evaluated in addition to the base element's position, weight, alpha and hidden
		// values.
		this.size.evaluate(settings);
		for (GaugeLayoutData layout : this.layoutChoices.values())
			layout.evaluate(settings);
		for (GaugeVisualElementData child : children)
			child.evaluate(settings);
	}
	
}
