/*
 * Shows a needle image whose frame, arrowRect, is worked out by subclasses such as the arc arrow
 * view and applied in onLayout, regardless of the bounds the parent passes in. initialize picks
 * the light-mode image when that mode is on and one exists, else the default image; with neither,
 * no background is set.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;
import android.widget.ImageView;

import com.valvirex.iidcontrolbase.data.GRect;
import com.valvirex.iidcontrolbase.data.GSize;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeArrowData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeProgressionView;

public class GaugeArrowView extends GaugeProgressionView {
	
	protected ImageView arrow;
	protected GaugeArrowData arrowData;
	protected GRect arrowRect;
	
	public GaugeArrowView(Context context, GaugeView gaugeView, GaugeArrowData arrowData) {
		super(context, gaugeView, arrowData);
		
		this.arrowData = arrowData;
		
		arrowRect = new GRect();
		
		arrow = new ImageView(getContext());
		arrow.setTag(arrowData.getId());
		view = arrow;
		// no layoutParams
		addView(arrow);
	}
	

	public void initialize() {
		
		if (GlobalFunctions.useLightDisplayMode() && arrowData.getImageLight() != null) {
			
			arrow.setBackground(arrowData.getImageLight());
		} else if (arrowData.getImage() != null) {
			
			arrow.setBackground(arrowData.getImage());
		}
	}
	
	/**
	 * Records the given rect as both absoluteRect and rect without scaling; subclasses call this
	 * first and then work out arrowRect.
	 */
	protected void calculateAbsoluteRect(GSize canvasSize, GRect rect) {
		
		absoluteRect.width = rect.width;
		absoluteRect.height = rect.height;
		absoluteRect.x = rect.x;
		absoluteRect.y = rect.y;
		
		this.rect.width = absoluteRect.width;
		this.rect.height = absoluteRect.height;
		this.rect.x = absoluteRect.x;
		this.rect.y = absoluteRect.y;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		arrow.layout((int) arrowRect.x, (int) arrowRect.y, (int) (arrowRect.x + arrowRect.width), (int) (arrowRect.y + arrowRect.height));
	}
	
	/**
	 * Passes visibility on to the image as well.
	 */
	@Override
	public void setVisibility(int visibility) {
		
		super.setVisibility(visibility);
		arrow.setVisibility(visibility);
	}
}
