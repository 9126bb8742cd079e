/*
 * Describes a text element: its font, alignment, colors for the normal and light variants, a type
 * string and a NumberData value. evaluate resolves the base element's expressions, and resolves
 * the value only for the "step" type.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;

import com.valvirex.iidcontrolbase.data.NumberData;
import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeTextView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

import java.util.HashMap;

public class GaugeTextData extends GaugeVisualElementData {
	private Typeface font = null;
	/**
	 * Color is stored as a long although setColor takes an int.
	 */
	private long color;
	private int colorLight;
	private int align = Gravity.CENTER;
	/**
	 * Defaults to "static"; only "step" makes evaluate resolve value.
	 */
	private String type = "static";
	/**
	 * Starts as a NumberData built from an empty string until setValue replaces it.
	 */
	private NumberData value = new NumberData("");
	
	/**
	 * These flags record whether a color was explicitly set, because the color fields themselves
	 * cannot tell an unset value from a set one.
	 */
	private boolean hasColor = false;
	private boolean hasLightColor = false;
	
	public Typeface getFont() {
		return font;
	}
	
	public int getAlign() {
		return align;
	}
	
	public String getType() {
		return type;
	}
	
	public NumberData getValue() {
		return value;
	}
	
	public void setFont(Typeface font) {
		this.font = font;
	}
	
	public void setAlign(int align) {
		this.align = align;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setValue(NumberData value) {
		this.value = value;
	}
	
	public void setColor(int color)
	{
		this.color = color;
		this.hasColor = true;
	}
	
	public void setColorLight(int colorLight)
	{
		this.colorLight = colorLight;
		this.hasLightColor = true;
	}

	@Override
	public GaugeVisualView createViewForData(Context context, GaugeView gaugeView)
	{
		return new GaugeTextView(context, gaugeView, this);
	}
	
	@Override
	public void evaluate(HashMap<String, GapExpressionSetting> settings)
	{
		super.evaluate(settings);
		// For every type other than "step", value is left unevaluated.
		if (type.equals("step"))
			this.value.evaluate(settings);
	}
	
}
