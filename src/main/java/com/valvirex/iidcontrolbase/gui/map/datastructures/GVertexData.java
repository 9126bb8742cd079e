package com.valvirex.iidcontrolbase.gui.map.datastructures;

import java.util.ArrayList;

/**
 * Route graph vertex: the ids of its edges and its category uid.
 */
public class GVertexData {

    private ArrayList<String> edges = new ArrayList<String>();
    private int uid;

    public void setEdges(ArrayList<String> edges) {
        this.edges = edges;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
}
