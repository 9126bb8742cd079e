/*
 * Four signals for a resizable layout: a move starting or ending, and a switch to the left or
 * right.
 */
package com.valvirex.iidcontrolbase.gui.map;

public enum ResizableLayoutEvent {
    
    MOVE_STARTED,
    MOVE_ENDED,
    SWITCH_TO_LEFT,
    SWITCH_TO_RIGHT
    
}
