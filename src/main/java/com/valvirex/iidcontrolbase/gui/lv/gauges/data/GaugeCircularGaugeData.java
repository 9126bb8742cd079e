/*
 * Configures a circular gauge with a font, a turning direction, start and end numbers, and sizes
 * for the numbers and notches. evaluate() resolves the inherited progression state, then the
 * start, end, number size and notch size values. Font and direction are plain values that are
 * never evaluated. createViewForData() builds the circular view around this instance.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;
import android.graphics.Typeface;

import com.valvirex.iidcontrolbase.data.GSize;
import com.valvirex.iidcontrolbase.data.NumberData;
import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

import java.util.HashMap;

public class GaugeCircularGaugeData extends GaugeProgressionData
{
    /**
     * Chooses which way the gauge runs between start and end.
     */
    public enum GaugeCircularDirection
    {
        Clockwise,
        CounterClockwise
    }

    private Typeface font;

    /**
     * Unlike the other data classes, none of these fields is pre-built, so they stay null until
     * their setters run.
     */
    private GaugeCircularDirection direction;
    /**
     * evaluate calls into start, end, numberSize and notchSize directly, so all four must be set
     * before the first evaluate or it throws a NullPointerException.
     */
    private NumberData start;
    private NumberData end;

    private GSize numberSize;
    private GSize notchSize;

    public Typeface getFont()
    {
        return font;
    }

    public void setFont(Typeface font)
    {
        this.font = font;
    }

    public GaugeCircularDirection getDirection()
    {
        return direction;
    }

    public void setDirection(GaugeCircularDirection direction)
    {
        this.direction = direction;
    }

    public NumberData getStart()
    {
        return start;
    }

    public void setStart(NumberData start)
    {
        this.start = start;
    }

    public NumberData getEnd()
    {
        return end;
    }

    public void setEnd(NumberData end)
    {
        this.end = end;
    }

    public GSize getNumberSize()
    {
        return numberSize;
    }

    public void setNumberSize(GSize numberSize)
    {
        this.numberSize = numberSize;
    }

    public GSize getNotchSize()
    {
        return notchSize;
    }

    public void setNotchSize(GSize notchSize)
    {
        this.notchSize = notchSize;
    }

    @Override
    public GaugeVisualView createViewForData(Context context, GaugeView owner)
    {
        // The view is given this object, so it reads whatever the last evaluate produced.
        return new GaugeCircularGaugeView(context, owner, this);
    }

    public void evaluate(HashMap<String, GapExpressionSetting> settingList)
    {
        // The inherited state is resolved before the circular-specific values, in the same order
        // used by the other gauge data classes.
        super.evaluate(settingList);
        this.start.evaluate(settingList);
        this.end.evaluate(settingList);
        this.numberSize.evaluate(settingList);
        this.notchSize.evaluate(settingList);
    }
}
