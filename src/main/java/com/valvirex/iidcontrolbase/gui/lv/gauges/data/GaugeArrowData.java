/*
 * Abstract base for arrow-style gauges that carries a normal and a light image plus four
 * expression-backed points for the arrow at the start and end of its travel. evaluate() chains to
 * the progression data, then resolves the four points. Concrete subclasses decide which view
 * renders them.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.valvirex.iidcontrolbase.data.GPoint;
import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

import java.util.HashMap;

public abstract class GaugeArrowData extends GaugeProgressionData
{
    private Drawable image;
    /**
     * Unlike the button data, the getter has no fallback here: it returns null when this was never
     * set.
     */
    private Drawable imageLight;

    /**
     * All four points start as fresh objects because evaluate calls into each one; a setter given
     * null would make evaluate fail.
     */
    private GPoint startOrigin = new GPoint();
    private GPoint startEnding = new GPoint();
    private GPoint endOrigin = new GPoint();
    private GPoint endEnding = new GPoint();

    public Drawable getImage()
    {
        return image;
    }

    public Drawable getImageLight()
    {
        return imageLight;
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

    public void setImage(Drawable image)
    {
        this.image = image;
    }

    public void setImageLight(Drawable imageLight)
    {
        this.imageLight = imageLight;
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

    public void evaluate(HashMap<String, GapExpressionSetting> settingList)
    {
        // The inherited values are resolved before the points, and subclasses call this before
        // resolving their own fields.
        super.evaluate(settingList);
        startOrigin.evaluate(settingList);
        startEnding.evaluate(settingList);
        endOrigin.evaluate(settingList);
        endEnding.evaluate(settingList);
    }

    /**
     * Each subclass returns its own view type built around itself.
     */
    public abstract GaugeVisualView createViewForData(Context context, GaugeView owner);
}
