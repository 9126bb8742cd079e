package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;

import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVerticalArrowView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

/**
 * Arrow that moves along a straight line. The orientation is the raw attribute (may be null).
 */
public class GaugeStraightArrowData extends GaugeArrowData
{
    private String orientation;

    public void setOrientation(String orientation)
    {
        this.orientation = orientation;
    }

    @Override
    public GaugeVisualView createViewForData(Context context, GaugeView owner)
    {
        // The vertical view is the only straight arrow view.
        return new GaugeVerticalArrowView(context, owner, this);
    }
}
