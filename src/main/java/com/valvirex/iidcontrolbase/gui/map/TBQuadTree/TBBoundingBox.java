/*
 * Immutable axis-aligned box given by two corners. The constructor stores them as passed without
 * swapping, so x0 may exceed xf, or y0 exceed yf, if a caller passes them that way.
 */
package com.valvirex.iidcontrolbase.gui.map.TBQuadTree;

/**
 * Axis-aligned box from (x0, y0) to (xf, yf).
 */
public class TBBoundingBox {

	private final double x0;
	private final double y0;
	private final double xf;
	private final double yf;

	public TBBoundingBox(double x0, double y0, double xf, double yf) {
		this.x0 = x0;
		this.y0 = y0;
		this.xf = xf;
		this.yf = yf;
	}

	public double getX0() {
		return x0;
	}

	public double getY0() {
		return y0;
	}

	public double getXf() {
		return xf;
	}

	public double getYf() {
		return yf;
	}
}
