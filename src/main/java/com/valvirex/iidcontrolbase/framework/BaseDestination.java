package com.valvirex.iidcontrolbase.framework;

// Indicate where to put the new view
// - LEFT/RIGHT : put the new view in the left/right view
public enum BaseDestination {
    /**
     * The settings button in BaseFragment opens its screen at LEFT with FORWARD.
     */
    LEFT,
    RIGHT,
    BOTTOM,
    LEFT_SLIDER,
    RIGHT_SLIDER,
    LEFT_NO_SWITCH,
    LEFT_FULL
}
