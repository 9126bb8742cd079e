package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import java.util.Locale;

import com.valvirex.iidcontrolbase.model.IIDToolConsts;

/**
 * One saved value setting of a gauge: the value index (-1 = none) and its display range
 * (-123456 = not set).
 */
public class SavedGaugeValueData {

    private int                                 valueIndex;
    private float                               minValue;
    private float                               maxValue;

    public SavedGaugeValueData()
    {
        this.valueIndex = -1;
        this.minValue = IIDToolConsts.NA;
        this.maxValue = IIDToolConsts.NA;
    }

    public int getValueIndex() {
        return valueIndex;
    }

    public void setValueIndex(int valueIndex) {
        this.valueIndex = valueIndex;
    }

    public float getMinValue() {
        return minValue;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public String toXML()
    {
        // A fixed locale keeps the '.' decimal separator that SavedGaugeXMLParser reads back.
        return String.format(Locale.CANADA, "<valueSetting valueIndex=\"%d\" min=\"%f\" max=\"%f\" />",
                this.valueIndex, this.minValue, this.maxValue);
    }
}
