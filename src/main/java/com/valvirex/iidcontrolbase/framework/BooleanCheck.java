/*
 * Single-method callback that reports whether some condition currently holds.
 */
package com.valvirex.iidcontrolbase.framework;

public interface BooleanCheck {
    boolean checkIfTrue();
}
