/*
 * Shows one warning icon whose image and on state come from its type string. The type picks a
 * drawable in getIcon and a flag bit in isActive, which tests that bit against the snowmobile
 * flags of the shared car data model. updateValues hides the icon while the bit is off, keeping
 * its space.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeClusterIconData;
import com.valvirex.iidcontrolbase.model.CarDataModel;

public class GaugeClusterIconView extends GaugeVisualView {
	
	private ImageView clusterIcon;
	private GaugeClusterIconData clusterIconData;
	
	public GaugeClusterIconView(Context context, GaugeView gaugeView, GaugeClusterIconData clusterIconData) {
		super(context, gaugeView, clusterIconData);
		
		this.clusterIconData = clusterIconData;
		clusterIcon = new ImageView(context);
		addView(clusterIcon);
	}
	
	public void initialize() {
		
		clusterIcon.setImageDrawable(getContext().getResources().getDrawable(getIcon()));
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		clusterIcon.measure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * The icon fills the whole area this view is given.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		clusterIcon.layout(0, 0, r - l, b - t);
	}
	
	public void updateValues() {
		
		setVisibility(isActive() ? View.VISIBLE : View.INVISIBLE);
	}
	
	public boolean isActive() {
		
		String type = clusterIconData.getType();
		int flags = 0;
		
		// A switch on a null String throws, so type must be set. Unknown types keep flags at 0,
		// which leaves the icon inactive.
		switch (type) {
			case "glowplug":
				flags = CarDataModel.SNOWMOBILE_FLAG_COOLENT_TEMP_MSG;
				break;
			case "oil":
				flags = CarDataModel.SNOWMOBILE_FLAG_OIL_PRESSURE;
				break;
			case "light":
				flags = CarDataModel.SNOWMOBILE_FLAG_HIGH_BEAM;
				break;
			case "battery":
				flags = CarDataModel.SNOWMOBILE_FLAG_BATTERY;
				break;
			case "temperature":
				flags = CarDataModel.SNOWMOBILE_FLAG_COOLANT_TEMP;
				break;
			case "engine":
				flags = CarDataModel.SNOWMOBILE_FLAG_SERVICE_WARNING;
				break;
			default:
				break;
		}
		
		// Example: for type oil, if the model's flags hold the oil-pressure bit, the AND is
		// nonzero and the icon counts as active.
		return (flags & CarDataModel.getSharedInstance().getSnowmobileFlags()) > 0;
	}
	
	private int getIcon() {
		
		String type = clusterIconData.getType();
		
		switch (type) {
			case "glowplug":
				return R.drawable.cluster_glowplug;
			case "oil":
				return R.drawable.cluster_oil;
			case "light":
				return R.drawable.cluster_light;
			case "battery":
				return R.drawable.cluster_battery;
			case "temperature":
				return R.drawable.cluster_temperature;
			case "engine":
				return R.drawable.cluster_engine;
			default:
				break;
		}
		// -1 is not a drawable id, so initialize needs one of the six known types.
		return -1;
	}
}
