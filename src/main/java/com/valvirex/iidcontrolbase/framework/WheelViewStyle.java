/*
 * Two named wheel view style constants, regular and dialog.
 */
package com.valvirex.iidcontrolbase.framework;

public enum WheelViewStyle
{
    REGULAR,
    DIALOG;
    
    private WheelViewStyle()
    {
    }
}
