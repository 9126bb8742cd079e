/*
 * Definition of a gauge's content: a type string, a value type, a range flag, an optional touch
 * rectangle, value definitions keyed by name, and a mask with an invert flag. evaluate resolves
 * expressions in the touch rectangle when one is set and in every value definition. clone produces
 * a copy that has its own map but shares the touch rectangle and the value definitions with the
 * original.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.graphics.drawable.Drawable;

import com.valvirex.iidcontrolbase.data.ExpressionData;
import com.valvirex.iidcontrolbase.data.GRect;
import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;

import java.util.HashMap;

public class GaugeContentDefinitionData implements ExpressionData {

    private String type;
    private int valueType;
    private boolean isRange;
    private GRect touch;
    private HashMap<String, GaugeValueDefinitionData> values;
    private boolean maskInvert;
    private Drawable mask;

    public GaugeContentDefinitionData()
    {
        // A new instance has an empty value map and an empty type; touch and mask stay null until
        // set.
        values = new HashMap<String, GaugeValueDefinitionData>();
        type = "";
    }

    public String getType() {
        return type;
    }

    public GRect getTouch() {
        return touch;
    }

    public HashMap<String, GaugeValueDefinitionData> getValues() {
        return values;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTouch(GRect touch) {
        this.touch = touch;
    }

    public int getValueType() {
        return valueType;
    }

    public void setValueType(int valueType) {
        this.valueType = valueType;
    }

    public boolean isRange() {
        return isRange;
    }

    public void setRange(boolean range) {
        isRange = range;
    }

    public boolean isMaskInvert() {
        return maskInvert;
    }

    public void setMaskInvert(boolean maskInvert) {
        this.maskInvert = maskInvert;
    }

    public Drawable getMask() {
        return mask;
    }

    public void setMask(Drawable mask) {
        this.mask = mask;
    }

    /**
     * The clone starts with valueType 0, isRange false, maskInvert false and no mask. Its map is
     * new, but the value definitions and touch rectangle in it are the same objects, so evaluating
     * either copy changes both.
     */
    public GaugeContentDefinitionData clone()
    {
        GaugeContentDefinitionData content = new GaugeContentDefinitionData();
        content.type = this.type;
        content.touch = this.touch;
        content.values = new HashMap<String, GaugeValueDefinitionData>(this.values);

        return content;
    }

    @Override
    public void evaluate(HashMap<String, GapExpressionSetting> data) {
        // touch is null until setTouch is called, so it is checked before use.
        if(touch != null)
            touch.evaluate(data);

        // Evaluates every entry regardless of key, in the map's iteration order.
        for(GaugeValueDefinitionData value : values.values()){
            value.evaluate(data);
        }
    }
}
