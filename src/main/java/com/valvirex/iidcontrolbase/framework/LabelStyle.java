/*
 * Thirteen LabelStyle constants, with no fields or methods.
 */
package com.valvirex.iidcontrolbase.framework;

public enum LabelStyle {
    NO_CHANGE, SMALL, STANDARD, STANDARD_CENTERED, LARGE, STANDARD_RIGHT, LARGE_CENTERED, SMALL_CENTERED, SMALL_RIGHT, ERROR, TABLE_HEADER, TITLE, TITLE_LARGE
}
