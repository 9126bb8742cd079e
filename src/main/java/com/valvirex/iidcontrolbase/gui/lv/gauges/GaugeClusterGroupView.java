/*
 * Shows a row of warning icons, one per icon entry in the group data. initialize builds and
 * initializes the icon views. Each updateValues refreshes every icon's state and then rebuilds the
 * row, so updateValues must follow initialize. Icon views only enter the row through that rebuild.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeClusterGroupData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeClusterIconData;

import java.util.ArrayList;

public class GaugeClusterGroupView extends GaugeVisualView {
	
	private LinearLayout clusterIconsLayout;
	private GaugeClusterGroupData clusterGroupData;
	private ArrayList<GaugeClusterIconView> clusterIconViews;
	
	public GaugeClusterGroupView(Context context, GaugeView gaugeView, GaugeClusterGroupData clusterGroupData) {
		super(context, gaugeView, clusterGroupData);
		
		this.clusterGroupData = clusterGroupData;
		clusterIconsLayout = new LinearLayout(context);
		view = clusterIconsLayout;
		addView(clusterIconsLayout);
	}
	
	public void initialize() {
		
		clusterIconViews = new ArrayList<GaugeClusterIconView>();
		
		for (GaugeClusterIconData clusterIconData:clusterGroupData.getClusterIcons()) {
			
			clusterIconViews.add(new GaugeClusterIconView(getContext(), gaugeView, clusterIconData));
		}
		
		for (GaugeClusterIconView clusterIconView:clusterIconViews) {
			
			clusterIconView.initialize();
		}
	}
	
	public void setSelected(boolean selected) {
		super.setSelected(selected);
	}
	
	public void updateValues() {
		
		for (GaugeClusterIconView clusterIconView:clusterIconViews) {
			
			clusterIconView.updateValues();
		}
		
		reorganizeClusterIcons();
	}
	
	private void reorganizeClusterIcons() {
		
		// Rebuilds from scratch so the order follows the current state. All icons get equal weight
		// and 5 dp side margins through one shared LayoutParams. Inactive icons go first as
		// invisible placeholders, pushing active ones to the end: A active, B inactive, C active
		// becomes B, A, C.
		clusterIconsLayout.removeAllViews();
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.f);
		layoutParams.setMargins(GlobalFunctions.getDIP(getContext(), 5), 0, GlobalFunctions.getDIP(getContext(), 5), 0);
		
		// inactive icons
		for (GaugeClusterIconView clusterIconView:clusterIconViews) {
			
			if (clusterIconView.isActive() == false) {
				
				clusterIconsLayout.addView(clusterIconView, layoutParams);
			}
		}
		
		// active icons
		for (GaugeClusterIconView clusterIconView:clusterIconViews) {
			
			if (clusterIconView.isActive() == true) {
				
				clusterIconsLayout.addView(clusterIconView, layoutParams);
			}
		}
	}
}
