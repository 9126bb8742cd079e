/*
 * Holds the float raw value that GapExpressionParser reads for a named variable.
 */
package com.valvirex.iidcontrolbase.framework;

public class GapExpressionSetting {

    private float rawValue;

    public float getRawValue() {
        return rawValue;
    }

    public void setRawValue(float rawValue) {
        this.rawValue = rawValue;
    }
}
