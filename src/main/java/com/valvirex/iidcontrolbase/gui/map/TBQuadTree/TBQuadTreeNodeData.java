/*
 * Immutable point whose x and y are set once in the constructor and only read afterward.
 */
package com.valvirex.iidcontrolbase.gui.map.TBQuadTree;

/**
 * One point stored in the quadtree.
 */
public class TBQuadTreeNodeData {

	private final double x;
	private final double y;

	public TBQuadTreeNodeData(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
