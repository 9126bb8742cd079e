/*
 * Holds the image file names for the normal and light variants along with the drawables set for
 * them, and builds a GaugeImageView from this data.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeImageView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

public class GaugeImageData extends GaugeVisualElementData {

	private String file = null;
	private String fileLight = null;
	private Drawable drawable;
	private Drawable drawableLight;
	
	/**
	 * True only when a file name is set and equals "icon" ignoring case. A null file gives false.
	 */
	public boolean isIcon() {
		return file != null && file.equalsIgnoreCase("icon");
	}
	
	public Drawable getDrawable() {
		return drawable;
	}
	
	public Drawable getDrawableLight() {
		return drawableLight;
	}
	
	public void setFile(String file) {
		this.file = file;
	}
	
	public void setFileLight(String fileLight) {
		this.fileLight = fileLight;
	}
	
	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}
	
	public void setDrawableLight(Drawable drawable) {
		this.drawableLight = drawable;
	}
	
	@Override
	public GaugeVisualView createViewForData(Context context, GaugeView gaugeView)
	{
		return new GaugeImageView(context, gaugeView, this);
	}
	
}
