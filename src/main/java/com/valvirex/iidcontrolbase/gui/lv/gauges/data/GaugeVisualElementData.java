/*
 * Abstract base for every gauge element. It holds an id, a position rectangle, gravity flags, a
 * weight, optional minimum size and ratio, alpha and hidden values. evaluate resolves all the
 * expression-backed values against the settings map, and subclasses supply the view through
 * createViewForData.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;

import com.valvirex.iidcontrolbase.data.ExpressionData;
import com.valvirex.iidcontrolbase.data.GRect;
import com.valvirex.iidcontrolbase.data.GSize;
import com.valvirex.iidcontrolbase.data.NumberData;
import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

import java.util.HashMap;

public abstract class GaugeVisualElementData implements ExpressionData {
	
	/**
	 * The gravity values are distinct bits, so they combine with OR: LEFT | TOP = 1 | 8 = 9.
	 */
	public static final int GAUGE_GRAVITY_NONE = 0;
	public static final int GAUGE_GRAVITY_LEFT = 1;
	public static final int GAUGE_GRAVITY_CENTER_HORIZONTAL = 2;
	public static final int GAUGE_GRAVITY_RIGHT = 4;
	public static final int GAUGE_GRAVITY_TOP = 8;
	public static final int GAUGE_GRAVITY_CENTER_VERTICAL = 16;
	public static final int GAUGE_GRAVITY_BOTTOM = 32;
	
	private String id = "";
	private GRect pos = new GRect();
	private int gravity = GAUGE_GRAVITY_NONE;
	/**
	 * Weight defaults to -1, while alpha and hidden default to 0.
	 */
	private NumberData weight = new NumberData(-1f);
	/**
	 * minSize and ratio stay null unless set, and evaluate skips them while null.
	 */
	private GSize minSize = null;
	private GSize ratio = null;
	private NumberData alpha = new NumberData(0f);
	private NumberData hidden = new NumberData(0f);
	
	public  String getId() {
		return id;
	}
	
	public GRect getPos() {
		return pos;
	}
	
	public int getGravity() {
		return gravity;
	}
	
	public NumberData getWeight() {
		return weight;
	}
	
	public GSize getMinSize() {
		return minSize;
	}
	
	public GSize getRatio() {
		return ratio;
	}
	
	public NumberData getAlpha() {
		return alpha;
	}
	
	public NumberData getHidden() {
		return hidden;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setPos(GRect pos) {
		this.pos = pos;
	}
	
	public void setGravity(int gravity) {
		this.gravity = gravity;
	}
	
	public void setWeight(NumberData weight) {
		this.weight = weight;
	}
	
	public void setMinSize (GSize minSize) {
		this.minSize = minSize;
	}
	
	public void setRatio(GSize ratio) {
		this.ratio = ratio;
	}
	
	public void setAlpha(NumberData alpha) {
		this.alpha = alpha;
	}
	
	public void setHidden(NumberData hidden) {
		this.hidden = hidden;
	}

	/**
	 * Does nothing by default. GaugeLayoutData overrides it to pass the settings down its tree.
	 */
	public void retrieveDefaultSettings(SavedGaugeSettings savedSettings)
	{
	}

	@Override
	public void evaluate(HashMap<String, GapExpressionSetting> settings)
	{
		this.pos.evaluate(settings);
		this.weight.evaluate(settings);
		this.alpha.evaluate(settings);
		this.hidden.evaluate(settings);
		if (this.minSize != null)
			this.minSize.evaluate(settings);
		if (this.ratio != null)
			this.ratio.evaluate(settings);
	}
	
	/**
	 * Each subclass returns its own view type bound to itself and the gauge;
	 * GaugeVisualDefinitionData returns null.
	 */
	public abstract GaugeVisualView createViewForData(Context context, GaugeView gaugeView);
}
