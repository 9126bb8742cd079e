/*
 * Adds arc geometry to the arrow gauge data: a direction string, a pivot, an anchor and an arc
 * ratio. evaluate() first resolves the inherited progression and arrow points, then resolves its
 * own three expression-backed values. createViewForData() hands this instance to a new
 * GaugeArcArrowView, which reads the values back through the getters.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;

import com.valvirex.iidcontrolbase.data.GPoint;
import com.valvirex.iidcontrolbase.data.GSize;
import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeArcArrowView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

import java.util.HashMap;

public class GaugeArcArrowData extends GaugeArrowData
{
    /**
     * Stored as plain text and never evaluated, so it stays null unless set.
     */
    private String direction;
    /**
     * Pre-built so evaluate can run on a fresh instance; the setters replace these objects, and
     * evaluate dereferences them, so none may be set to null.
     */
    private GPoint pivot = new GPoint();
    private GPoint anchor = new GPoint();
    private GSize arcRatio = new GSize();

    public String getDirection()
    {
        return direction;
    }

    public GPoint getPivot()
    {
        return pivot;
    }

    public GPoint getAnchor()
    {
        return anchor;
    }

    public GSize getArcRatio()
    {
        return arcRatio;
    }

    public void setDirection(String direction)
    {
        this.direction = direction;
    }

    public void setPivot(GPoint pivot)
    {
        this.pivot = pivot;
    }

    public void setAnchor(GPoint anchor)
    {
        this.anchor = anchor;
    }

    public void setArcRatio(GSize arcRatio)
    {
        this.arcRatio = arcRatio;
    }

    @Override
    public GaugeVisualView createViewForData(Context context, GaugeView owner)
    {
        // The view receives this object rather than copies, so later evaluate calls change what it
        // reads.
        return new GaugeArcArrowView(context, owner, this);
    }

    public void evaluate(HashMap<String, GapExpressionSetting> settingList)
    {
        // The superclass runs first so the inherited state is resolved before the arc-specific
        // points.
        super.evaluate(settingList);
        pivot.evaluate(settingList);
        anchor.evaluate(settingList);
        arcRatio.evaluate(settingList);
    }
}
