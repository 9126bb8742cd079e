/*
 * Holds the names of the layout definitions a device class uses in landscape and portrait; both
 * default to "display", which GaugeData turns into display.xml.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

public class GaugeDeviceData
{
	private String horizontalDisplay = "display";
	private String verticalDisplay = "display";
	
	public GaugeDeviceData()
	{
	}
	
	public String getVerticalDisplay()
	{
		return verticalDisplay;
	}
	
	public String getHorizontalDisplay()
	{
		return horizontalDisplay;
	}

	public void setVerticalDisplay(String verticalDisplay)
	{
		this.verticalDisplay = verticalDisplay;
	}

	public void setHorizontalDisplay(String horizontalDisplay)
	{
		this.horizontalDisplay = horizontalDisplay;
	}
}
