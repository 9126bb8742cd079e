/*
 * Holds the route graph as two mutable lists, vertices and edges. The lists are handed out by
 * reference, so callers fill and read them in place.
 */
package com.valvirex.iidcontrolbase.gui.map;

import com.valvirex.iidcontrolbase.gui.map.datastructures.GEdgeData;
import com.valvirex.iidcontrolbase.gui.map.datastructures.GVertexData;

import java.util.ArrayList;

/**
 * Route graph read by Dijkstra: vertices and the edges between them.
 */
public class MapItenaryModel {

    private ArrayList<GVertexData> vertices = new ArrayList<GVertexData>();
    private ArrayList<GEdgeData> edges = new ArrayList<GEdgeData>();

    public ArrayList<GVertexData> getVertices() {
        return vertices;
    }

    public ArrayList<GEdgeData> getEdges() {
        return edges;
    }
}
