/*
 * Callback that receives each point found by a quadtree range query.
 */
package com.valvirex.iidcontrolbase.gui.map.TBQuadTree;

public interface TBQuadTreeNodeDataBlock {
	public void TBDataReturnBlock(final TBQuadTreeNodeData data);
}
