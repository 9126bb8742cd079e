/*
 * Builds a bucketed point quadtree over a bounding box and answers range queries by passing each
 * matching point to a callback. Building inserts points one at a time into a root node. A full
 * node splits into four equal quadrants when it first overflows, then hands later points to the
 * first quadrant that contains them. Queries skip any subtree whose box does not meet the search
 * box.
 */
package com.valvirex.iidcontrolbase.gui.map.TBQuadTree;

public class TBQuadTree {

	/**
	 * Inclusive on all four edges, so a point lying on a quadrant border counts as inside both
	 * neighbouring quadrants.
	 */
	private static boolean TBBoundingBoxContainsData(final TBBoundingBox bb,
			final TBQuadTreeNodeData data) {
		final boolean containsX = bb.getX0() <= data.getX() && data.getX() <= bb.getXf();
		final boolean containsY = bb.getY0() <= data.getY() && data.getY() <= bb.getYf();
		return containsX && containsY;
	}

	private static boolean TBBoundingBoxIntersectsBoundingBox(final TBBoundingBox b1,
			final TBBoundingBox b2) {
		return (b1.getX0() <= b2.getXf() && b1.getXf() >= b2.getX0()
				&& b1.getY0() <= b2.getYf() && b1.getYf() >= b2.getY0());
	}

	private static void TBQuadTreeNodeSubdivide(final TBQuadTreeNode node) {

		final TBBoundingBox box = node.getBoundingBox();

		// For a box from 0 to 100 in x and 0 to 50 in y, the quadrants meet at x 50 and y 25.
		final double xMid = (box.getXf() + box.getX0()) / 2.0;
		final double yMid = (box.getYf() + box.getY0()) / 2.0;

		final TBBoundingBox northWest = new TBBoundingBox(box.getX0(), box.getY0(), xMid, yMid);
		node.setNorthWest(new TBQuadTreeNode(northWest, node.getBucketCapacity()));

		final TBBoundingBox northEast = new TBBoundingBox(xMid, box.getY0(), box.getXf(), yMid);
		node.setNorthEast(new TBQuadTreeNode(northEast, node.getBucketCapacity()));

		final TBBoundingBox southWest = new TBBoundingBox(box.getX0(), yMid, xMid, box.getYf());
		node.setSouthWest(new TBQuadTreeNode(southWest, node.getBucketCapacity()));

		final TBBoundingBox southEast = new TBBoundingBox(xMid, yMid, box.getXf(), box.getYf());
		node.setSouthEast(new TBQuadTreeNode(southEast, node.getBucketCapacity()));

	}

	private static boolean TBQuadTreeNodeInsertData(final TBQuadTreeNode node,
			final TBQuadTreeNodeData data) {

		// Returning false for a point outside this node lets the parent try its next quadrant.
		if (!TBBoundingBoxContainsData(node.getBoundingBox(), data)) {
			return false;
		}

		if (node.getCount() < node.getBucketCapacity()) {
			// The old count is used as the insertion index, so the list and the count grow
			// together.
			node.getPoints().add(node.getAndIncrementCount(), data);
			return true;
		}

		// Bucket is full: push the point down into the first child that accepts it
		if (node.getNorthWest() == null) {
			TBQuadTreeNodeSubdivide(node);
		}

		// Quadrants are tried in a fixed order, so a border point goes to the first listed
		// quadrant that contains it and is stored only once.
		if (TBQuadTreeNodeInsertData(node.getNorthWest(), data)) {
			return true;
		}
		if (TBQuadTreeNodeInsertData(node.getNorthEast(), data)) {
			return true;
		}
		if (TBQuadTreeNodeInsertData(node.getSouthWest(), data)) {
			return true;
		}
		if (TBQuadTreeNodeInsertData(node.getSouthEast(), data)) {
			return true;
		}

		return false;
	}

	public static void TBQuadTreeGatherDataInRange(final TBQuadTreeNode node, final TBBoundingBox box,
			final TBQuadTreeNodeDataBlock block) {

		if (!TBBoundingBoxIntersectsBoundingBox(node.getBoundingBox(), box)) {
			return;
		}

		for (int i = 0; i < node.getCount(); i++) {
			if (TBBoundingBoxContainsData(box, node.getPoints().get(i))) {
				block.TBDataReturnBlock(node.getPoints().get(i));
			}
		}

		// Subdivision creates all four children together, so a null north-west child marks a leaf.
		if (node.getNorthWest() == null) {
			return;
		}

		TBQuadTree.TBQuadTreeGatherDataInRange(node.getNorthWest(), box, block);
		TBQuadTree.TBQuadTreeGatherDataInRange(node.getNorthEast(), box, block);
		TBQuadTree.TBQuadTreeGatherDataInRange(node.getSouthWest(), box, block);
		TBQuadTree.TBQuadTreeGatherDataInRange(node.getSouthEast(), box, block);

	}

	public static TBQuadTreeNode TBQuadTreeBuildWithData(final TBQuadTreeNodeData[] pointArray, final int count,
			final TBBoundingBox box, final int capacity) {

		final TBQuadTreeNode root = new TBQuadTreeNode(box, capacity);

		// The insert result is ignored, so points outside box are not stored.
		for (int i = 0; i < count; i++) {
			TBQuadTree.TBQuadTreeNodeInsertData(root, pointArray[i]);
		}

		return root;
	}

}
