/*
 * Lays out a gauge's visual children in one shared space: the content rect takes this view's full
 * size with its origin at zero, and each child derives its own rect from it and the layout's size.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;

import com.valvirex.iidcontrolbase.data.GRect;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeLayoutData;

public class GaugeAbsoluteLayoutView extends GaugeLayoutView {
	
	public GaugeAbsoluteLayoutView(Context context, GaugeView gaugeView, GaugeLayoutData layoutData) {
		super(context, gaugeView, layoutData);
	}
	
	protected void calculateChildViewsAbsoluteRect() {
		
		layoutContentRect.width = rect.width;
		layoutContentRect.height = rect.height;
		layoutContentRect.x = layoutContentRect.y = 0.f;
		
		for (GaugeVisualView visualView:visualViews) {
			
			visualView.calculateAbsoluteRect(layoutData.getSize(), layoutContentRect);
		}
	}
}
