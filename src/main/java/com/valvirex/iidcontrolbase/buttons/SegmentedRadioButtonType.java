/*
 * Position of a segment in a row: first, middle or last.
 */
package com.valvirex.iidcontrolbase.buttons;

public enum  SegmentedRadioButtonType {
    LEFT, CENTER, RIGHT
}
