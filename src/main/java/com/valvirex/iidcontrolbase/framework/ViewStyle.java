/*
 * Five named view style constants with no fields or behavior.
 */
package com.valvirex.iidcontrolbase.framework;

public enum ViewStyle
{
    LINE,
    OVERLAY,
    BACKGROUND,
    BACKGROUND_DIALOG,
    FILLER;
  
    private ViewStyle()
    {
    }
}
