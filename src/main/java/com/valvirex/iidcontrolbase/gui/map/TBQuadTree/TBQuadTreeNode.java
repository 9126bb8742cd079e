/*
 * Holds one quadtree node: its bounding box, up to bucketCapacity points, and four child nodes
 * that stay null until the node is subdivided. TBQuadTree reads and changes the node only through
 * these accessors. count holds how many points are stored and also serves as the next insertion
 * index.
 */
package com.valvirex.iidcontrolbase.gui.map.TBQuadTree;

import java.util.ArrayList;

public class TBQuadTreeNode {

	private TBQuadTreeNode northWest;
	private TBQuadTreeNode northEast;
	private TBQuadTreeNode southWest;
	private TBQuadTreeNode southEast;

	private TBBoundingBox boundingBox;

	private ArrayList<TBQuadTreeNodeData> points;
	private int bucketCapacity;
	private int count;

	public TBQuadTreeNode(TBBoundingBox box, int bucketCapacity) {
		this.boundingBox = box;
		this.bucketCapacity = bucketCapacity;
		this.count = 0;
	}

	public TBQuadTreeNode getNorthWest() {
		return northWest;
	}

	public void setNorthWest(TBQuadTreeNode northWest) {
		this.northWest = northWest;
	}

	public TBQuadTreeNode getNorthEast() {
		return northEast;
	}

	public void setNorthEast(TBQuadTreeNode northEast) {
		this.northEast = northEast;
	}

	public TBQuadTreeNode getSouthWest() {
		return southWest;
	}

	public void setSouthWest(TBQuadTreeNode southWest) {
		this.southWest = southWest;
	}

	public TBQuadTreeNode getSouthEast() {
		return southEast;
	}

	public void setSouthEast(TBQuadTreeNode southEast) {
		this.southEast = southEast;
	}

	public TBBoundingBox getBoundingBox() {
		return boundingBox;
	}

	public void setBoundingBox(TBBoundingBox boundingBox) {
		this.boundingBox = boundingBox;
	}

	public int getBucketCapacity() {
		return bucketCapacity;
	}

	public void setBucketCapacity(int bucketCapacity) {
		this.bucketCapacity = bucketCapacity;
	}

	/**
	 * The list is created on first access, so a node that never receives points allocates no list.
	 */
	public ArrayList<TBQuadTreeNodeData> getPoints() {
		if (this.points == null) {
			this.points = new ArrayList<TBQuadTreeNodeData>();
		}
		return points;
	}

	public int getCount() {
		return count;
	}
	
	/**
	 * Returns the value before the increment, which is the next free slot in points.
	 */
	public int getAndIncrementCount() {
		return count++;
	}

	public void setCount(int count) {
		this.count = count;
	}

}
