package com.valvirex.iidcontrolbase.gui.lv;

/**
 * Declares no fields or methods, so instances carry no state.
 */
public class EventFilter {
}
