/*
 * Turns four expression strings into one packed 32-bit colour int, one byte per expression.
 * evaluate() computes the value from a setting map, and getColor() returns the last computed
 * value, so evaluate must run first for the expressions to have any effect. The first string fills
 * the lowest byte and the fourth string fills the highest byte.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import com.valvirex.iidcontrolbase.data.ExpressionData;
import com.valvirex.iidcontrolbase.framework.GapExpressionParser;
import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;

import java.util.ArrayList;
import java.util.HashMap;

public class ColorData implements ExpressionData
{
    /**
     * Opaque default with only the top byte set, kept until evaluate runs and restored whenever
     * the list is null or not exactly four long.
     */
    private int color = 0xff000000;
    private ArrayList<String> colorStr;

    public ColorData()
    {
        // Supplies the four entries evaluate requires, so a default instance passes the size
        // check.
        this.colorStr = new ArrayList<String>();
        this.colorStr.add("0");
        this.colorStr.add("0");
        this.colorStr.add("0");
        this.colorStr.add("0");
    }

    public ColorData(ArrayList<String> colorStr)
    {
        // Keeps the caller's list itself, so later changes to that list affect the next evaluate;
        // a null list is accepted and falls back to the default.
        this.colorStr = colorStr;
    }

    public int getColor()
    {
        return color;
    }

    public void evaluate(HashMap<String, GapExpressionSetting> settingList)
    {
        if (null == colorStr || colorStr.size() != 4)
        {
            color = 0xff000000;
        }
        else
        {
            // Cleared first because each component below is added into the result rather than
            // assigned.
            color = 0;

            // Each component is an expression in [0, 1], packed one byte per component
            color += 255 & (long) (255.0f * GapExpressionParser.parseExpression(colorStr.get(0), settingList));
            // Each product is truncated to a long and masked to 8 bits, so out-of-range values
            // wrap instead of clamping: 0.5 gives 127, 1.2 gives 306 & 255 = 50, and -0.1 gives
            // -25 & 255 = 231.
            color += 256 * (255 & (long) (255.0f * GapExpressionParser.parseExpression(colorStr.get(1), settingList)));
            color += 256 * 256 * (255 & (long) (255.0f * GapExpressionParser.parseExpression(colorStr.get(2), settingList)));
            // The shift is done in long, and the compound assignment narrows it back to int, so a
            // top byte of 128 or more leaves color negative while the bit pattern stays correct.
            color += 256 * 256 * 256 * (255 & (long) (255.0f * GapExpressionParser.parseExpression(colorStr.get(3), settingList)));
        }
    }
}
