/*
 * Describes a bar gauge through two bitmaps, fill and mask, and four expression-backed points for
 * the bar's start and end. evaluate() resolves the inherited progression state and then the four
 * points, while the bitmaps pass through untouched. createViewForData() builds a GaugeBarView
 * bound to this instance, so the view sees the values from each later evaluate.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.valvirex.iidcontrolbase.data.GPoint;
import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeBarView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

import java.util.HashMap;

public class GaugeBarData extends GaugeProgressionData
{
    /**
     * Both bitmaps default to null and are never evaluated; getters return whatever was last set.
     */
    private Bitmap fill = null;
    private Bitmap mask = null;

    /**
     * Initialised up front because evaluate dereferences all four points; the setters store the
     * given object itself, so a point shared with other code is evaluated in place.
     */
    private GPoint startOrigin = new GPoint();
    private GPoint startEnding = new GPoint();
    private GPoint endOrigin = new GPoint();
    private GPoint endEnding = new GPoint();

    public Bitmap getMask()
    {
        return mask;
    }

    public Bitmap getFill()
    {
        return fill;
    }

    public GPoint getStartOrigin()
    {
        return startOrigin;
    }

    public GPoint getStartEnding()
    {
        return startEnding;
    }

    public GPoint getEndOrigin()
    {
        return endOrigin;
    }

    public GPoint getEndEnding()
    {
        return endEnding;
    }

    public void setMask(Bitmap mask)
    {
        this.mask = mask;
    }

    public void setFill(Bitmap fill)
    {
        this.fill = fill;
    }

    public void setStartOrigin(GPoint startOrigin)
    {
        this.startOrigin = startOrigin;
    }

    public void setStartEnding(GPoint startEnding)
    {
        this.startEnding = startEnding;
    }

    public void setEndOrigin(GPoint endOrigin)
    {
        this.endOrigin = endOrigin;
    }

    public void setEndEnding(GPoint endEnding)
    {
        this.endEnding = endEnding;
    }

    @Override
    public GaugeVisualView createViewForData(Context context, GaugeView owner)
    {
        // Passing this ties the view to the live data rather than to a snapshot.
        return new GaugeBarView(context, owner, this);
    }

    public void evaluate(HashMap<String, GapExpressionSetting> settingList)
    {
        // The superclass is resolved first, then the points in start-to-end order; none of the
        // points depends on another here.
        super.evaluate(settingList);
        startOrigin.evaluate(settingList);
        startEnding.evaluate(settingList);
        endOrigin.evaluate(settingList);
        endEnding.evaluate(settingList);
    }
}
