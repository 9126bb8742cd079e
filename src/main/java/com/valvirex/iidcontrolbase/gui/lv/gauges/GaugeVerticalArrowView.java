/*
 * Places a vertical arrow: after the base rect, the arrow's size is the end origin to end ending
 * span, scaled from reference to real units. Its top moves from the start origin's y up to the end
 * origin's y as number goes from 0 to 100.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;

import com.valvirex.iidcontrolbase.data.GRect;
import com.valvirex.iidcontrolbase.data.GSize;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeStraightArrowData;

public class GaugeVerticalArrowView extends GaugeArrowView {

    public GaugeVerticalArrowView(Context context, GaugeView gaugeView, GaugeStraightArrowData arrowData) {
        super(context, gaugeView, arrowData);
    }

    // override functions

    @Override
    protected void calculateAbsoluteRect(GSize refRect, GRect realRect) {
        super.calculateAbsoluteRect(refRect, realRect);

        arrowRect.width = ((arrowData.getEndEnding().x - arrowData.getEndOrigin().x) / refRect.width) * realRect.width;
        arrowRect.height = ((arrowData.getEndEnding().y - arrowData.getEndOrigin().y) / refRect.height) * realRect.height;
        float rangeSizeInPixel = arrowData.getStartOrigin().y - arrowData.getEndOrigin().y;
        arrowRect.x = 0.f;
        // With end origin y 10 and start origin y 110, the range is 100, so number 0 gives y 110
        // and number 100 gives y 10 before scaling by real over reference height.
        arrowRect.y = ((arrowData.getEndOrigin().y + rangeSizeInPixel - number * (rangeSizeInPixel / 100.f)) / refRect.height) * realRect.height;
    }
}
