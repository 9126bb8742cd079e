/*
 * Subclass of GEdgeData that adds no fields or methods.
 */
package com.valvirex.iidcontrolbase.gui.map.datastructures;

public class TrailEdgeData extends GEdgeData {
}
