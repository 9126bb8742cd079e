/*
 * Pairs step and stepZoom, both 0 by default; only same-package code can construct it.
 */
package com.valvirex.iidcontrolbase.framework;

public class LVGraphStep {
    public float step = 0.0f;
    public float stepZoom = 0.0f;

    LVGraphStep() { }
}
