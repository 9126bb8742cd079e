/*
 * Six LabelColor constants, with no fields or methods.
 */
package com.valvirex.iidcontrolbase.framework;

public enum LabelColor {
    NO_CHANGE, STANDARD, NEGATIVE, POSITIVE, SECONDARY, WARNING
}
